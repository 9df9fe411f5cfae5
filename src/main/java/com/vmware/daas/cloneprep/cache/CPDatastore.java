/*
 * Caches a datastore's sharing flag, its capacity and free space in gigabytes, its type and its
 * mounting hosts. The store fills these through BasicProperties, whose size setters convert bytes
 * to GB. reserveSpace lowers the cached free space under the cache manager's selector lock, the
 * same lock that port reservations use, so later selections see the reduced space before the next
 * refresh. transform builds the service object and, for a datastore that isn't shared, looks up
 * its first host in the host store to report that host's name and moid.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.service.vcobject.VcBasicInfo;
import com.vmware.daas.cloneprep.service.vcobject.VcDatastore;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;

public class CPDatastore extends CachedObject
{
    private static final CPLogger logger = new CPLogger(CPDatastore.class);

    BasicProperties basic = new BasicProperties();

    CPDatastore(ObjectStore store, String moid)
    {
        super(store, moid);
    }

    public Boolean isMultipleHostAccess()
    {
        return basic.multipleHostAccess;
    }

    /**
     * @return unit is GB
     */
    public Double getCapacityInGB()
    {
        return basic.capacityInGB;
    }

    /**
     * @return unit is GB
     */
    public Double getFreeSpaceInGB()
    {
        return basic.freeSpaceInGB;
    }

    public String getType()
    {
        return basic.type;
    }

    /**
     * @return the datastore path built from the datastore name
     */
    @Override
    public String getPath()
    {
        return VcUtil.makeDsPathFromDsName(getName());
    }

    /**
     * Gets the hosts in which datastore is mounted.
     */
    public String[] getHosts()
    {
        return basic.hosts;
    }

    /**
     * Reserves space after a selector is chosen.
     *
     * @param spaceReservationInGB
     */
    void reserveSpace(double spaceReservationInGB)
    {
        // Requires free space to have been set, since the Double is unboxed in the comparison.
        store.cm.getSelectorLock().lock();
        try
        {
        // Clamps at zero instead of going negative: with 5.0 GB free, reserving 8.0 leaves 0.0 and
        // reserving 2.0 leaves 3.0.
        if (basic.freeSpaceInGB < spaceReservationInGB)
        {
            basic.freeSpaceInGB = 0.0;
        }
        else
        {
            basic.freeSpaceInGB -= spaceReservationInGB;
        }
        }
        finally
        {
            store.cm.getSelectorLock().unlock();
        }
    }

    public static class BasicProperties
    {
        private Boolean multipleHostAccess;
        private Double capacityInGB;
        private Double freeSpaceInGB;
        private String type;
        private String[] hosts;

        public void setMultipleHostAccess(Boolean multipleHostAccess)
        {
            this.multipleHostAccess = multipleHostAccess;
        }

        /**
         * The byte count must not be null, since bytesToGB unboxes it.
         */
        public void setCapacityInGB(Long capacityInBytes)
        {
            this.capacityInGB = bytesToGB(capacityInBytes);
        }

        public void setFreeSpaceInGB(Long freeSpaceInBytes)
        {
            this.freeSpaceInGB = bytesToGB(freeSpaceInBytes);
        }

        public void setType(String type)
        {
            this.type = type;
        }

        public void setHosts(String[] hosts)
        {
            this.hosts = hosts;
        }
    }

    private static double bytesToGB(Long bytes)
    {
        // Divides by 2^30, so the units are binary gigabytes: 2147483648 bytes gives 2.0.
        return (double) bytes / (1024L * 1024 * 1024);
    }

    @Override
    public String toString()
    {
        // The fields are printed as raw Doubles, so unset values show as null.
        return "Datastore [moid=" + getMoid() +
                ", freeSpaceGB=" + basic.freeSpaceInGB +
                ", totalSpaceGB=" + basic.capacityInGB + "]";
    }

    @Override
    public VcDatastore transform()
    {
        VcDatastore ret = new VcDatastore();
        super.transform(ret);
        ret.isShared = isMultipleHostAccess();
        // Only the first entry of hosts is looked up and reported as the local host.
        if (!ret.isShared && getHosts() != null) {
            ret.localHost = new VcBasicInfo();
            try
            {
                CPHost host = store.cm.getHStore().getHost(getHosts()[0]);
                ret.localHost.name = host.getName();
                ret.localHost.moid = host.getMoid();
            }
            catch (CPVcSubsystemException | CPVcException e)
            {
                // Lookup failures are logged and leave localHost without a name or moid, so
                // transform still returns a result.
                logger.error("Failed to get host {},", getHosts()[0], e);
            }

        }

        ret.capacityInGB = getCapacityInGB();
        ret.freeSpaceInGB = getFreeSpaceInGB();
        ret.type = getType();
        return ret;
    }
}
