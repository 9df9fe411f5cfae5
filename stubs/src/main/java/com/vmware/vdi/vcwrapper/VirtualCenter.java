// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCObjectNotFoundException;
import com.vmware.vdi.adamwrapper.exceptions.VCConnectionFailedException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.commonutils.Thumbprint;
import com.vmware.vdi.crypto.SecurityManagerUtil;
import com.vmware.vdi.ssl.CertContext;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vim25.VirtualEthernetCard;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Reads the inventory of VC servers: each stand-in VC server's objects are its VcInventory, found by
 * the server's name.
 */
public class VirtualCenter {

   public static Connection4 getConnection(VC vc) throws VCServerException {
      String password = SecurityManagerUtil.decryptAsText(vc.getPassword());
      return ConnectionManager.getInstance().getConnection(vc.getUserName(), password, vc.getServerName(),
            VC.getPortFromURL(vc.getUrl()), VC.getUseSSLFromURL(vc.getUrl()));
   }

   public static Connection4 getConnection(String vcId, String serverName, int port, boolean useSsl, String userName,
         String password) throws VCServerException {
      return ConnectionManager.getInstance().getConnection(userName, password, serverName, port, useSsl);
   }

   /** Closes the pooled sessions with the server; sessions are not pooled here. */
   public static void destroyPool(VC vc) {
   }

   public static void releaseConnection(String vcId, Connection4 connection) {
      if (connection != null) {
         try {
            connection.disconnect();
         } catch (VCConnectionFailedException e) {
            // already closed
         }
      }
   }

   /** Accepts the server's certificate by this thumbprint on the connections of this thread. */
   protected void overrideSslCertThumbprint(CertContext certContext, String thumbprint, String algorithm) {
      certContext.setThumbprintOverride(new Thumbprint(Thumbprint.Algorithm.valueOf(algorithm), thumbprint));
   }

   /** The datacenters of the VC of the directory with this id. */
   public List<InventoryNode> getDatacentersFromVC(VDIContext ctx, String vcId)
         throws ADAMServerException, VCServerException {
      VC vc = AdamVCManager.getInstance().getById(ctx, vcId);
      if (vc == null) {
         throw new ADAMServerException("No VC " + vcId);
      }
      return inventory(vc).collect(null, "Datacenter");
   }

   /** The datacenter's host folder with its clusters and standalone hosts. */
   public InventoryNode getHostOrClusterRoot(VDIContext ctx, String vcId, VC vc, String datacenterPath)
         throws VCServerException, VCUnexpectedFault {
      return inventory(vc).find(datacenterPath + "/host");
   }

   /** The cluster or host with its root resource pool and the pools under it. */
   public InventoryNode getResourcePoolTree(VDIContext ctx, String vcId, VC vc, String clusterPath, String caller,
         boolean filter) throws VCServerException, VCUnexpectedFault {
      return inventory(vc).find(clusterPath).view(node -> node instanceof InventoryResourcePoolNode);
   }

   /** The datacenter's VM folder with the folders under it. */
   public InventoryNode getVmFolderRoot(VDIContext ctx, String vcId, VC vc, String datacenterPath, String caller,
         boolean filter) throws VCServerException, VCUnexpectedFault {
      return inventory(vc).find(datacenterPath + "/vm").view(node -> node instanceof InventoryFolderNode);
   }

   /** The datastore with its folders. */
   public InventoryDatastoreNode getDatastorePaths(VC vc, String datastoreMoid)
         throws VCServerException, VCUnexpectedFault {
      return datastore(vc, datastoreMoid);
   }

   /** How many VMs of the pool each datastore holds, by datastore id; the server has no VMs. */
   public Map<String, Integer> getVMsOnDatastores(VDIContext ctx, String poolId, Collection<String> datastoreIds,
         String vcId) throws VCUnexpectedFault {
      return new HashMap<>();
   }

