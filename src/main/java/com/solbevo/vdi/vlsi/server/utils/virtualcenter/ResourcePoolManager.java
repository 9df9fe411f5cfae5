/*
 * Builds the resource pool tree under a VC host or cluster for the remote ResourcePool service.
 * The VC record is loaded from the ADAM store and the VirtualCenter wrapper supplies a tree of
 * inventory nodes. That tree is converted recursively into ResourcePoolInfo objects keyed by VC id
 * and path. The caller gets the first child of the converted root, relabelled with the root's name
 * and type. Lookup problems become entity-not-found faults and VC problems become unexpected
 * faults.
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
import com.solbevo.vdi.vcwrapper.InventoryNode;
import com.solbevo.vdi.vcwrapper.InventoryResourcePoolNode;
import com.solbevo.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.solbevo.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.ResourcePool.ResourcePoolData;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.ResourcePool.ResourcePoolInfo;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.HostOrClusterIdX;
import com.solbevo.vdi.vlsi.server.entity.ResourcePoolIdX;
import com.solbevo.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.Arrays;

public class ResourcePoolManager {
    private static final Logger log = Logger.getLogger(ResourcePoolManager.class);

    private final ViewAPIContext apiCtx;
    public ResourcePoolManager(ViewAPIContext apiCtx) {
        this.apiCtx = apiCtx;
    }
    
    /**
     * Either of the two view privileges on the target host or cluster is enough before the tree is
     * built.
     */
    public ResourcePoolInfo getResourcePoolTree(HostOrClusterId clusterId) {
        PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, clusterId,
                Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
                "Insufficient permission to perform operation");

        return getResourcePoolTree(apiCtx.getVDIContext(), clusterId);
    }


    /**
     * Static and without permission checks, so callers must check privileges themselves.
     */
    public static ResourcePoolInfo getResourcePoolTree(VDIContext vdiCtx, HostOrClusterId clusterId) {
        HostOrClusterIdX clusterIdX = new HostOrClusterIdX(clusterId);
        VirtualCenterIdX serverEntityId = clusterIdX.getVirtualCenterId();
        String vcInternalId = serverEntityId.getInternalId();
        VC vc = null;
        
        try {
            // An ADAM error and a missing record both produce the same entity-not-found fault on
            // the VC id; only the missing case is logged.
            vc = (VC) AdamVCManager.getInstance().getById(vdiCtx, vcInternalId);
        } catch (ADAMServerException e) {
            throw FaultUtil.createEntityNotFound(serverEntityId, "Requested entity does not exist");
        }

        if (vc == null) {
            if (log.isDebugEnabled()) {
                log.debug("no such Vc: " + vcInternalId);
            }
            throw FaultUtil.createEntityNotFound(serverEntityId, "Requested entity does not exist");
        }

        IVirtualCenter virtualCenter = new VirtualCenter();
        try {
            InventoryNode rootNode = virtualCenter.getResourcePoolTree(vdiCtx, 
                    vcInternalId, 
                    vc, 
                    clusterIdX.getHostOrClusterPath(), 
                    "VIEW_COMPOSER", 
                    false);

            // A null tree is treated as a VC failure, not as a missing entity.
            if (rootNode == null) {
                throw FaultUtil.createUnexpectedFault("Could not get resource pool information from vc");
            }
            // Rootnode is root/clustername
            ResourcePoolInfo info = populateResourcePoolInfo(rootNode, serverEntityId);
            // The caller gets the root's first child, not the root itself. It takes the root's
            // type, name and isCluster flag but keeps its own path, id, refId and subtree. For
            // example, a cluster root with one pool child comes back as that child, now named and
            // typed like the cluster.
            ResourcePoolInfo childInfo = info.getChildren()[0];
            childInfo.getResourcePoolData().setType(info.getResourcePoolData().getType());
            childInfo.getResourcePoolData().setName(info.getResourcePoolData().getName());
            childInfo.getResourcePoolData().isCluster = info.getResourcePoolData().isCluster;
            return childInfo;
        } catch (ADAMServerException e) {
            throw FaultUtil.createEntityNotFound(serverEntityId, "Requested entity does not exist");
        } catch (VCServerException e) {
            throw FaultUtil.createUnexpectedFault(e, "Unexpected exception while fetching ResourcePool tree from the virtual center.");
        } catch (VCUnexpectedFault e) {
            throw FaultUtil.createUnexpectedFault(e);
        }
    }

    /**
     * Depth-first conversion. Each node gets an id built from the VC id and its path. The child
     * array keeps the node's order and length, and a node whose children are null gets no children
     * array set.
     */
    private static ResourcePoolInfo populateResourcePoolInfo(InventoryNode node,
            VirtualCenterIdX vcId) {
        
        ResourcePoolInfo info = new ResourcePoolInfo();
        info.setId(new ResourcePoolIdX(vcId, node.getPath()));
        
        ResourcePoolData data = new ResourcePoolData();
        data.setName(node.getName());
        data.setPath(node.getPath());
        // Resource pool nodes are tested before cluster nodes. Only cluster nodes set isCluster.
        // Any other node type is logged as an error but still kept, typed OTHER.
        if (node instanceof InventoryResourcePoolNode) {
            data.setType("RESOURCE_POOL");
        } else if (node instanceof InventoryClusterNode) {
            data.setType("HOST_OR_CLUSTER");
            data.isCluster = ((InventoryClusterNode) node).isClusterNode();
        } else {
            log.error("Unexpected resource pool node: " + node.getPath() + " of type: " + node.getClass());
            data.setType("OTHER");
        }
        info.setResourcePoolData(data);

        InventoryNode [] children = node.getChildNodes();
        if (children != null) {
            ResourcePoolInfo [] childrenInfo = new ResourcePoolInfo [children.length];
            int index = 0;
            for (InventoryNode child : children) {
                ResourcePoolInfo childInfo = populateResourcePoolInfo(child, vcId);
                childrenInfo[index++] = childInfo;
            }
            info.setChildren(childrenInfo);
        }
        info.setRefId(node.getMor().getValue());
        
        return info;
    }
}
