/*
 * Serves listing and lookup of parent (base image) VMs on a vCenter. The public instance methods
 * check view privileges, then call the static list, which looks up the vCenter record in the
 * directory, asks a new vCenter wrapper for candidate parent VMs and turns each inventory node
 * into a BaseImageVmInfo. With filtering on, nodes whose incompatibility reasons overlap a fixed
 * set are dropped. Without it, every node is returned with per-reason flags. Looking up one VM
 * fetches the full vCenter list again and matches on a recomputed id. Directory and vCenter
 * exceptions become entity-not-found or unexpected faults.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcwrapper.InventoryVMNode;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageVm.BaseImageVmIncompatibleReasons;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.BaseImageVm.BaseImageVmInfo;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.BaseImageVmIdX;
import com.vmware.vdi.vlsi.server.entity.DatacenterIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.resources.MachineUtil;
import com.vmware.vdi.vlsi.server.resources.RDSServerManagerUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;

public class BaseImageVmManager {
    private static final Logger log = Logger.getLogger(BaseImageVmManager.class);

    /**
     * Caller's API context, used for the privilege checks and as the source of the directory
     * context that the queries run against.
     */
    private final ViewAPIContext apiCtx;

    public BaseImageVmManager(ViewAPIContext apiCtx) {
        this.apiCtx = apiCtx;
    }


    /**
     * Return information about all parent VMs managed by a vCenter.
     * @param vcId identifies the vCenter
     * @param filterIncompatibleVms if true, exclude VMs which can't be used as parent VMs
     * @throws EntityNotFound if any Fault occurs
     * @throws UnexpectedFault if any Fault occurs
     *
     * This operation doesn't cache results - the vSphere API call is made each time.
     */
    public BaseImageVmInfo[] list(VirtualCenterId vcId, Boolean filterIncompatibleVms) {
        // Either privilege is enough, and the check runs before any directory or vCenter access.
        PermissionUtil.enforceAtLeastOnePrivilege(
                apiCtx,
                Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
                "Insufficient permission to perform operation");

        VirtualCenterIdX vcIdX = new VirtualCenterIdX(vcId);

        // A null datacenter makes the static list pass a null datacenter internal id to
        // getParentVMList, so the query is not limited to one datacenter.
        List<BaseImageVmInfo> retVal = list(apiCtx.getVDIContext(), vcIdX, null, filterIncompatibleVms);
        // An empty result becomes a zero-length array, not null, which differs from
        // CustomizationSpecManager.list.
        return retVal.toArray(new BaseImageVmInfo[retVal.size()]);
    }


    /**
     * Return information about all parent VMs in a datacenter
     * @param dcId identifies the datacenter
     * @param filterIncompatibleVms if true, exclude VMs which can't be used as parent VMs
     * @throws EntityNotFound
     * @throws UnexpectedFault
     *
     * This operation uses the VC wrapper to fetch the VM info directly from the vCenter.
     */
    public BaseImageVmInfo[] listByDatacenter(DatacenterId dcId, Boolean filterIncompatibleVms) {
        PermissionUtil.enforceAtLeastOnePrivilege(
                apiCtx,
                Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
                "Insufficient permission to perform operation");

        // Lists the VMs of the datacenter's vCenter, filtered by datacenter.
        DatacenterIdX datacenterIdX = new DatacenterIdX(dcId);

        // The vCenter is taken from the datacenter id itself, so the caller supplies only the
        // datacenter, and the datacenter is then passed as the filter.
        List<BaseImageVmInfo> retVal =
                list(apiCtx.getVDIContext(), datacenterIdX.getVirtualCenterId(), datacenterIdX, filterIncompatibleVms);
        return retVal.toArray(new BaseImageVmInfo[retVal.size()]);
    }


    /**
     * Base image VM query method (can filter by virtual center and/or datacenter).
     *
     * @return Base image VM list
     */
    public static List<BaseImageVmInfo> list(VDIContext vdiCtx, VirtualCenterIdX vcIdX,
            DatacenterIdX datacenterIdX, Boolean filterIncompatibleVms) {

        // The same internal id is used both for the directory lookup and for the wrapper call
        // below.
        String vcInternalId = vcIdX.getInternalId();
        try {
            com.vmware.vdi.adamwrapper.objects.VC vc =
                    AdamVCManager.getInstance().getById(vdiCtx, vcInternalId);
            // A missing directory record is reported as entity-not-found against the vCenter id,
            // and the id is logged only at debug level.
            if (vc == null) {
                if (log.isDebugEnabled()) {
                    log.debug("no such Vc: " + vcInternalId);
                }
                throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
            }
            // A new wrapper is built on each call, which is why results are never cached.
            IVirtualCenter virtualCenter = new VirtualCenter();
            List<InventoryVMNode> inventoryVMNodes;
            // The datacenter internal id is null when no datacenter was given. The
            // server-in-single-user-mode setting is read fresh on each call and passed through.
            inventoryVMNodes = virtualCenter.getParentVMList(
                    vdiCtx, datacenterIdX == null ? null : datacenterIdX.getInternalId(), vcInternalId, vc, RDSServerManagerUtil.getEnableServerInSingleUserMode(), true);
            // BooleanUtils.isTrue turns a null filter flag into false, so leaving the flag out
            // returns incompatible VMs too.
            List<BaseImageVmInfo> vmInfoList = extractVMInfo(vcIdX, inventoryVMNodes, BooleanUtils.isTrue(filterIncompatibleVms));
            return vmInfoList;
        } catch (com.vmware.vdi.adamwrapper.exceptions.ADAMServerException e) {
            // Directory failures are reported as a missing vCenter, not as unexpected faults.
            throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
        } catch (VCServerException e) {
            // vCenter server errors become unexpected faults carrying a VM-listing message.
            throw FaultUtil.createUnexpectedFault(e, "Unexpected exception while fetching VMs from the virtual center.");
        } catch (VCUnexpectedFault e) {
            throw FaultUtil.createUnexpectedFault(e);
        }
    }


    /**
     * Get information about the base image VM with the given id.
     *
     * @param id Base image VM ID
     * @return Base image VM
     */
    public BaseImageVmInfo get(BaseImageVmId id) {
        // Only VC_CONFIG_VIEW is accepted here, which is narrower than the list methods, where
        // GLOBAL_CONFIG_VIEW also suffices.
        PermissionUtil.enforcePrivilege(
                apiCtx,
                AdminPrivilege.VC_CONFIG_VIEW,
                "Insufficient permission to perform operation");

        BaseImageVmIdX baseImageVmIdX = new BaseImageVmIdX(id);
        // The owning vCenter is recovered from the composite base image VM id.
        VirtualCenterIdX vcIdX = new VirtualCenterIdX(baseImageVmIdX.getVirtualCenterId());
        String vcInternalId = vcIdX.getInternalId();
        try {
            com.vmware.vdi.adamwrapper.objects.VC vc =
                    AdamVCManager.getInstance().getById(apiCtx.getVDIContext(), vcInternalId);
            if (vc == null) {
                if (log.isDebugEnabled()) {
                    log.debug("no such Vc: " + vcInternalId);
                }
                throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
            }
            IVirtualCenter virtualCenter = new VirtualCenter();
            List<InventoryVMNode> inventoryVMNodes;
            // The whole vCenter is listed, with no datacenter scope, because the target VM is
            // found by scanning that list.
            inventoryVMNodes = virtualCenter.getParentVMList(
                    apiCtx.getVDIContext(), null, vcInternalId, vc, RDSServerManagerUtil.getEnableServerInSingleUserMode(), true);
            // Each node's id is rebuilt from the vCenter id, node path and node id and compared
            // with the requested id string. The first match wins, and the scan is linear in the
            // number of VMs.
            InventoryVMNode inventoryVMNode = inventoryVMNodes.stream().
                    filter(node -> new BaseImageVmIdX(vcIdX, node.getPath(), node.getId()).getId().equals(id.getId())).
                    findFirst().orElse(null);
            if (inventoryVMNode == null) {
                // Unlike the vCenter-missing case, this fault names the requested base image VM
                // id.
                throw FaultUtil.createEntityNotFound(baseImageVmIdX, "Requested entity does not exist");
            }
            // Filtering is off, so an incompatible VM is still returned, with its reason flags
            // set.
            BaseImageVmInfo baseImageVmInfo = getVMInfo(vcIdX, inventoryVMNode, false);
            return baseImageVmInfo;

        } catch (com.vmware.vdi.adamwrapper.exceptions.ADAMServerException e) {
            // A directory failure here is also reported as a missing vCenter.
            throw FaultUtil.createEntityNotFound(vcIdX, "Requested entity does not exist");
        } catch (VCServerException e) {
            throw FaultUtil.createUnexpectedFault(e, "Unexpected exception while fetching VM from the virtual center.");
        } catch (VCUnexpectedFault e) {
            throw FaultUtil.createUnexpectedFault(e);
        }
    }


    /*
     * If a VM is incompatible for any of the following reasons, then it cannot be used as a
     * parent VM; such VMs are dropped when filterIncompatibleVms is set.
     */
    private static final EnumSet<InventoryVMNode.IncompatibleReason> incompatibleForParentVms =
            EnumSet.of(InventoryVMNode.IncompatibleReason.NO_SNAPSHOTS,
                            InventoryVMNode.IncompatibleReason.IN_USE,
                            InventoryVMNode.IncompatibleReason.SVI_LINKED_CLONE,
                            InventoryVMNode.IncompatibleReason.SVI_REPLICA,
                            InventoryVMNode.IncompatibleReason.INSTANT_INTERNAL,
                            InventoryVMNode.IncompatibleReason.INSTANT_CLONE);


    /**
     * Keeps the order of the inventory list and leaves out nodes for which getVMInfo returns null.
     * With filtering off, the output has one entry per node.
     */
    private static List<BaseImageVmInfo> extractVMInfo(VirtualCenterIdX vcIdX, List<InventoryVMNode> inventoryVMNodes,
                                                       Boolean filterIncompatibleVms) {
        List<BaseImageVmInfo> vmList = new ArrayList<>();
        for (InventoryVMNode node : inventoryVMNodes) {
            BaseImageVmInfo item = getVMInfo(vcIdX, node, BooleanUtils.isTrue(filterIncompatibleVms));
            if (item != null) {
                vmList.add(item);
            }
        }
        return vmList;
    }


    /**
     * Returns null only when filtering is on and the node has a reason in
     * incompatibleForParentVms. For example, a node whose only reason is
     * UNSUPPORTED_DESKTOP_GUEST_OS is kept even when filtering, with unsupportedOS set to true,
     * while a node with NO_SNAPSHOTS is dropped.
     */
    private static BaseImageVmInfo getVMInfo (VirtualCenterIdX vcIdX, InventoryVMNode inventoryVMNode,
                                             boolean filterIncompatibleVms) {
        List<InventoryVMNode.IncompatibleReason> reasonList = inventoryVMNode.getIncompatibleReasons();
        if (filterIncompatibleVms) {
            // disjoint is false when the two collections share at least one reason, and one shared
            // reason is enough to reject the node.
            if (!Collections.disjoint(reasonList, incompatibleForParentVms)) {
                return null;
            }
        }
        BaseImageVmInfo item = new BaseImageVmInfo();
        item.setName(inventoryVMNode.getName());
        item.setPath(inventoryVMNode.getPath());
        // The id combines the vCenter, the VM path and the node id, which is the same combination
        // get() rebuilds for matching.
        item.setId(new BaseImageVmIdX(vcIdX, inventoryVMNode.getPath(), inventoryVMNode.getId()));
        item.setVirtualCenter(vcIdX);

        // The datacenter is derived from the VM's inventory path. When no datacenter path is
        // found, the datacenter field is set to null.
        String datacenterPath = VirtualCenterUtil.getDatacenterPathBySubpath(vcIdX.getInternalId(), inventoryVMNode.getPath());
        item.setDatacenter(datacenterPath == null ? null : new DatacenterIdX(vcIdX, datacenterPath));
        // The raw guest id is mapped to an OS string by MachineUtil, while the display name is
        // copied as reported.
        item.setOperatingSystem(MachineUtil.getVMOSString(inventoryVMNode.getGuestId()));
        item.setOperatingSystemDisplayName(inventoryVMNode.getGuestFullName());
        item.setNetworkType(inventoryVMNode.getVmNetworkType(inventoryVMNode));
        item.setNumNics(inventoryVMNode.getNumberOfVmNetworks());

        // The reasons object is attached to the item first and its flags are filled in below.
        BaseImageVmIncompatibleReasons reasons = new BaseImageVmIncompatibleReasons();
        item.setIncompatibleReasons(reasons);

        reasons.noSnapshots = reasonList.contains(InventoryVMNode.IncompatibleReason.NO_SNAPSHOTS);
        reasons.inUseByDesktop = reasonList.contains(InventoryVMNode.IncompatibleReason.IN_USE);
        reasons.unsupportedOS = reasonList.contains(InventoryVMNode.IncompatibleReason.UNSUPPORTED_DESKTOP_GUEST_OS);
        reasons.inUseByLinkedCloneDesktop = reasonList.contains(InventoryVMNode.IncompatibleReason.SVI_LINKED_CLONE);
        // viewComposerReplica is true for either SVI_REPLICA or INSTANT_INTERNAL.
        reasons.viewComposerReplica = reasonList.contains(InventoryVMNode.IncompatibleReason.SVI_REPLICA)
            || reasonList.contains(InventoryVMNode.IncompatibleReason.INSTANT_INTERNAL);

        reasons.unsupportedOSForLinkedCloneFarm = reasonList.contains(InventoryVMNode.IncompatibleReason.UNSUPPORTED_FARM_GUEST_OS);

        reasons.instantInternal = reasonList.contains(InventoryVMNode.IncompatibleReason.INSTANT_INTERNAL);
        // Example: a node with both INSTANT_INTERNAL and INSTANT_CLONE ends up with
        // viewComposerReplica and instantInternal true and inUseByInstantCloneDesktop false.
        if (reasons.instantInternal) {
            // don't provide the illegal combination of both viewComposerReplica and inUseByInstantCloneDesktop
            reasons.inUseByInstantCloneDesktop = false;
        } else {
            reasons.inUseByInstantCloneDesktop = reasonList.contains(InventoryVMNode.IncompatibleReason.INSTANT_CLONE);
        }
        // refId is the value of the VM's managed object reference.
        item.setRefId(inventoryVMNode.getMor().getValue());
        return item;
    }
}