   /** The datastores mounted on the host or cluster. */
   public List<InventoryDatastoreNode> getDatastoreList(VC vc, String clusterPath, String caller)
         throws VCServerException, VCUnexpectedFault {
      List<InventoryDatastoreNode> result = new ArrayList<>();
      for (InventoryNode node : inventory(vc).mountedOn(clusterPath, "Datastore")) {
         result.add((InventoryDatastoreNode) node);
      }
      return result;
   }

   public List<InventoryDatastoreClusterNode> getDatastoreClusterList(VC vc, String clusterPath, String caller)
         throws VCServerException, VCUnexpectedFault {
      return new ArrayList<>();
   }

   /** The datastore with its folders and files. */
   public InventoryDatastoreNode getDatastoreDisks(VC vc, String datastoreMoid)
         throws VCObjectNotFoundException, VCUnexpectedFault {
      return datastore(vc, datastoreMoid);
   }

   /** The networks on the host or cluster. */
   public List<InventoryNetworkNode> getNetworkFromVC(VC vc, String hostOrClusterPath)
         throws VCServerException, VCUnexpectedFault {
      List<InventoryNetworkNode> result = new ArrayList<>();
      for (InventoryNode node : inventory(vc).mountedOn(hostOrClusterPath, "Network")) {
         result.add((InventoryNetworkNode) node);
      }
      return result;
   }

   public List<InventoryCustomizationSpec> getCustomizationSpecList(VDIContext ctx, String vcId, VC vc)
         throws ADAMServerException, VCServerException, VCUnexpectedFault {
      synchronized (inventory(vc)) {
         return new ArrayList<>(inventory(vc).customizationSpecs);
      }
   }

   /** The VMs of the server that are not templates. */
   public List<InventoryVMNode> getVMList(VDIContext ctx, VC vc, boolean serverInSingleUserMode)
         throws ADAMServerException, VCServerException, VCUnexpectedFault {
      return vms(vc, null, false);
   }

   /** The VMs of the datacenter (all for null) that may be base images; without snapshots they are marked so. */
   public List<InventoryVMNode> getParentVMList(VDIContext ctx, String datacenterId, String vcId, VC vc,
         boolean serverInSingleUserMode, boolean checkSnapshots)
         throws ADAMServerException, VCServerException, VCUnexpectedFault {
      List<InventoryVMNode> vms = vms(vc, datacenterId, false);
      for (InventoryVMNode vm : vms) {
         boolean none = inventory(vc).snapshots.get(vm).isEmpty();
         vm.getIncompatibleReasons().remove(InventoryVMNode.IncompatibleReason.NO_SNAPSHOTS);
         if (checkSnapshots && none) {
            vm.getIncompatibleReasons().add(InventoryVMNode.IncompatibleReason.NO_SNAPSHOTS);
         }
      }
      return vms;
   }

   public List<InventoryVMNode> getVMTemplateList(VDIContext ctx, String datacenterId, String vcId, VC vc,
         boolean serverInSingleUserMode) throws ADAMServerException, VCServerException, VCUnexpectedFault {
      return vms(vc, datacenterId, true);
   }

   public List<InventorySnapshotNode> getSnapshotListForVM(VC vc, String vmMoid)
         throws VCServerException, VCUnexpectedFault {
      return new ArrayList<>(inventory(vc).snapshots.get(vm(vc, inventory(vc).findById(vmMoid))));
   }

   public List<VirtualEthernetCard> getNICsFromVM(VC vc, String vmPath) throws VCServerException, VCUnexpectedFault {
      return new ArrayList<>(inventory(vc).nics.get(vm(vc, inventory(vc).find(vmPath))));
   }

