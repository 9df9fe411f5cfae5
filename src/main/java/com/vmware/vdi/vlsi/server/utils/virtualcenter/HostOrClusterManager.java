/*
 * Builds a tree of the hosts, clusters and the folders or datacenters that hold them for one
 * datacenter of a virtual center, and returns it as API binding objects. The instance method
 * checks that the caller holds a global or VC config view privilege on the datacenter, then passes
 * the VDI context and a wrapped datacenter id to the static overload. That overload loads the VC
 * record from the directory, asks a VirtualCenter wrapper for the datacenter's host-or-cluster
 * root node, and converts it with a recursive walk. Directory failures become entity-not-found
 * faults on the VC id, and VC failures become unexpected faults.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcwrapper.InventoryClusterNode;
import com.vmware.vdi.vcwrapper.InventoryClusterNode.IncompatibleReason;
import com.vmware.vdi.vcwrapper.InventoryDatacenterNode;
import com.vmware.vdi.vcwrapper.InventoryFolderNode;
import com.vmware.vdi.vcwrapper.InventoryNode;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster.HostOrClusterIncompatibleReasons;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster.HostOrClusterInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster.HostOrClusterTreeContainer;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster.HostOrClusterTreeNode;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.DatacenterIdX;
import com.vmware.vdi.vlsi.server.entity.HostOrClusterIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.Arrays;

public class HostOrClusterManager {

   private static final Logger log = Logger.getLogger(HostOrClusterManager.class);

   /**
    * Caller's context, used both for the privilege check and as the source of the VDI context for
    * the lookup.
    */
   private final ViewAPIContext apiCtx;

   public HostOrClusterManager(final ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
   }

   /**
    * Holding either of the two view privileges is enough; the check runs before any directory or
    * VC access, so a caller without the privilege never triggers a lookup.
    */
   public HostOrClusterTreeNode getHostOrClusterTree(final DatacenterId dcId) {
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx,
                                                dcId,
                                                Arrays.asList(
                                                              AdminPrivilege.GLOBAL_CONFIG_VIEW,
                                                              AdminPrivilege.VC_CONFIG_VIEW),
                                                "Insufficient permission to perform operation");
      final DatacenterIdX datacenterIdX = new DatacenterIdX(dcId);
      return getHostOrClusterTree(apiCtx.getVDIContext(), datacenterIdX);
   }

   /**
    * Performs no privilege check of its own, so a caller that already has a VDI context must do
    * any checking first. The VC id is taken from the datacenter id, so the datacenter always
    * resolves within that VC.
    */
   public static HostOrClusterTreeNode getHostOrClusterTree(final VDIContext vdiCtx,
                                                            final DatacenterIdX datacenterIdX) {
      final VirtualCenterIdX vcIdX = datacenterIdX.getVirtualCenterId();

      VC vc = null;
      final String vcInternalId = vcIdX.getInternalId();
      try {
         // A directory error here is reported with the same not-found fault as a missing record,
         // so the caller cannot tell the two apart.
         vc = (VC) AdamVCManager.getInstance().getById(vdiCtx, vcInternalId);
      } catch (final ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
      }

      // A null result means the directory holds no VC with this internal id.
      if (vc == null) {
         if (log.isDebugEnabled()) {
            log.debug("no such Vc: " + vcInternalId);
         }
         throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
      }
      final IVirtualCenter virtualCenter = new VirtualCenter();
      try {
         // The datacenter's internal id selects which datacenter's inventory is read from the VC.
         final InventoryNode rootNode = virtualCenter.getHostOrClusterRoot(vdiCtx,
                                                                           vcInternalId, vc,
                                                                           datacenterIdX.getInternalId());
         // A null root is treated as an unexpected fault, not as an empty tree.
         if (rootNode == null) {
            throw FaultUtil
                           .createUnexpectedFault("Could not get host or cluster root from VC");
         }
         return populateHostOrClusterInfo(rootNode, vcIdX, datacenterIdX);

      }
      catch (final com.vmware.vdi.adamwrapper.exceptions.ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
      }
      catch (final VCServerException e) {
         throw FaultUtil
                        .createUnexpectedFault(e,
                                               "Unexpected exception while fetching Hosts and Clusters from the virtual center.");
      }
      catch (final VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }
   }

   /**
    * Recursive depth-first conversion. An InventoryClusterNode, which covers both clusters and
    * standalone hosts, becomes a leaf holding info; any other node becomes a container whose
    * children are converted in order. For example, a datacenter node holding a folder with two
    * cluster nodes yields a DATACENTER container, then a FOLDER container, then two leaf nodes.
    */
   private static HostOrClusterTreeNode populateHostOrClusterInfo(final InventoryNode node,
                                                                  final VirtualCenterIdX vcIdX,
                                                                  final DatacenterIdX dcIdX) {
      final HostOrClusterTreeNode retVal = new HostOrClusterTreeNode();
      if (node instanceof InventoryClusterNode) {
         final HostOrClusterInfo info = new HostOrClusterInfo();
         retVal.container = false;
         retVal.info = info;
         final InventoryClusterNode clusterNode = (InventoryClusterNode) node;
         // The id is built from the VC id and the inventory path, so it is unique only as far as
         // paths within one VC are.
         info.id = new HostOrClusterIdX(vcIdX, node.getPath());
         info.name = node.getName();
         info.path = node.getPath();
         // True for a cluster and false for a standalone host, which decides the instant clone
         // flag below.
         info.cluster = clusterNode.isClusterNode();
         info.virtualCenter = vcIdX;
         info.datacenter = dcIdX;
         // Copies the supported vGPU type list into an array sized by that list's length.
         info.vGPUTypes = clusterNode.getSupportedGRIDvGPUTypes().toArray(
                                                                          new String[clusterNode
                                                                                                .getSupportedGRIDvGPUTypes()
                                                                                                .size()]);
         // Each flag below is true only when the node's set of incompatible reasons contains the
         // matching enum value.
         final HostOrClusterIncompatibleReasons reasons = new HostOrClusterIncompatibleReasons();
         info.incompatibleReasons = reasons;
         reasons.allHostsDisconnected = clusterNode.getIncompatibleReasons().contains(
                                                                                      IncompatibleReason.ALL_HOSTS_DISCONNECTED);
         reasons.incompatibleVSAN = clusterNode.getIncompatibleReasons().contains(
                                                                                  IncompatibleReason.NOT_VSAN_COMPATIBLE);
         reasons.noHostsInCluster = clusterNode.getIncompatibleReasons().contains(
                                                                                  IncompatibleReason.NO_HOST);
         // This flag is driven by the NOT_HOMOGENEOUS_40 reason.
         reasons.unsupportedESXVersion = clusterNode.getIncompatibleReasons().contains(
                                                                                       IncompatibleReason.NOT_HOMOGENEOUS_40);
         reasons.incompatibleStorageAccelerator = clusterNode.getIncompatibleReasons().contains(
                                                                                                IncompatibleReason.NOT_STORAGE_ACCELERATOR_COMPATIBLE);
         reasons.incompatibleNativeSnapshots = clusterNode.getIncompatibleReasons().contains(
                                                                                             IncompatibleReason.NOT_NATIVE_SNAPSHOT_COMPATIBLE);
         // For a standalone host the flag is forced to true, whatever the reason set holds.
         if (!info.cluster) {
            // Instant clone desktops are always incompatible for a standalone
            // host
            reasons.incompatibleInstantCloneDesktops = true;
         } else {
            reasons.incompatibleInstantCloneDesktops = clusterNode.getIncompatibleReasons()
                                                                  .contains(
                                                                            IncompatibleReason.NOT_INSTANT_CLONE_COMPATIBLE);
         }
         reasons.setIncompatibleStandaloneHostForInstantClone(clusterNode.getIncompatibleReasons()
                                                                         .contains(
                                                                                   IncompatibleReason.NOT_INSTANT_CLUSTER));
         reasons.setIncompatiblevGPUType(clusterNode.getIncompatibleReasons().contains(
                                                                                       IncompatibleReason.NOT_GRID_VGPU_TYPE_COMPATIBLE));
         // The ref id is the value of the node's managed object reference.
         info.setRefId(node.getMor().getValue());
      } else {
         final HostOrClusterTreeContainer treeContainer = new HostOrClusterTreeContainer();
         retVal.container = true;
         retVal.treeContainer = treeContainer;
         treeContainer.name = node.getName();
         treeContainer.path = node.getPath();
         // Any container that is neither a folder nor a datacenter is labelled OTHER.
         if (node instanceof InventoryFolderNode) {
            treeContainer.type = "FOLDER";
         } else if (node instanceof InventoryDatacenterNode) {
            treeContainer.type = "DATACENTER";
         } else {
            treeContainer.type = "OTHER";
         }

         // When the node reports null children the container's children field is left unset rather
         // than set to an empty array.
         final InventoryNode[] children = node.getChildNodes();
         if (children != null) {
            // The output array matches the input length, and the index keeps each converted child
            // at its source position.
            final HostOrClusterTreeNode[] childrenTreeNodes = new HostOrClusterTreeNode[children.length];
            int index = 0;
            for (final InventoryNode child : children) {
               final HostOrClusterTreeNode treeNode = populateHostOrClusterInfo(child, vcIdX,
                                                                                dcIdX);
               childrenTreeNodes[index++] = treeNode;
            }
            treeContainer.children = childrenTreeNodes;
         }
      }

      return retVal;
   }
}
