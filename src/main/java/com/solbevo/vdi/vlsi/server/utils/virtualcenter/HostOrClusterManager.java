/*
 * Builds a tree of one datacenter's host and cluster inventory from a virtual center (VC). The
 * instance entry point runs a privilege check on the datacenter id and then hands off to the
 * static overload. That overload loads the VC record from the directory store, asks a
 * VirtualCenter wrapper for the root inventory node, and converts the tree.
 * populateHostOrClusterInfo recurses through the tree: cluster-type nodes become leaf info entries
 * carrying compatibility flags, and every other node becomes a container of converted children.
 * Directory and VC failures are turned into entity-not-found or unexpected faults rather than
 * passed through.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.adamwrapper.adam.AdamVCManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.exceptions.VCServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vcwrapper.InventoryClusterNode;
import com.solbevo.vdi.vcwrapper.InventoryClusterNode.IncompatibleReason;
import com.solbevo.vdi.vcwrapper.InventoryDatacenterNode;
import com.solbevo.vdi.vcwrapper.InventoryFolderNode;
import com.solbevo.vdi.vcwrapper.InventoryNode;
import com.solbevo.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster.HostOrClusterIncompatibleReasons;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster.HostOrClusterInfo;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster.HostOrClusterTreeContainer;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.HostOrCluster.HostOrClusterTreeNode;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.DatacenterIdX;
import com.solbevo.vdi.vlsi.server.entity.HostOrClusterIdX;
import com.solbevo.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.Arrays;

public class HostOrClusterManager {

   private static final Logger log = Logger.getLogger(HostOrClusterManager.class);

   /**
    * Caller context, used both for the privilege check and to obtain the VDIContext for directory
    * lookups.
    */
   private final ViewAPIContext apiCtx;

   public HostOrClusterManager(final ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
   }

   public HostOrClusterTreeNode getHostOrClusterTree(final DatacenterId dcId) {
      // The check is scoped to dcId and accepts either of the two view privileges; it runs before
      // any directory or VC access.
      PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, dcId,
         Arrays.asList(new AdminPrivilege[]{AdminPrivilege.GLOBAL_CONFIG_VIEW,
            AdminPrivilege.VC_CONFIG_VIEW}),
         "Insufficient permission to perform operation");

      final DatacenterIdX datacenterIdX = new DatacenterIdX(dcId);
      return getHostOrClusterTree(apiCtx.getVDIContext(), datacenterIdX);
   }

   /**
    * Static so code that holds only a VDIContext can build the tree; this overload does no
    * privilege check of its own.
    */
   public static HostOrClusterTreeNode getHostOrClusterTree(final VDIContext vdiCtx,
                                                            final DatacenterIdX datacenterIdX) {

      // The datacenter id carries its owning VC id, so no separate VC argument is needed.
      final VirtualCenterIdX vcIdX = datacenterIdX.getVirtualCenterId();

      final String vcInternalId = vcIdX.getInternalId();
      VC vc = null;
      try {
         // A directory error is reported exactly like a missing VC, so callers get
         // entity-not-found whether the record is absent or could not be read.
         vc = (VC) AdamVCManager.getInstance().getById(vdiCtx, vcInternalId);
      } catch (final ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
      }

      if (vc == null) {
         if (log.isDebugEnabled()) {
            log.debug("no such Vc: " + vcInternalId);
         }
         throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
      }

      // A fresh wrapper is created for each call, so no VC state is shared between requests.
      final IVirtualCenter virtualCenter = new VirtualCenter();

      try {
         final com.solbevo.vdi.vcwrapper.InventoryNode rootNode = virtualCenter.getHostOrClusterRoot(
            vdiCtx, vcInternalId, vc, datacenterIdX.getInternalId());

         if (null == rootNode) {
            throw FaultUtil.createUnexpectedFault("Could not get host or cluster root from VC");
         }

         return populateHostOrClusterInfo(rootNode, vcIdX, datacenterIdX);
      } catch (final ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
      } catch (final VCServerException e) {
         // VCServerException is wrapped with a message, while VCUnexpectedFault below is wrapped
         // without one.
         throw FaultUtil.createUnexpectedFault(e,
            "Unexpected exception while fetching Hosts and Clusters from the virtual center.");
      } catch (final VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }
   }

   private static HostOrClusterTreeNode populateHostOrClusterInfo(
      final InventoryNode node, final VirtualCenterIdX vcIdX, final DatacenterIdX dcIdX) {

      final HostOrClusterTreeNode retVal = new HostOrClusterTreeNode();

      // InventoryClusterNode covers both clusters and standalone hosts; isClusterNode tells them
      // apart, and both become leaves with no recursion.
      if (node instanceof InventoryClusterNode) {
         final HostOrClusterInfo info = new HostOrClusterInfo();

         retVal.container = false;
         retVal.info = info;
         final InventoryClusterNode clusterNode = (InventoryClusterNode) node;
         // The id combines the VC id with the inventory path, so the path is what makes a leaf
         // unique within one VC.
         info.id = new HostOrClusterIdX(vcIdX, node.getPath());
         info.name = node.getName();
         info.path = node.getPath();
         info.cluster = clusterNode.isClusterNode();
         info.virtualCenter = vcIdX;
         info.datacenter = dcIdX;
         // Copies the supported vGPU types into an array sized from the list; an empty list gives
         // an empty array.
         info.vGPUTypes = clusterNode.getSupportedGRIDvGPUTypes()
            .toArray(new String[clusterNode.getSupportedGRIDvGPUTypes().size()]);

         final HostOrClusterIncompatibleReasons reasons = new HostOrClusterIncompatibleReasons();
         info.incompatibleReasons = reasons;

         // Each flag is true exactly when the node's reason set contains the matching constant;
         // some names differ, for example NOT_HOMOGENEOUS_40 sets unsupportedESXVersion and
         // NO_HOST sets noHostsInCluster.
         reasons.allHostsDisconnected = clusterNode.getIncompatibleReasons().contains(
            IncompatibleReason.ALL_HOSTS_DISCONNECTED);
         reasons.incompatibleVSAN = clusterNode.getIncompatibleReasons().contains(
            IncompatibleReason.NOT_VSAN_COMPATIBLE);
         reasons.noHostsInCluster = clusterNode.getIncompatibleReasons().contains(
            IncompatibleReason.NO_HOST);
         reasons.unsupportedESXVersion = clusterNode.getIncompatibleReasons().contains(
            IncompatibleReason.NOT_HOMOGENEOUS_40);
         reasons.incompatibleStorageAccelerator = clusterNode.getIncompatibleReasons().contains(
            IncompatibleReason.NOT_STORAGE_ACCELERATOR_COMPATIBLE);
         reasons.incompatibleNativeSnapshots = clusterNode.getIncompatibleReasons().contains(
            IncompatibleReason.NOT_NATIVE_SNAPSHOT_COMPATIBLE);

         // Instant Clone does not apply to Host
         if (!info.cluster) {
            // A standalone host is always flagged as incompatible with instant clones, whatever
            // reasons the node reports.
            reasons.incompatibleInstantCloneDesktops = true;
         } else {
            reasons.incompatibleInstantCloneDesktops = clusterNode.getIncompatibleReasons().contains(
               IncompatibleReason.NOT_INSTANT_CLONE_COMPATIBLE);
         }

         reasons.setIncompatibleStandaloneHostForInstantClone(clusterNode.getIncompatibleReasons()
            .contains(IncompatibleReason.NOT_INSTANT_CLUSTER));

         reasons.setIncompatiblevGPUType(clusterNode.getIncompatibleReasons()
            .contains(IncompatibleReason.NOT_GRID_VGPU_TYPE_COMPATIBLE));

         // The ref id is the managed object reference value, so every leaf node must carry a
         // reference.
         info.setRefId(node.getMor().getValue());
      } else {
         final HostOrClusterTreeContainer treeContainer = new HostOrClusterTreeContainer();

         retVal.container = true;
         retVal.treeContainer = treeContainer;
         treeContainer.name = node.getName();
         treeContainer.path = node.getPath();

         // The type label follows the node's runtime class; for example, a folder yields "FOLDER",
         // and any non-cluster class other than folder or datacenter yields "OTHER".
         if (node instanceof InventoryFolderNode) {
            treeContainer.type = "FOLDER";
         } else if (node instanceof InventoryDatacenterNode) {
            treeContainer.type = "DATACENTER";
         } else {
            treeContainer.type = "OTHER";
         }

         final InventoryNode[] children = node.getChildNodes();
         // When getChildNodes returns null, children stays unset; a zero-length array instead
         // gives an empty children array.
         if (null != children) {
            final HostOrClusterTreeNode[] childrenTreeNodes = new HostOrClusterTreeNode[children.length];
            int index = 0;
            for (final InventoryNode child : children) {
               // The recursion goes as deep as the inventory and keeps the children in their
               // original order.
               final HostOrClusterTreeNode treeNode = populateHostOrClusterInfo(child, vcIdX, dcIdX);
               childrenTreeNodes[index++] = treeNode;
            }
            treeContainer.children = childrenTreeNodes;
         }
      }

      return retVal;
   }
}