   /** The VM's network cards as the snapshot holds them: the stand-in keeps one set of cards a VM. */
   public List<VirtualEthernetCard> getNICsFromSnapshot(VC vc, String vmMoid, String vmPath, String snapshotPath)
         throws VCServerException, VCUnexpectedFault {
      InventoryNode vm = vm(vc, inventory(vc).find(vmPath));
      for (InventorySnapshotNode snapshot : inventory(vc).snapshots.get(vm)) {
         if (snapshot.getPath().equals(snapshotPath)) {
            return new ArrayList<>(inventory(vc).nics.get(vm));
         }
      }
      throw new VCObjectNotFoundException("No snapshot " + snapshotPath, snapshotPath);
   }

   /** Whether the host or cluster (any of the server for null) has a vSAN datastore. */
   public IVirtualCenter.VsanValidationStatus checkVSANCapability(VC vc, String hostOrClusterPath)
         throws VCObjectNotFoundException, VCUnexpectedFault {
      VcInventory inventory = inventory(vc);
      List<InventoryNode> places = hostOrClusterPath == null ? inventory.collect(null, "ClusterComputeResource")
            : List.of(inventory.find(hostOrClusterPath));
      for (InventoryNode place : places) {
         for (InventoryNode ds : inventory.mountedOn(place.getPath(), "Datastore")) {
            if ("vsan".equalsIgnoreCase(((InventoryDatastoreNode) ds).getFileType())) {
               return IVirtualCenter.VsanValidationStatus.VSAN_VALIDATION_OK;
            }
         }
      }
      return IVirtualCenter.VsanValidationStatus.VSAN_NOT_ENABLED;
   }

   public String getVersion(VC vc) throws VCServerException {
      Connection4 connection = getConnection(vc);
      try {
         return connection.getVersion();
      } finally {
         releaseConnection(vc.getId(), connection);
      }
   }

   /** The server's instance id, stable for its address. */
   public String getInstanceUuid(VC vc) throws VCServerException {
      return UUID.nameUUIDFromBytes(vc.getUrl().getBytes(StandardCharsets.UTF_8)).toString();
   }

   /** Creates the folder under the folder at the path unless it is there already. */
   public void checkAndCreateSubVmFolder(VC vc, String folderPath, String subFolderName)
         throws VCServerException, VCUnexpectedFault {
      VcInventory inventory = inventory(vc);
      synchronized (inventory) {
         for (InventoryNode child : inventory.find(folderPath).getChildNodes()) {
            if (child instanceof InventoryFolderNode && child.getName().equals(subFolderName)) {
               return;
            }
         }
         inventory.addVmFolder(folderPath, subFolderName);
      }
   }

   /** Deletes the folder with what it holds; a folder that is not there is left as it is. */
   public void deleteVmFolder(VC vc, String folderPath) {
      inventory(vc).remove(folderPath);
   }

   /** Clears the machine ids of the VMs; the stand-in server keeps no machine ids. */
   public void clearVmMachineIds(VC vc, List<String> vmPaths) {
   }

   private static VcInventory inventory(VC vc) {
      return VcInventory.of(vc.getServerName());
   }

   private static InventoryDatastoreNode datastore(VC vc, String moid) throws VCObjectNotFoundException {
      InventoryNode node = inventory(vc).findById(moid);
      if (!(node instanceof InventoryDatastoreNode)) {
         throw new VCObjectNotFoundException("No datastore " + moid, moid);
      }
      return (InventoryDatastoreNode) node;
   }

   private static InventoryNode vm(VC vc, InventoryNode node) throws VCObjectNotFoundException {
      if (!(node instanceof InventoryVMNode)) {
         throw new VCObjectNotFoundException("No VM " + node.getPath(), node.getPath());
      }
      return node;
   }

   /** The VMs or templates under the datacenter path (the whole server for null). */
   private static List<InventoryVMNode> vms(VC vc, String datacenterPath, boolean templates)
         throws VCObjectNotFoundException {
      List<InventoryVMNode> result = new ArrayList<>();
      for (InventoryNode node : inventory(vc).collect(datacenterPath, "VirtualMachine")) {
         if (inventory(vc).templates.get(node) == templates) {
            result.add((InventoryVMNode) node);
         }
      }
      return result;
   }
}
