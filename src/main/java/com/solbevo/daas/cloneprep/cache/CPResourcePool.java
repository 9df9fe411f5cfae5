package com.solbevo.daas.cloneprep.cache;

import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.CPVcException;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.service.vcobject.VcBasicInfo;
import com.solbevo.daas.cloneprep.service.vcobject.VcResourcePool;

/**
 * This represents a ResourcePool Object.
 */
public class CPResourcePool extends CachedObject {

	private static final CPLogger logger = new CPLogger(CPResourcePool.class);

	public static class BasicProperties {
		private String owner; // cluster or computeResource that owns the resource pool

		public void setOwner(String owner) {
			this.owner = owner;
		}
	}

	BasicProperties basic = new BasicProperties();

	CPResourcePool(ObjectStore store, String moid) {
		super(store, moid);
	}

	public String getOwner() {
		return basic.owner;
	}

	/**
	 * Memoized datacenter moid; it stays null, and is looked up again, while the lookup returns
	 * null.
	 */
	private String dcMoid;

	/**
	 * Getter method to retrieve the Datacenter MoID of the ResourcePool Object.
	 */
	@Override
	public String getDataCenterMoid() {
		if (dcMoid != null) {
			return dcMoid;
		}
		dcMoid = super.getDataCenterMoid();
		return dcMoid;
	}

	/**
	 * Method to transform a CPResourcePool Object to VcResourcePool Object.
	 */
	@Override
	public VcResourcePool transform() {
		VcResourcePool ret = new VcResourcePool();
		super.transform(ret);

		VcBasicInfo clusterInfo = new VcBasicInfo();
		// The owner moid is treated as the cluster moid and looked up in the compute resource
		// store.
		String clusterMoId = getOwner();
		clusterInfo.moid = clusterMoId;
		// A lookup failure is only logged: the result still carries the cluster moid, but its name
		// stays null.
		try {
			CPComputeResource cluster = store.cm.getCRStore().getComputeResource(clusterMoId);
			clusterInfo.name = cluster.getName();
		} catch (CPVcSubsystemException | CPVcException e) {
			logger.error("Failed to get cluster {},", new Object[] { clusterMoId, e });
		}
		ret.cluster = clusterInfo;
		return ret;
	}
}
