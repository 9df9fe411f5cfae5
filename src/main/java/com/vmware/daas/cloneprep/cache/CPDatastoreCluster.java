/*
 * Caches the moids of the datastores in a datastore cluster, which the store fills through
 * BasicProperties; transform returns null, so this type has no service representation.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.service.vcobject.VcObject;

public class CPDatastoreCluster extends CachedObject
{
    BasicProperties basic = new BasicProperties();

    public CPDatastoreCluster(DSClusterStore dsClusterStore, String moid)
    {
        super(dsClusterStore, moid);
    }

    public String[] getDatastoreMoids()
    {
        return basic.datastoreMoids;
    }

    public static class BasicProperties
    {
        private String[] datastoreMoids;

        public void setDatastoreMoids(String[] moids)
        {
            // The array is stored and later returned as given.
            this.datastoreMoids = moids;
        }
    }

    @Override
    public VcObject transform()
    {
        return null;
    }
}
