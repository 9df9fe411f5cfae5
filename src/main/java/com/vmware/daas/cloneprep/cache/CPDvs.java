/*
 * Caches a distributed switch's UUID, which the store fills through BasicProperties; transform
 * returns null, so this type has no service representation.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.service.vcobject.VcObject;

public class CPDvs extends CachedObject
{
    BasicProperties basic = new BasicProperties();

    public static class BasicProperties
    {
        private String uuid;

        public void setUuid(String uuid)
        {
            this.uuid = uuid;
        }
    }

    CPDvs(ObjectStore store, String moid)
    {
        super(store, moid);
    }

    public String getUuid()
    {
        return basic.uuid;
    }

    @Override
    public VcObject transform()
    {
        return null;
    }
}
