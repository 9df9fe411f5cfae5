/*
 * Implements the server-side virtual-center operations by opening a connection, reading the
 * inventory through InventoryManager and converting the results. Host listing starts in a public
 * getHostsFromVC overload, which obtains a connection and later disconnects or releases it. That
 * overload calls the private connection-based overload, which collects HostSystem nodes.
 * buildCBRCHostsFromVCHosts then keeps only hosts at version 5.0.0 or later. Certificate
 * thumbprint overrides are placed on the thread-local CertContext before connecting, and that
 * context is removed in a finally block so it does not carry over to later calls on the same
 * thread.
 */
package com.solbevo.vdi.vlsi.server.vcwrapper;

import com.solbevo.vdi.adamwrapper.exceptions.VCServerException;
import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ssl.CertContext;
import com.solbevo.vdi.vcsupport25.VCUtils;
import com.solbevo.vdi.vcwrapper.Connection4;
import com.solbevo.vdi.vcwrapper.ConnectionManager;
import com.solbevo.vdi.vcwrapper.InventoryHostNode;
import com.solbevo.vdi.vcwrapper.InventoryManager;
import com.solbevo.vdi.vcwrapper.InventoryNode;
import com.solbevo.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.solbevo.vdi.vlsi.binding.vdi.utils.Certificate;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.StorageAcceleratorHost;
import com.solbevo.vdi.vlsi.server.entity.MachineIdX;
import com.solbevo.vdi.vlsi.server.util.CommonUtils;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.solbevo.vim25hic.ManagedObjectReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class VirtualCenter extends com.solbevo.vdi.vcwrapper.VirtualCenter implements IVirtualCenter {
	private static final Logger log = Logger.getLogger(VirtualCenter.class);

	@Override
	public StorageAcceleratorHost.StorageAcceleratorHostInfo[] getStorageAcceleratorHosts(String serverName, int port, boolean useSSL,
			String userName, DestroyableString password, boolean certThumbprintAccepted, String certThumbprint,
			String certThumbprintAlgorithmName) throws VCServerException {
		// A null server name, user name or password is rejected before any connection is
		// attempted.
		Utility.validateNotNull(serverName, "serverName == null");
		Utility.validateNotNull(userName, "userName == null");
		Utility.validateNotNull(password, "password == null");

		List<InventoryNode> nodes = null;
		try {
			CertContext certContext = CertContext.getThreadLocal();
			// The supplied thumbprint is applied to this thread's certificate context before
			// connecting, and only when the caller marked it as accepted.
			if (certThumbprintAccepted) {
				overrideSslCertThumbprint(certContext, certThumbprint, certThumbprintAlgorithmName);
			}
			nodes = getHostsFromVC(serverName, port, useSSL, userName, password);
		} catch (VCUnexpectedFault e) {
			throw FaultUtil.createUnexpectedFault(e);
		} finally {
			// Because the thread-local is removed in finally, a failed connection still leaves no
			// override behind for the next call on this thread.
			CertContext.removeThreadLocal();
		}
		return buildCBRCHostsFromVCHosts(nodes);
	}

	/**
	 * Uses the stored VC record, so the connection comes from getConnection and is given back
	 * through releaseConnection rather than disconnected directly.
	 */
	@Override
	public StorageAcceleratorHost.StorageAcceleratorHostInfo[] getStorageAcceleratorHosts(VC vc) throws VCServerException {
		List<InventoryNode> nodes = null;
		nodes = getHostsFromVC(vc);
		return buildCBRCHostsFromVCHosts(nodes);
	}

	/**
	 * Keeps only InventoryHostNode entries that have a non-empty path and a non-empty version
	 * comparing at or above 5.0.0. For example, a host reporting 6.7.0 is kept, while 4.1.0 or an
	 * empty version is skipped. Output order follows the input list, and an empty input gives an
	 * empty array.
	 */
	private StorageAcceleratorHost.StorageAcceleratorHostInfo[] buildCBRCHostsFromVCHosts(List<InventoryNode> nodes) {
		List<StorageAcceleratorHost.StorageAcceleratorHostInfo> hostList = new ArrayList<StorageAcceleratorHost.StorageAcceleratorHostInfo>();
		for (InventoryNode node : nodes) {
			if (!(node instanceof InventoryHostNode))
				continue;
			String hostPath = node.getPath();
			if (StringUtils.isEmpty(hostPath))
				continue;

			String hostVersion = ((InventoryHostNode) node).getHostVersion();
			boolean compatible = ((!(StringUtils.isEmpty(hostVersion)))
					&& (VCUtils.compareVersions(hostVersion, "5.0.0") >= 0));
			if (!compatible)
				continue;
			StorageAcceleratorHost.StorageAcceleratorHostInfo host = new StorageAcceleratorHost.StorageAcceleratorHostInfo();
			host.setName(node.getName());
			host.setPath(hostPath);
			host.setHostVersion(hostVersion);
			hostList.add(host);
		}
		return hostList.toArray(new StorageAcceleratorHost.StorageAcceleratorHostInfo[hostList.size()]);
	}

	@Override
	public String getVersion(Certificate.ServerDefinition serverDef) throws VCServerException {

		// Starts as an empty string so the finally block can close it even if decryption or
		// connecting fails.
		DestroyableString password = DestroyableString.empty();
		try {
			CertContext certContext = CertContext.getThreadLocal();
			Certificate.CertificateThumbprint thumbprint = serverDef.getCertificateThumbprint();
			// A missing thumbprint leaves the certificate context as it is.
			if (thumbprint != null)
				overrideSslCertThumbprint(certContext, thumbprint.getSslCertThumbprint(),
						thumbprint.getSslCertThumbprintAlgorithm());

			Certificate.ServerSpec serverSpec = serverDef.getServerSpec();

			try {
				// On a decryption failure only the message is logged, and the connection below is
				// attempted with the empty password.
				password = CommonUtils.unpackSensitiveData(Util.secureStringAsBytes(serverSpec.getPassword()), null);
			} catch (SecurityManagerException e) {
				log.error("Cannot decrypt VC password : {}", new Object[] { e.getMessage() });
			}

			Connection4 connection = ConnectionManager.getInstance().getConnection(serverSpec.getUserName(), password,
					serverSpec.getServerName(), serverSpec.getPort(), serverSpec.isUseSSL());

			// The version is read from the server's about information, and the connection is
			// dropped right after reading it.
			String ver = connection.getServiceContent().getAbout().getVersion();
			connection.disconnect();

			return ver;
		} finally {
			CertContext.removeThreadLocal();
			password.close();
		}
	}

	@Override
	public Map<MachineIdX, Map<String, Object>> getUnassignedVMProperties(VC vc, Set<MachineIdX> machineSet)
			throws VCServerException {
		Map<ManagedObjectReference, Map<String, Object>> moid2Properties = null;
		// Maps each internal id back to its MachineIdX so results keyed by object reference can be
		// returned per machine; if two machines share an internal id, the last one wins.
		Map<String, MachineIdX> moid2Machine = new HashMap<String, MachineIdX>();
		Connection4 connection = null;
		try {
			connection = getConnection(vc);

			InventoryManager manager = new InventoryManager(connection);

			List<ManagedObjectReference> moRefs = new ArrayList<>();
			for (MachineIdX idX : machineSet) {
				// Each machine's internal id becomes the value of a VirtualMachine object
				// reference.
				ManagedObjectReference moRef = new ManagedObjectReference();
				moRef.setType("VirtualMachine");
				moRef.setValue(idX.getInternalId());
				moRefs.add(moRef);

				moid2Machine.put(idX.getInternalId(), idX);
			}
			List<String> propertyPaths = new ArrayList<>();
			// Only the name and guest.hostName properties are requested for each machine.
			propertyPaths.add("name");
			propertyPaths.add("guest.hostName");
			moid2Properties = manager.getObjectProperties(moRefs, "VirtualMachine", null, propertyPaths);
		} catch (VCUnexpectedFault e) {
			throw FaultUtil.createUnexpectedFault(e);
		} finally {
			// The connection is released against the VC id whether the query succeeded or threw.
			releaseConnection(vc.getId(), connection);
		}

		Map<MachineIdX, Map<String, Object>> machine2Properties = new HashMap<>();
		for (ManagedObjectReference moRef : moid2Properties.keySet()) {
			// Null references and null property maps are skipped, so machines without results are
			// absent from the returned map.
			if (moRef != null && moid2Properties.get(moRef) != null)
				machine2Properties.put(moid2Machine.get(moRef.getValue()), moid2Properties.get(moRef));
		}

		return machine2Properties;
	}	
	
	/**
	 * Opens a connection from explicit credentials and disconnects it when done, instead of
	 * releasing it by VC id. The elapsed time is logged at debug level whether the call returns or
	 * throws.
	 */
	public List<InventoryNode> getHostsFromVC(String serverName, int port, boolean useSSL, String userName,
			DestroyableString password) throws VCServerException, VCUnexpectedFault {
		Connection4 connection = null;
		long startTime = TimeUtil.getElapsedTimeMillis();
		try {
			connection = ConnectionManager.getInstance().getConnection(userName, password, serverName, port, useSSL);

			return getHostsFromVC(connection);
		} finally {
			// The connection is still null if getConnection threw, so there is nothing to
			// disconnect.
			if (connection != null)
				connection.disconnect();

			if (log.isDebugEnabled()) {
				String delta = TimeUtil.getPrecisionDurationAsString(startTime, TimeUtil.Units.MILLISECONDS);
				log.debug("getHostsFromVC " + serverName + delta);
			}
		}
	}

	/**
	 * Same timing and cleanup as the credential overload, but the connection comes from the VC
	 * record and is released by its id.
	 */
	@Override
	public List<InventoryNode> getHostsFromVC(VC vc) throws VCServerException {
		Connection4 connection = null;
		long startTime = TimeUtil.getElapsedTimeMillis();
		try {
			connection = getConnection(vc);

			return getHostsFromVC(connection);
		} finally {
			if (connection != null)
				releaseConnection(vc.getId(), connection);

			if (log.isDebugEnabled()) {
				String delta = TimeUtil.getPrecisionDurationAsString(startTime, TimeUtil.Units.MILLISECONDS);
				log.debug("getHostsFromVC " + vc.getServerName() + delta);
			}
		}
	}

	/**
	 * Builds the host tree from the root folder for the Persistent pool type, then flattens it
	 * into the list of nodes whose type is HostSystem; collectInventory fills the list passed in.
	 */
	private List<InventoryNode> getHostsFromVC(Connection4 connection) throws VCServerException {
		InventoryManager manager = new InventoryManager(connection);
		InventoryNode root = null;
		try {
			root = manager.getTreeForHosts(connection.getRootFolder(), DesktopPool.Type.Persistent);
		} catch (VCUnexpectedFault e) {
			throw FaultUtil.createUnexpectedFault(e);
		}

		List<InventoryNode> nodes = new ArrayList<>();
		InventoryNode.collectInventory(nodes, root, "HostSystem");
		return nodes;
	}
}
