/*
 * Declares the server-side operations on a virtual center, on top of the base wrapper interface.
 * It lists storage-accelerator host info, either from explicit credentials or from a stored VC
 * record. It also reads a server's version, fetches properties for a set of machines and lists
 * inventory host nodes.
 */
package com.solbevo.vdi.vlsi.server.vcwrapper;

import com.solbevo.vdi.adamwrapper.exceptions.VCServerException;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.vcwrapper.InventoryNode;
import com.solbevo.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.solbevo.vdi.vlsi.binding.vdi.utils.Certificate;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.StorageAcceleratorHost;
import com.solbevo.vdi.vlsi.server.entity.MachineIdX;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IVirtualCenter extends com.solbevo.vdi.vcwrapper.IVirtualCenter {
	/**
	 * Credential-based variant: in the implementation, the thumbprint arguments are applied only
	 * when certThumbprintAccepted is true.
	 */
	public StorageAcceleratorHost.StorageAcceleratorHostInfo[] getStorageAcceleratorHosts(String serverName, int port, boolean useSSL,
			String userName, DestroyableString password, boolean certThumbprintAccepted, String certThumbprint,
			String certThumbprintAlgorithmName) throws VCServerException;

	public StorageAcceleratorHost.StorageAcceleratorHostInfo[] getStorageAcceleratorHosts(VC vc) throws VCServerException;
	
	public String getVersion(Certificate.ServerDefinition serverDef) throws VCServerException;
	
	public Map<MachineIdX, Map<String, Object>> getUnassignedVMProperties(VC vc, Set<MachineIdX> machineSet) throws VCServerException;
	
	public List<InventoryNode> getHostsFromVC(VC vc) throws VCServerException, VCUnexpectedFault;
}
