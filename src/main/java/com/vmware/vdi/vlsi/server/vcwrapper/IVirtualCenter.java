/*
 * Declares the vCenter operations this server layer adds to the shared vCenter wrapper interface:
 * listing hosts usable for storage acceleration, either from explicit connection details or from a
 * stored VC record, reading a server's version, fetching name and guest host name properties for a
 * set of machines, and listing a VC's hosts as inventory nodes.
 */
package com.vmware.vdi.vlsi.server.vcwrapper;

import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.vcwrapper.InventoryNode;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.StorageAcceleratorHost;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IVirtualCenter extends com.vmware.vdi.vcwrapper.IVirtualCenter {
   /**
    * The three thumbprint arguments only take effect when overrideSslCertThumbprint is true;
    * otherwise the current certificate context is used unchanged.
    */
   StorageAcceleratorHost.StorageAcceleratorHostInfo[] getStorageAcceleratorHosts(String serverName, int port, boolean isSSL, String userName, String password, boolean overrideSslCertThumbprint, String sslCertThumbprint, String sslCertThumbprintAlgorithm) throws VCServerException;

   StorageAcceleratorHost.StorageAcceleratorHostInfo[] getStorageAcceleratorHosts(VC virtualCenter) throws VCServerException;

   String getVersion(Certificate.ServerDefinition serverDef) throws VCServerException;

   Map<MachineIdX, Map<String, Object>> getUnassignedVMProperties(VC virtualCenter, Set<MachineIdX> machineIdXs) throws VCServerException;

   List<InventoryNode> getHostsFromVC(VC virtualCenter) throws VCServerException, VCUnexpectedFault;
}
