// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCObjectNotFoundException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.vcwrapper.exception.VCInvalidRequest;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vim25.VirtualEthernetCard;

import java.util.List;

/** What the server reads from and changes on a VC server. */
public interface IVirtualCenter {

   enum VsanValidationStatus {
      VSAN_VALIDATION_OK, VSAN_NOT_ENABLED, VSAN_HOST_NOT_FOUND;
   }

   List<InventoryNode> getDatacentersFromVC(VDIContext ctx, String vcId)
         throws ADAMServerException, VCServerException, VCUnexpectedFault;

   InventoryNode getHostOrClusterRoot(VDIContext ctx, String vcId, VC vc, String datacenterPath)
         throws ADAMServerException, VCServerException, VCUnexpectedFault;

   InventoryNode getResourcePoolTree(VDIContext ctx, String vcId, VC vc, String clusterPath, String caller,
         boolean filter) throws ADAMServerException, VCServerException, VCUnexpectedFault;

   InventoryNode getVmFolderRoot(VDIContext ctx, String vcId, VC vc, String datacenterPath, String caller,
         boolean filter) throws ADAMServerException, VCServerException, VCUnexpectedFault;

   List<InventoryDatastoreNode> getDatastoreList(VC vc, String clusterPath, String caller)
         throws VCServerException, VCUnexpectedFault;

   List<InventoryDatastoreClusterNode> getDatastoreClusterList(VC vc, String clusterPath, String caller)
         throws VCServerException, VCUnexpectedFault;

   InventoryDatastoreNode getDatastorePaths(VC vc, String datastoreMoid) throws VCServerException, VCUnexpectedFault;

   InventoryDatastoreNode getDatastoreDisks(VC vc, String datastoreMoid)
         throws VCObjectNotFoundException, VCUnexpectedFault;

   List<InventoryNetworkNode> getNetworkFromVC(VC vc, String hostOrClusterPath)
         throws VCServerException, VCUnexpectedFault, VCInvalidRequest;

   List<InventoryCustomizationSpec> getCustomizationSpecList(VDIContext ctx, String vcId, VC vc)
         throws ADAMServerException, VCServerException, VCUnexpectedFault;

   List<InventoryVMNode> getVMList(VDIContext ctx, VC vc, boolean serverInSingleUserMode)
         throws ADAMServerException, VCServerException, VCUnexpectedFault;

   List<InventoryVMNode> getParentVMList(VDIContext ctx, String datacenterId, String vcId, VC vc,
         boolean serverInSingleUserMode, boolean checkSnapshots)
         throws ADAMServerException, VCServerException, VCUnexpectedFault;

   List<InventoryVMNode> getVMTemplateList(VDIContext ctx, String datacenterId, String vcId, VC vc,
         boolean serverInSingleUserMode) throws ADAMServerException, VCServerException, VCUnexpectedFault;

   List<InventorySnapshotNode> getSnapshotListForVM(VC vc, String vmMoid) throws VCServerException, VCUnexpectedFault;

   List<VirtualEthernetCard> getNICsFromVM(VC vc, String vmPath) throws VCServerException, VCUnexpectedFault;

   List<VirtualEthernetCard> getNICsFromSnapshot(VC vc, String vmMoid, String vmPath, String snapshotPath)
         throws VCServerException, VCUnexpectedFault;

   VsanValidationStatus checkVSANCapability(VC vc, String hostOrClusterPath)
         throws VCObjectNotFoundException, VCUnexpectedFault, VCInvalidRequest;

   String getInstanceUuid(VC vc) throws VCServerException;

   String getVersion(VC vc) throws VCServerException;

   void checkAndCreateSubVmFolder(VC vc, String folderPath, String subFolderName)
         throws VCServerException, VCUnexpectedFault;

   void deleteVmFolder(VC vc, String folderPath);

   void clearVmMachineIds(VC vc, List<String> vmPaths);
}
