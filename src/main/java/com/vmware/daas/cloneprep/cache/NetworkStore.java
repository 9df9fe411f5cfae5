/*
 * Caches standard-switch network objects by moid and keeps them filled from VC property data. A
 * lookup first checks the map. On a miss it asks the base store to fetch the network's basic
 * property set and passes the result to handleObject, which creates or reuses the map entry and
 * applies each property. The listing methods return new lists copied from the map's current
 * values.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.SafeConcurrentHashMap;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NetworkStore extends ObjectStore {
    /**
     * Maps each network moid to a single CPNetwork instance, which handleObject both creates and
     * updates.
     */
    private final Map<String, CPNetwork> moidCache = new SafeConcurrentHashMap<>();

    public NetworkStore(CacheManager cm) {
        super(cm);
    }

    @Override
    protected String getType() {
        return MoType.NETWORK.toString();
    }

    public CPNetwork getStandardSwitchNetwork(String networkMoid)
            throws CPVcSubsystemException, CPVcException {
        CPNetwork networkCO = moidCache.get(networkMoid);
        if (networkCO == null) {
            // A cache miss fetches only the basic property set, not the extended one.
            networkCO = (CPNetwork) refreshObject(networkMoid, false);
        }
        return networkCO;
    }

    @Override
    protected CachedObject handleObject(ObjectContent obj) {
        ManagedObjectReference mor = obj.getObj();
        CPNetwork networkCO = null;
        // putIfAbsent followed by get means that repeated or concurrent refreshes of the same moid
        // update one shared instance rather than replacing it.
        moidCache.putIfAbsent(mor.getValue(), new CPNetwork(this, mor.getValue()));
        networkCO = moidCache.get(mor.getValue());
        if (networkCO == null) {
            // writing to the cache failed, something wrong in the cache
            log.error("CPNetwork object ID is null");
            return null;
        }

        // This loop handles all the auto-update and static properties for the class.
        for (DynamicProperty dProp : obj.getPropSet()) {
            // Every returned property goes through the base class's core-property handling; names
            // other than the core ones are logged and ignored.
            handleParentProperty(networkCO, dProp);
        }
        return networkCO;
    }

    @Override
    public CachedObject refreshObject(String moid, boolean extended)
            throws CPVcSubsystemException, CPVcException {
        // Converts the moid into a NETWORK reference and reuses the base class's fetch-and-handle
        // path.
        return refreshObject(MoType.NETWORK.getMoRef(moid), extended);
    }

    public List<CPNetwork> getAllStandardSwitchNetworks()
            throws CPVcSubsystemException, CPVcException {
        return new ArrayList<>(moidCache.values());
    }

    public List<CPNetwork> getStandardSwitchNetworksByDatacenter(String dcMoid)
            throws CPVcSubsystemException, CPVcException {
        List<CPNetwork> ret = new ArrayList<>();
        for (CPNetwork nw : moidCache.values()) {
            // StringUtils.equals is null-safe, so a null datacenter moid matches only networks
            // whose datacenter moid is also null.
            if (StringUtils.equals(dcMoid, nw.getDataCenterMoid())) {
                ret.add(nw);
            }
        }
        return ret;
    }
}
