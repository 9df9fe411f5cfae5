/*
 * Manages the AD users and groups allowed gateway access, kept as one set of SIDs on the
 * gateway-access object stored under "ExternalGatewayAccessUsers". Each public method enforces a
 * global-config privilege, then reads that object and its member set. Create and delete check a
 * SID against AD through ADUtil and store the changed set with set and write. Get and list turn
 * each SID into name, domain and contact details, preferring the local FSP record and falling back
 * to AD.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.util.ChangeTrackingSet;
import com.vmware.vdi.dal.util.HashChangeTrackingSet;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.fault.EntityNotFound;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.binding.vdi.users.GatewayAccessUserOrGroup;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.vdi.users.ADUserOrGroupUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GatewayAccessUserOrGroupManager {
    private static final Logger LOG = Logger.getLogger(GatewayAccessUserOrGroupManager.class);
    private final ViewAPIContext context;
    private final DALObjectStore gatewayAccessDataStore;
    private final ADUtil adUtil;
    private static final ADUserOrGroupUtil.ADUserOrGroupSummaryViewUtil AD_USER_SUMMARY_VIEW_UTIL = new ADUserOrGroupUtil.ADUserOrGroupSummaryViewUtil();
    /**
     * Holds FSP records keyed by SID; get reads these before querying AD.
     */
    private DALObjectStore localFSPStore = null;

    public GatewayAccessUserOrGroupManager(ViewAPIContext context) {
        this.context = context;
        this.gatewayAccessDataStore = GatewayAccessUserOrGroupEntityDefinition.GATEWAY_ACCESS_ENTITY_DEFN.getObjectStore(context.getDALContext());
        this.localFSPStore = UserOrGroupEntityDefinition.LOCAL_FSP_ENTITY_DEF.getObjectStore(context.getDALContext());
        this.adUtil = new ADUtil(context);
    }

    /**
     * Adds data.sid to the member set and returns an id built from the same SID. A SID that AD
     * cannot resolve raises InvalidArgument, a SID already present raises EntityAlreadyExists, and
     * in both cases nothing is written.
     */
    public UserOrGroupId create(GatewayAccessUserOrGroup.GatewayAccessUserOrGroupData data) {
        PermissionUtil.enforcePrivilege(this.context, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
                "Insufficient privilege to create Gateway Access user or group");
        String userOrGroupSid = data.sid;
        UserOrGroupIdX idx = new UserOrGroupIdX(userOrGroupSid);
        DALObjectStore.DALPartialObject po = this.gatewayAccessDataStore.get("ExternalGatewayAccessUsers");
        ChangeTrackingSet<String> members = (ChangeTrackingSet) po.get(GatewayAccessUserOrGroupEntityDefinition.MEMBER_SIDS);
        // A missing attribute means no members have been stored yet, so the first create starts an
        // empty set and stores it.
        if (members == null) {
            members = new HashChangeTrackingSet();
        }
        // The AD check runs before the duplicate check, so a listed SID that no longer resolves in
        // AD is reported as invalid rather than as already existing.
        if (isValidADUserOrGroup(idx) == true) {
            if (members.contains(userOrGroupSid)) {
                throw FaultUtil.createEntityAlreadyExists(idx, "Gateway Access user or group already exists",
                        new Object[0]);
            }
            members.add(userOrGroupSid);
            // The set is put back on the object and written so the shared record holds the added
            // SID.
            po.set(GatewayAccessUserOrGroupEntityDefinition.MEMBER_SIDS, members);
            po.write();
        } else {
            throw FaultUtil.createInvalidArgument(userOrGroupSid, "Invalid user or group sid provided.", new Object[0]);
        }
        return idx;
    }

    /**
     * Returns the AD details of a listed SID; a SID absent from the set raises EntityNotFound
     * before any FSP or AD lookup.
     */
    public GatewayAccessUserOrGroup.GatewayAccessUserOrGroupInfo get(UserOrGroupId id) {
        UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(id);
        String userOrGroupSid = userOrGroupIdX.getInternalId();

        PermissionUtil.enforcePrivilege(this.context, AdminPrivilege.GLOBAL_CONFIG_VIEW,
                "Insufficient privilege to get Gateway Access user or group");
        DALObjectStore.DALPartialObject po = this.gatewayAccessDataStore.get("ExternalGatewayAccessUsers");
        ChangeTrackingSet<String> members = (ChangeTrackingSet) po.get(GatewayAccessUserOrGroupEntityDefinition.MEMBER_SIDS);
        if (members == null || !members.contains(userOrGroupSid)) {
            throw FaultUtil.createEntityNotFound(userOrGroupIdX, "Gateway Access user or group does not exist.",
                    new Object[0]);
        }

        ADUserOrGroup.ADUserOrGroupSummaryView summaryView = null;
        // The local FSP record is tried first. If it is incomplete, AD is queried and the FSP
        // cache is updated with the fresh view. If no FSP record exists, AD is queried but nothing
        // is written back.
        try {
            DALObjectStore.DALPartialObject fspPO = this.localFSPStore.get(userOrGroupSid);
            summaryView = new ADUserOrGroup.ADUserOrGroupSummaryView();
            summaryView.setId(userOrGroupIdX);
            AD_USER_SUMMARY_VIEW_UTIL.read(summaryView, UserOrGroupEntityDefinition.LOCAL_FSP_ENTITY_DEF, fspPO);
            if (ADUserOrGroupManager.isIncompleteFSP(fspPO)) {
                summaryView = this.adUtil.getUserOrGroupSummaryViewFromAD(userOrGroupIdX);
                ADUserOrGroupManager.updateFSPs(UserOrGroupEntityDefinition.LOCAL_FSP_ENTITY_DEF, this.context,
                    Arrays.asList(summaryView));
            }
        } catch (ObjectNotFound ex) {
            summaryView = this.adUtil.getUserOrGroupSummaryViewFromAD(userOrGroupIdX);
        }
        GatewayAccessUserOrGroup.GatewayAccessUserOrGroupInfo info = new GatewayAccessUserOrGroup.GatewayAccessUserOrGroupInfo();
        GatewayAccessUserOrGroup.GatewayAccessUserOrGroupData data = new GatewayAccessUserOrGroup.GatewayAccessUserOrGroupData();
        // Only summaryView.base is used; its sid, name, domain, group flag, email and phone are
        // copied into the returned data.
        populateGatewayAccessData(summaryView.base, data);
        info.data = data;
        info.userOrGroupId = userOrGroupIdX;
        return info;
    }

    public void delete(UserOrGroupId id) {
        UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(id);
        String userOrGroupSid = userOrGroupIdX.getInternalId();

        PermissionUtil.enforcePrivilege(this.context, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
                "Insufficient privilege to delete Gateway Access user or group");
        DALObjectStore.DALPartialObject po = this.gatewayAccessDataStore.get("ExternalGatewayAccessUsers");
        ChangeTrackingSet<String> members = (ChangeTrackingSet) po.get(GatewayAccessUserOrGroupEntityDefinition.MEMBER_SIDS);
        // A SID in the set is removed even when it no longer resolves in AD. Otherwise an unresolvable
        // SID and a SID missing from the set both raise EntityNotFound, each with its own message.
        if ((members != null && members.contains(userOrGroupSid)) || isValidADUserOrGroup(userOrGroupIdX) == true) {
            if (members != null && members.contains(userOrGroupSid)) {
                // Removal is stored the same way as create: set the attribute again, then write.
                members.remove(userOrGroupSid);
                po.set(GatewayAccessUserOrGroupEntityDefinition.MEMBER_SIDS, members);
                po.write();
            } else {
                throw FaultUtil.createEntityNotFound(userOrGroupIdX, "Gateway Access user or group does not exist.",
                    new Object[0]);
            }
        } else {
            throw FaultUtil.createEntityNotFound(userOrGroupIdX, "Invalid user or group id.", new Object[0]);
        }
    }

    /**
     * Resolves every member SID through get, so each entry repeats the privilege check and the
     * member lookup. Returns null, not an empty array, when the set attribute has never been
     * stored.
     */
    public GatewayAccessUserOrGroup.GatewayAccessUserOrGroupInfo[] list() {
        List<GatewayAccessUserOrGroup.GatewayAccessUserOrGroupInfo> results = new ArrayList<>();
        PermissionUtil.enforcePrivilege(this.context, AdminPrivilege.GLOBAL_CONFIG_VIEW,
                "Insufficient privilege to create Gateway Access user or group");
        DALObjectStore.DALPartialObject po = this.gatewayAccessDataStore.get("ExternalGatewayAccessUsers");
        ChangeTrackingSet<String> members = (ChangeTrackingSet) po.get(GatewayAccessUserOrGroupEntityDefinition.MEMBER_SIDS);
        if (members == null) {
            return null;
        }
        for (String userOrGroupSid : members) {
            UserOrGroupIdX userOrGroupIdX = new UserOrGroupIdX(userOrGroupSid);
            try {
                results.add(get(userOrGroupIdX));
            } catch (EntityNotFound ex) {
                LOG.warn("User {} not found in AD", new Object[]{userOrGroupSid});
            }
        }
        return results.toArray(new GatewayAccessUserOrGroup.GatewayAccessUserOrGroupInfo[results.size()]);
    }

    private void populateGatewayAccessData(ADUserOrGroup.ADUserOrGroupBase adUserOrGroupBase, GatewayAccessUserOrGroup.GatewayAccessUserOrGroupData gatewayAccessData) {
        gatewayAccessData.setSid(adUserOrGroupBase.getSid());
        gatewayAccessData.setName(adUserOrGroupBase.getName());
        gatewayAccessData.setDomain(adUserOrGroupBase.getDomain());
        gatewayAccessData.setGroup(adUserOrGroupBase.isGroup());
        gatewayAccessData.setEmail(adUserOrGroupBase.getEmail());
        gatewayAccessData.setPhone(adUserOrGroupBase.getPhone());
    }

    /**
     * Any successful AD lookup counts as valid and the result is discarded; only EntityNotFound
     * maps to false, other failures propagate to the caller.
     */
    private boolean isValidADUserOrGroup(UserOrGroupIdX idx) {
        try {
            adUtil.getUserOrGroupSummaryViewFromAD(idx);
            return true;
        } catch (EntityNotFound e) {
            return false;
        }
    }
}
