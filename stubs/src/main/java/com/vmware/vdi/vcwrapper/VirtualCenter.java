// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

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
 * Reads the inventory of VC servers through sessions of the ConnectionManager. The stand-in VC
 * servers hold no inventory objects: lists are empty and trees are a root alone.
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

   public List<InventoryNode> getDatacentersFromVC(VDIContext ctx, String vcId) {
      return new ArrayList<>();
   }

   public InventoryNode getHostOrClusterRoot(VDIContext ctx, String vcId, VC vc, String datacenterPath)
         throws VCServerException, VCUnexpectedFault {
      return root(vc, datacenterPath);
   }

   public InventoryNode getResourcePoolTree(VDIContext ctx, String vcId, VC vc, String clusterPath, String caller,
         boolean filter) throws VCServerException, VCUnexpectedFault {
      return root(vc, clusterPath);
   }

   public InventoryNode getVmFolderRoot(VDIContext ctx, String vcId, VC vc, String datacenterPath, String caller,
         boolean filter) throws VCServerException, VCUnexpectedFault {
      return root(vc, datacenterPath);
   }

   /** The datastore with its folders; the stand-in server has no datastores. */
   public InventoryDatastoreNode getDatastorePaths(VC vc, String datastoreMoid)
         throws VCServerException, VCUnexpectedFault {
      throw new VCObjectNotFoundException("No datastore " + datastoreMoid);
   }

   /** How many VMs of the pool each datastore holds, by datastore id; the server has no VMs. */
   public Map<String, Integer> getVMsOnDatastores(VDIContext ctx, String poolId, Collection<String> datastoreIds,
         String vcId) throws VCUnexpectedFault {
      return new HashMap<>();
   }

   public List<InventoryDatastoreNode> getDatastoreList(VC vc, String clusterPath, String caller)
         throws VCServerException, VCUnexpectedFault {
      return new ArrayList<>();
   }

   public List<InventoryDatastoreClusterNode> getDatastoreClusterList(VC vc, String clusterPath, String caller)
         throws VCServerException, VCUnexpectedFault {
      return new ArrayList<>();
   }

   public InventoryDatastoreNode getDatastoreDisks(VC vc, String datastoreMoid)
         throws VCObjectNotFoundException, VCUnexpectedFault {
      throw new VCObjectNotFoundException("No datastore " + datastoreMoid);
   }

   public List<InventoryNetworkNode> getNetworkFromVC(VC vc, String hostOrClusterPath)
         throws VCServerException, VCUnexpectedFault {
      throw new VCObjectNotFoundException("No host or cluster " + hostOrClusterPath);
   }

   public List<InventoryCustomizationSpec> getCustomizationSpecList(VDIContext ctx, String vcId, VC vc)
         throws ADAMServerException, VCServerException, VCUnexpectedFault {
      return new ArrayList<>();
   }

   public List<InventoryVMNode> getVMList(VDIContext ctx, VC vc, boolean serverInSingleUserMode)
         throws ADAMServerException, VCServerException, VCUnexpectedFault {
      return new ArrayList<>();
   }

   public List<InventoryVMNode> getParentVMList(VDIContext ctx, String datacenterId, String vcId, VC vc,
         boolean serverInSingleUserMode, boolean checkSnapshots)
         throws ADAMServerException, VCServerException, VCUnexpectedFault {
      return new ArrayList<>();
   }

   public List<InventoryVMNode> getVMTemplateList(VDIContext ctx, String datacenterId, String vcId, VC vc,
         boolean serverInSingleUserMode) throws ADAMServerException, VCServerException, VCUnexpectedFault {
      return new ArrayList<>();
   }

   public List<InventorySnapshotNode> getSnapshotListForVM(VC vc, String vmMoid)
         throws VCServerException, VCUnexpectedFault {
      throw new VCObjectNotFoundException("No VM " + vmMoid);
   }

   public List<VirtualEthernetCard> getNICsFromVM(VC vc, String vmPath) throws VCServerException, VCUnexpectedFault {
      throw new VCObjectNotFoundException("No VM " + vmPath);
   }

   public List<VirtualEthernetCard> getNICsFromSnapshot(VC vc, String vmMoid, String vmPath, String snapshotPath)
         throws VCServerException, VCUnexpectedFault {
      throw new VCObjectNotFoundException("No VM " + vmPath);
   }

   public IVirtualCenter.VsanValidationStatus checkVSANCapability(VC vc, String hostOrClusterPath)
         throws VCObjectNotFoundException, VCUnexpectedFault {
      if (hostOrClusterPath != null) {
         throw new VCObjectNotFoundException("No host or cluster " + hostOrClusterPath);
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

   public void checkAndCreateSubVmFolder(VC vc, String folderPath, String subFolderName)
         throws VCServerException, VCUnexpectedFault {
      throw new VCObjectNotFoundException("No folder " + folderPath);
   }

   /** Deletes the folder; the server has no folders, so there is nothing to delete. */
   public void deleteVmFolder(VC vc, String folderPath) {
   }

   /** Clears the machine ids of the VMs; the server holds none of them. */
   public void clearVmMachineIds(VC vc, List<String> vmPaths) {
   }

   private static InventoryNode root(VC vc, String path) {
      return new InventoryFolderNode(null, vc.getServerName(), path == null ? "/" : path);
   }
}
