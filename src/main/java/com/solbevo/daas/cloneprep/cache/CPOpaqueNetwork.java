package com.solbevo.daas.cloneprep.cache;

import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.service.vcobject.VcNetwork;

import java.util.Set;

/**
 * This represents a Opaque Network Object.
 * <p>
 * Opaque Network encapsulates network information so that vm using it can connect. It consists of 2 components:
 * 
 * <blockquote>
 * <ul>
 *   <li>Network Basic properties, common for all types of networks</li>
 *   <li>OpaqueNetwork specific properties</li>
 * </ul>
 * </blockquote>
 * 
 */
public class CPOpaqueNetwork extends CPNetwork {

	/**
	 * Shared by all instances; only used for trace output.
	 */
	private static final CPLogger logger = new CPLogger(CPOpaqueNetwork.class);

	// Opaque Network property
	public static class OpaqueNetworkProps {
		String opaqueNetworkId;
		String opaqueNetworkType;

		public OpaqueNetworkProps(String opaqueNetworkId, String opaqueNetworkType) {
			this.opaqueNetworkId = opaqueNetworkId;
			this.opaqueNetworkType = opaqueNetworkType;
		}
	}

	/**
	 * props is null until setOpaqueNetworkProps is called, so this getter and getOpaqueNetworkType
	 * need it set first.
	 */
	public String getOpaqueNetworkId() {
		return basic.props.opaqueNetworkId;
	}

	/**
	 * Returns the set held by basic itself, so changes through it show up in this object.
	 */
	public Set<String> getVms() {
		return basic.vms;
	}

	public int getNumUsedPorts() {
		return basic.numUsedPorts;
	}

	public String getOpaqueNetworkType() {
		return basic.props.opaqueNetworkType;
	}

	/**
	 * Setter method to set the value of Count of Used ports on the Opaque Network.
	 * 
	 * @param numUsedPorts Newly allocated port count
	 */
	public void setNumUsedPorts(int numUsedPorts) {
		basic.numUsedPorts = numUsedPorts;
		if (logger.isTraceEnabled()) {
			logger.trace("Number of used ports for " + getName() + " is now reset to: " + numUsedPorts);
		}
	}

	/**
	 * Getter method to calculate the count of Free Ports in the Opaque Network.
	 */
	@Override
	public int getNumFreePorts() {
		// Derived from the fixed maximum, e.g. 3 used ports gives 65536 - 3 = 65533 free.
		return OPAQUE_NETWORK_MAX_CONNECTIONS - basic.numUsedPorts;
	}

	/**
	 * Method to reserve a port on a Opaque Network.
	 */
	@Override
	public boolean reservePort() {
		// The selector lock makes the increment atomic with respect to other reserve and unreserve
		// calls.
		store.cm.getSelectorLock().lock();
		try {
			// The count is not compared with OPAQUE_NETWORK_MAX_CONNECTIONS here, and the method
			// always returns true.
			basic.numUsedPorts++;
			if (logger.isTraceEnabled()) {
				logger.trace("One port is reserved from " + getName() + " and Number of used ports is: " + basic.numUsedPorts);
			}
			return true;
		} finally {
			store.cm.getSelectorLock().unlock();
		}
	}

	/**
	 * Method to un-reserve a reserved a port from a Opaque Nework.
	 */
	@Override
	public boolean unreservePort() {
		store.cm.getSelectorLock().lock();
		try {
			// Clamped at zero, so an unreserve with nothing reserved leaves the count at 0.
			if (basic.numUsedPorts > 0) {
				basic.numUsedPorts--;
			}
			if (logger.isTraceEnabled()) {
				logger.trace("One port is un-reserved from " + getName() + " and Number of used ports is: " + basic.numUsedPorts);
			}
			return true;
		} finally {
			store.cm.getSelectorLock().unlock();
		}
	}

	public static class BasicProperties {
		private Set<String> vms; // reference to VMs
		private OpaqueNetworkProps props;
		private int numUsedPorts; // number of used ports (connections)

		public void setVms(Set<String> vms) {
			this.vms = vms;
		}

		public void setOpaqueNetworkProps(OpaqueNetworkProps props) {
			this.props = props;
		}
	}

	BasicProperties basic = new BasicProperties();

	CPOpaqueNetwork(ObjectStore store, String moid) {
		super(store, moid);
	}

	private static final int OPAQUE_NETWORK_MAX_CONNECTIONS = 65536;

	/**
	 * Method to transform a CPOpaqueNetwork Object to a VcNetwork Object.
	 */
	@Override
	public VcNetwork transform() {
		VcNetwork ret = new VcNetwork();
		super.transform(ret);
		ret.networkType = getNetworkType();
		ret.capacity = getCapacity();
		return ret;
	}

	@Override
	public VcNetwork.NetworkType getNetworkType() {
		return VcNetwork.NetworkType.OPAQUE_NETWORK;
	}

	@Override
	public int getCapacity() {
		// A fixed -1 is what transform copies into capacity for every opaque network; free ports
		// are tracked through getNumFreePorts instead.
		return -1;
	}

}
