/*
 * Caches a datacenter's VM folder reference, which the store fills through the nested
 * BasicProperties. It converts the cached object into a full or a view service object, and both
 * are filled only by the superclass transform.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.service.vcobject.VcDataCenter;
import com.vmware.daas.cloneprep.service.vcobject.VcDatacenterView;

public class CPDatacenter extends CachedObject
{
    final BasicProperties basic = new BasicProperties();

    public static class BasicProperties
    {
        /**
         * Null until setVmFolder is called, and then returned by getVmFolder.
         */
        private String vmFolder;
        public void setVmFolder(String vmFolder)
        {
            this.vmFolder = vmFolder;
        }
    }
    public CPDatacenter(DatacenterStore dcStore, String moid)
    {
        super(dcStore, moid);
    }

    public String getVmFolder()
    {
        return basic.vmFolder;
    }

    @Override
    public VcDataCenter transform()
    {
        VcDataCenter ret = new VcDataCenter();
        super.transform(ret);
        return ret;
    }

    public VcDatacenterView transformView()
    {
        VcDatacenterView ret = new VcDatacenterView();
        super.transform(ret);
        return ret;
    }
}
