/*
 * Caches a distributed port group and tracks how many ports it can still hand out, by binding
 * type. Static groups count down a free-port number as ports are reserved, ephemeral groups count
 * up a used-port number against a fixed limit of 65536, and dynamic groups refuse both reserve and
 * unreserve. reservePort and unreservePort change these counters under the cache manager's
 * selector lock, the lock that also guards datastore space reservations. The BasicProperties
 * setters and setNumFreePorts write without that lock. The backing type decides whether the
 * network is reported as a CVDS-backed or a regular port group.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.service.vcobject.VcNetwork;

public class CPDvsPortGroup extends CPNetwork
{
    private static final CPLogger logger = new CPLogger(CPDvsPortGroup.class);

    /**
     * Compared ignoring case against the backing type in getNetworkType.
     */
    public static final String BACKING_TYPE_CVDS = "nsx";

    /**
     * Fixed limit that non-static groups subtract their used ports from in getNumFreePorts.
     */
    private static final int DVS_NETWORK_MAX_CONNECTIONS = 65536;
    BasicProperties basic = new BasicProperties();

    public enum BindingType {
        STATIC,
        EPHEMERAL,
        DYNAMIC;

        public static BindingType getBindingType(String type)
        {
            // Matches names in any case, and unrecognized names fall back to STATIC; a null name
            // throws NullPointerException from toLowerCase.
            switch (type.toLowerCase())
            {
            case "earlybinding":
                return STATIC;
            case "ephemeral":
                return EPHEMERAL;
            case "latebinding":
                return DYNAMIC;
            }

            // Default to static.
            return STATIC;
        }
    }

    public static class BasicProperties
    {
        private String dvsMoid;
        private int numPorts;
        private String portGroupKey;
        private BindingType bindingType;
        private boolean isAutoExpand;
        /**
         * BasicProperties has no setter for this; setNumFreePorts and the reserve methods write
         * it.
         */
        private int numFreePorts;
        private String backingType;

        public void setDvsMoid(String dvsMoid)
        {
            this.dvsMoid = dvsMoid;
        }

        public void setNumPorts(int numPorts)
        {
            this.numPorts = numPorts;
        }

        public void setPortGroupKey(String portGroupKey)
        {
            this.portGroupKey = portGroupKey;
        }

        public void setBindingType(BindingType bindingType)
        {
            this.bindingType = bindingType;
        }

        public void setIsAutoExpand(boolean isAutoExpand)
        {
            this.isAutoExpand = isAutoExpand;
        }

        public void setBackingType(String backingType)
        {
            this.backingType = backingType;
        }
    }

    CPDvsPortGroup(ObjectStore store, String moid)
    {
        super(store, moid);
    }

    public String getDvsMoid()
    {
        return basic.dvsMoid;
    }

    @Override
    public int getCapacity()
    {
        return basic.numPorts;
    }


    public String getPortGroupKey()
    {
        return basic.portGroupKey;
    }

    /**
     * @param numFreePorts
     */
    public void setNumFreePorts(int numFreePorts)
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Number of free ports for " + getName() + " is now reset to: " + numFreePorts);
        }

        basic.numFreePorts = numFreePorts;
    }

    @Override
    public boolean isStaticBinding()
    {
        // Also false when no binding type was ever set.
        return BindingType.STATIC == basic.bindingType;
    }

    public boolean isAutoExpand()
    {
        return basic.isAutoExpand;
    }

    /**
     * If this port group is not of a static binding type,
     * return 65536 - (# of allocated ports).
     * @return
     */
    @Override
    public int getNumFreePorts()
    {
        if (isStaticBinding())
        {
            return basic.numFreePorts;
        }
        // Non-static groups count numPorts minus numFreePorts as used: with 40 ports and 10 free,
        // 65536 - 30 = 65506, and each ephemeral reservation lowers this by one.
        return DVS_NETWORK_MAX_CONNECTIONS - (basic.numPorts - basic.numFreePorts);
    }

    /**
     * @return the backing type of this distributed port group
     */
    public String getBackingType() {
        return this.basic.backingType;
    }

    /**
     * Picks a port from port group, holding the selector lock.
     */
    @Override
    public boolean reservePort()
    {
        // Dynamic groups are refused before the lock is taken, so they never touch the counters.
        if (BindingType.DYNAMIC == basic.bindingType)
        {
            logger.error("Attempting to reserve a port from a dynamic binding port group: " + getName());
            return false;
        }

        store.cm.getSelectorLock().lock();
        try
        {
            // Ephemeral groups grow on demand, so a reservation only raises numPorts and never
            // fails; a group whose binding type was never set takes the free-port branch.
            if (BindingType.EPHEMERAL == basic.bindingType)
            {
                basic.numPorts++;

                if (logger.isDebugEnabled()) {
                    logger.debug("One port is reserved from " + getName() + " and Number of used ports is now: " + basic.numPorts);
                }
                return true;
            }
            else if (basic.numFreePorts > 0)
            {
                if (logger.isDebugEnabled()) {
                    logger.debug("One port is reserved from " + getName() + " and Number of free ports is now: " + (basic.numFreePorts - 1));
                }

                basic.numFreePorts--;
                return true;
            }
            else
            {
                logger.warn("Attempting to reserve a port from " + getName() +
                          "when the Number of free ports is non-positive:" + basic.numFreePorts);

                return false;
            }
        }
        finally
        {
            store.cm.getSelectorLock().unlock();
        }
    }

    /**
     * Unpicks a port to the port group, holding the selector lock.
     */
    @Override
    public boolean unreservePort()
    {
        if (BindingType.DYNAMIC == basic.bindingType)
        {
            logger.error("Attempting to unreserve a port from a dynamic binding port group: " + getName());
            return false;
        }

        store.cm.getSelectorLock().lock();
        try
        {
            // Mirrors reservePort; no bound is checked, so each call must pair with an earlier
            // successful reservation.
            if (BindingType.EPHEMERAL == basic.bindingType)
            {
                basic.numPorts--;
                if (logger.isDebugEnabled()) {
                    logger.debug("One port is un-reserved from " + getName() + " and Number of used ports is now: " + basic.numPorts);
                }
            }
            else
            {
                basic.numFreePorts++;
                if (logger.isDebugEnabled()) {
                    logger.debug("One port is un-reserved from " + getName() + " and Number of free ports is now: " + basic.numFreePorts);
                }
            }

            return true;
        }
        finally
        {
            store.cm.getSelectorLock().unlock();
        }
    }

    @Override
    public VcNetwork.NetworkType getNetworkType()
    {
        // Calling equalsIgnoreCase on the constant handles a null backing type, which gives
        // DVS_PORT_GROUP.
        if (BACKING_TYPE_CVDS.equalsIgnoreCase(getBackingType()))
        {
            return VcNetwork.NetworkType.CVDS_PORT_GROUP;
        }
        return VcNetwork.NetworkType.DVS_PORT_GROUP;
    }

    @Override
    public VcNetwork transform()
    {
        VcNetwork ret = new VcNetwork();
        super.transform(ret);
        // Reports numPorts, which for ephemeral groups includes ports reserved since the last
        // refresh.
        ret.capacity = getCapacity();
        ret.networkType = getNetworkType();
        return ret;
    }
}
