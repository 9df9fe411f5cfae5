/*
 * Lists the datacenters a virtual center reports and returns them as API info objects. The
 * instance method list checks that the caller holds the VC configuration view privilege, then
 * hands the wrapped id to the static listing path. That path asks a fresh VirtualCenter for the
 * datacenter inventory nodes, turns lookup exceptions into API faults, and converts each node with
 * buildDatacenterInfo. The only state kept is the caller's ViewAPIContext, which supplies both the
 * permission check and the VDIContext passed down.
 */
package com.solbevo.vdi.vlsi.server.utils.virtualcenter;

import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.exceptions.VCServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.vcwrapper.InventoryNode;
import com.solbevo.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.utils.virtualcenter.Datacenter;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.DatacenterIdX;
import com.solbevo.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.solbevo.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DatacenterManager {
    
    /**
     * Session context of the caller; used for the privilege check and for the VDIContext handed to
     * the static helpers.
     */
    private final ViewAPIContext apiCtx;
    
    public DatacenterManager(final ViewAPIContext apiCtx) {
        this.apiCtx = apiCtx;
    }

    public Datacenter.DatacenterInfo[] list(final VirtualCenterId vcId) {

        //Enforce permissions
        PermissionUtil.enforceAtLeastOnePrivilege(apiCtx, Arrays.asList(AdminPrivilege.VC_CONFIG_VIEW),
                "Insufficient permission to perform operation");

        // The permission check above runs first, so a caller without the privilege is rejected
        // before any virtual center lookup happens.
        final VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcId);
        final List<Datacenter.DatacenterInfo> dcList = listDatacentersByVc(apiCtx.getVDIContext(), vcIdX);
        // If the virtual center reports no datacenters, this yields an empty array rather than
        // null.
        return dcList.toArray(new Datacenter.DatacenterInfo[dcList.size()]);
    }
    
    /**
     * List all datacenters.
     * @param vcIdX VirtualCenterIdX
     * @return List of DatacenterInfo
     */
    public static List<Datacenter.DatacenterInfo> listDatacentersByVc(VDIContext ctx, final VirtualCenterIdX vcIdX) {
        // Passing null means the fetched inventory nodes are not copied out to the caller.
        return listDatacenterByVc(ctx, vcIdX, null);
    }

    /**
     * List all datacenters under the given virtual center.
     * 
     * @param vcIdX
     *            VirtualCenterIdX
     * @param nodeList
     *            optional pull all inventory node so that caller can use the returned list for more complicated
     *            operation (datastore lookup for example)
     * @return List of DatacenterInfo
     */
    private static List<Datacenter.DatacenterInfo> listDatacenterByVc(VDIContext ctx,
            final VirtualCenterIdX vcIdX, final List<InventoryNode> nodeList) {

        // A new VirtualCenter is made on each call, so nothing is cached between listings.
        final IVirtualCenter virtualCenter = new VirtualCenter();
        final List<InventoryNode> nodes;
        try {
            nodes = virtualCenter.getDatacentersFromVC(ctx, vcIdX.getInternalId());
            // The raw nodes are added to the caller's list only when one was supplied.
            if (nodeList != null) {
                nodeList.addAll(nodes);
            }
        } catch (final ADAMServerException e) {
            // An ADAM lookup failure is reported as the virtual center id not being found, not as
            // a datacenter error.
            throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
        } catch (final VCServerException e) {
            throw FaultUtil.createUnexpectedFault(e, "Unexpected exception while fetching datacenters from the virtual center.");
        } catch (final VCUnexpectedFault e) {
            throw FaultUtil.createUnexpectedFault(e);
        }

        // Collections.emptyList is immutable, so callers must not add to the result in this case.
        if (nodes == null || nodes.isEmpty()) {
            return Collections.emptyList();
        }
        
        final List<Datacenter.DatacenterInfo> dcList = new ArrayList<>();
        for(final InventoryNode node: nodes) {
            dcList.add(buildDatacenterInfo(vcIdX, node));
        }
     
        return dcList;
    }
    
    private static Datacenter.DatacenterInfo buildDatacenterInfo(final VirtualCenterIdX vcIdX, final InventoryNode node) {
        final Datacenter.DatacenterInfo info = new Datacenter.DatacenterInfo();
        
        //Set the base attributes
        info.base = new Datacenter.DatacenterBase();
        // The id pairs the virtual center id with the node's inventory path, so the path is what
        // tells datacenters apart within one virtual center.
        info.setId(new DatacenterIdX(vcIdX, node.getPath()));
        info.base.name = node.getName();
        info.base.path = node.getPath();
        // The ref id is the value of the node's managed object reference.
        info.setRefId(node.getMor().getValue());
        
        return info;
    }
}
