/*
 * Builds the resource pool tree beneath a host or cluster as nested ResourcePoolInfo objects. The
 * instance method enforces view privileges, then the static method resolves the VC record from the
 * id and asks VC for the inventory tree. It converts the tree recursively with
 * populateResourcePoolInfo and returns the root's first child, relabelled with the root's type,
 * name and cluster flag. The only state is the API context given to the constructor.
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
import com.vmware.vdi.vcwrapper.InventoryNode;
import com.vmware.vdi.vcwrapper.InventoryResourcePoolNode;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.ResourcePool;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.HostOrClusterIdX;
import com.vmware.vdi.vlsi.server.entity.ResourcePoolIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.Arrays;

public class ResourcePoolManager {
   private static final Logger log = Logger.getLogger(ResourcePoolManager.class);
   private final ViewAPIContext apiCtx;

   public ResourcePoolManager(final ViewAPIContext apiCtx) {
      this.apiCtx = apiCtx;
   }

   /**
    * Passes if the caller holds either global or VC configuration view rights on the host or
    * cluster, before any lookup is made.
    */
   public ResourcePool.ResourcePoolInfo getResourcePoolTree(final HostOrClusterId clusterId) {
      PermissionUtil.enforceAtLeastOnePrivilege(this.apiCtx, clusterId, Arrays.asList(
            AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
            "Insufficient permission to perform operation");
      final VDIContext ctx = this.apiCtx.getVDIContext();
      return getResourcePoolTree(ctx, clusterId);
   }

   public static ResourcePool.ResourcePoolInfo getResourcePoolTree(final VDIContext vdiCtx,
         final HostOrClusterId clusterId) {
      final HostOrClusterIdX clusterIdX = new HostOrClusterIdX(clusterId);

      final VirtualCenterIdX serverEntityId = clusterIdX.getVirtualCenterId();
      final String vcInternalId = serverEntityId.getInternalId();

      // A directory error and a null result both produce the same entity-not-found fault against
      // the VC id.
      VC vc = null;
      try {
         vc = (VC) AdamVCManager.getInstance().getById(vdiCtx, vcInternalId);
      } catch (final ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(serverEntityId, "Requested entity does not exist");
      }

      if (vc == null) {
         if (log.isDebugEnabled()) {
            log.debug("no such Vc: " + vcInternalId);
         }
         throw FaultUtil.createEntityNotFound(serverEntityId, "Requested entity does not exist");
      }

      final IVirtualCenter virtualCenter = new VirtualCenter();

      try {
         final InventoryNode rootNode =
               virtualCenter.getResourcePoolTree(vdiCtx, vcInternalId, vc, clusterIdX.getHostOrClusterPath(),
                     "VIEW_COMPOSER", false);

         // A null root is treated as an unexpected fault rather than as an empty tree.
         if (rootNode == null) {
            throw FaultUtil.createUnexpectedFault("Could not get resource pool information from vc");
         } else {
            // The whole tree is converted first, so the returned child already carries its own
            // converted descendants.
            final ResourcePool.ResourcePoolInfo info = populateResourcePoolInfo(rootNode, serverEntityId);

            // Return the first child in place of the root, carrying over the root's type, name and cluster flag.
            final ResourcePool.ResourcePoolInfo childInfo = info.getChildren()[0];
            // Only type, name and isCluster are copied; the child keeps its own path, id, refId
            // and children. For example, a cluster root with one resource pool child yields that
            // pool's path but type HOST_OR_CLUSTER.
            childInfo.getResourcePoolData().setType(info.getResourcePoolData().getType());
            childInfo.getResourcePoolData().setName(info.getResourcePoolData().getName());
            childInfo.getResourcePoolData().isCluster = info.getResourcePoolData().isCluster;
            return childInfo;
         }
      } catch (final ADAMServerException e) {
         throw FaultUtil.createEntityNotFound(serverEntityId, "Requested entity does not exist");
      } catch (final VCServerException e) {
         throw FaultUtil.createUnexpectedFault(e,
               "Unexpected exception while fetching ResourcePool tree from the virtual center.");
      } catch (final VCUnexpectedFault e) {
         throw FaultUtil.createUnexpectedFault(e);
      }
   }

   /**
    * Converts one node and recurses depth first over its children, keeping their order; each
    * info's id combines the VC id with the node path.
    */
   private static ResourcePool.ResourcePoolInfo populateResourcePoolInfo(final InventoryNode node,
         final VirtualCenterIdX vcId) {
      final ResourcePool.ResourcePoolInfo info = new ResourcePool.ResourcePoolInfo();
      info.setId(new ResourcePoolIdX(vcId, node.getPath()));
      final ResourcePool.ResourcePoolData data = new ResourcePool.ResourcePoolData();
      data.setName(node.getName());
      data.setPath(node.getPath());
      // Resource pool nodes become RESOURCE_POOL, cluster nodes become HOST_OR_CLUSTER with
      // isCluster taken from the node, and any other class is logged and marked OTHER without
      // failing.
      if (node instanceof InventoryResourcePoolNode) {
         data.setType("RESOURCE_POOL");
      } else if (node instanceof InventoryClusterNode) {
         data.setType("HOST_OR_CLUSTER");
         data.isCluster = ((InventoryClusterNode) node).isClusterNode();
      } else {
         log.error("Unexpected resource pool node: " + node.getPath() + " of type: "
               + node.getClass());
         data.setType("OTHER");
      }
      info.setResourcePoolData(data);
      final InventoryNode[] children = node.getChildNodes();
      // When getChildNodes returns null, the children field is left unset rather than given an
      // empty array.
      if (children != null) {
         final ResourcePool.ResourcePoolInfo[] childrenInfo = new ResourcePool.ResourcePoolInfo[children.length];
         int index = 0;
         for (final InventoryNode child : children) {
            final ResourcePool.ResourcePoolInfo childInfo = populateResourcePoolInfo(child, vcId);
            childrenInfo[index++] = childInfo;
         }
         info.setChildren(childrenInfo);
      }
      info.setRefId(node.getMor().getValue());
      return info;
   }
}
