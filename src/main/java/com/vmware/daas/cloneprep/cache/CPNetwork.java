/*
 * Cached network whose port accounting is fixed: reserving and unreserving return false, free
 * ports are 0, binding is not static, the type is standard switch and capacity is -1; transform
 * copies base fields plus type and capacity into a VcNetwork.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.service.vcobject.VcNetwork;

public class CPNetwork extends CachedObject {
    CPNetwork(ObjectStore store, String moid) {
        super(store, moid);
    }

    public boolean reservePort() {
        return false;
    }

    public boolean unreservePort() {
        return false;
    }

    public int getNumFreePorts() {
        return 0;
    }

    public boolean isStaticBinding() {
        return false;
    }

    public VcNetwork.NetworkType getNetworkType() {
        return VcNetwork.NetworkType.STANDARD_SWITCH;
    }

    public int getCapacity() {
        return -1;
    }
    @Override
    public VcNetwork transform() {
	VcNetwork ret = new VcNetwork();
	super.transform(ret);
	ret.networkType = getNetworkType();
	ret.capacity = getCapacity();
	return ret;
    }
}
