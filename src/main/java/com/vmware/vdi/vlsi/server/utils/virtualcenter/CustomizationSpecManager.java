/*
 * Lists the guest customization specifications defined on a vCenter. The instance list checks view
 * privileges, then calls the static list, which looks up the vCenter directory record, fetches the
 * specs through a new vCenter wrapper and converts each one into a CustomizationSpecInfo. Each
 * entry carries incompatibility flags and a refId built from the vCenter's object GUID and the
 * spec name. When the vCenter has no specs the result is null, not an empty array.
 */
package com.vmware.vdi.vlsi.server.utils.virtualcenter;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vcwrapper.InventoryCustomizationSpec;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.CustomizationSpec.CustomizationSpecData;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.CustomizationSpec.CustomizationSpecIncompatibleReasons;
import com.vmware.vdi.vlsi.binding.vdi.utils.virtualcenter.CustomizationSpec.CustomizationSpecInfo;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.CustomizationSpecIdX;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.vcwrapper.IVirtualCenter;
import com.vmware.vdi.vlsi.server.vcwrapper.VirtualCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CustomizationSpecManager {
    private static final Logger log = Logger.getLogger(CustomizationSpecManager.class);

    private final ViewAPIContext apiCtx;
    /**
     * Directory context taken from the API context once, at construction, and reused by list.
     */
    private final VDIContext ctx;

    public CustomizationSpecManager(ViewAPIContext apiCtx) {
        this.apiCtx = apiCtx;
        this.ctx = apiCtx.getVDIContext();
    }

    public CustomizationSpecInfo [] list(VirtualCenterId vcId) {
        // Either view privilege suffices. The check runs before the static list touches the
        // directory.
        PermissionUtil.enforceAtLeastOnePrivilege(
                apiCtx,
                Arrays.asList(AdminPrivilege.GLOBAL_CONFIG_VIEW, AdminPrivilege.VC_CONFIG_VIEW),
                "Insufficient permission to perform operation");
        return list(ctx, vcId);
    }

    public static CustomizationSpecInfo [] list(VDIContext ctx, VirtualCenterId vcId) {
        VirtualCenterIdX serverEntityId = new VirtualCenterIdX(vcId);
        String vcInternalId = serverEntityId.getInternalId();
        VC vc = null;
        try {
            // A directory failure while reading the vCenter record is reported as
            // entity-not-found.
            vc = AdamVCManager.getInstance().getById(ctx, vcInternalId);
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
        List<InventoryCustomizationSpec> nodes = null;
        try {
            // The VC record and its internal id are both passed to the wrapper that fetches the
            // specs from vCenter.
            nodes = virtualCenter.getCustomizationSpecList(ctx, vcInternalId, vc);
        } catch (ADAMServerException e) {
            // Directory errors raised while fetching specs also count as a missing vCenter, while
            // vCenter errors become unexpected faults.
            throw FaultUtil.createEntityNotFound(vcId, "Requested entity does not exist");
        } catch (VCServerException e) {
            throw FaultUtil.createUnexpectedFault(e, "Unexpected exception while fetching customization specs from the virtual center.");
        } catch (VCUnexpectedFault e) {
            throw FaultUtil.createUnexpectedFault(e);
        }

        // A null or empty spec list gives a null result. For example, a vCenter with zero specs
        // returns null, so callers must check for null rather than a zero-length array.
        if (nodes != null && !nodes.isEmpty()) {
            List<CustomizationSpecInfo> customizationSpecInfoList = buildCustomizationSpecInfo(nodes, serverEntityId, vc);
            return customizationSpecInfoList.toArray(new CustomizationSpecInfo[customizationSpecInfoList.size()]);
        }
        return null;
    }

    /**
     * Builds one info per spec in input order. The vc argument is used only for its object GUID in
     * the refId.
     */
    private static List<CustomizationSpecInfo> buildCustomizationSpecInfo(List<InventoryCustomizationSpec> nodes, VirtualCenterIdX virtualCenterId, VC vc){
        List<CustomizationSpecInfo> customizationSpecInfoList = new ArrayList<>();
        for (InventoryCustomizationSpec node : nodes) {
            CustomizationSpecInfo info = new CustomizationSpecInfo();
            // The spec id pairs the vCenter id with the spec name, so specs are identified by name
            // within a vCenter.
            info.setId(new CustomizationSpecIdX(virtualCenterId, node.getName()));
            CustomizationSpecData data = new CustomizationSpecData();
            data.setName(node.getName());
            data.setGuestOS(node.getGuestOS());
            String description = node.getDescription();
            // An empty description is stored as null, so "" and null both come out as null.
            data.setDescription((String) StringUtils.defaultIfEmpty(description, null));
            info.setCustomizationSpecData(data);
            CustomizationSpecIncompatibleReasons reasons = new CustomizationSpecIncompatibleReasons();
            // Each flag is a separate membership test on the spec's incompatibility reasons, so a
            // spec can carry several flags at once.
            reasons.dhcpNotConfigured = node.getIncompatibleReasons().
                    contains(InventoryCustomizationSpec.IncompatibleReason.NOT_DHCP);
            reasons.notWindows = node.getIncompatibleReasons().
                    contains(InventoryCustomizationSpec.IncompatibleReason.NOT_WINDOWS);
            reasons.unSupportedOS = node.getIncompatibleReasons().
                    contains(InventoryCustomizationSpec.IncompatibleReason.UNSUPPORTED_OS);
            data.setIncompatibleReasons(reasons);
            // The refId is derived from the vCenter's object GUID together with the spec name.
            info.setRefId(Util.generateUUIDString(vc.getObjectGUID(), node.getName()));
            customizationSpecInfoList.add(info);
        }
        return customizationSpecInfoList;
    }
}
