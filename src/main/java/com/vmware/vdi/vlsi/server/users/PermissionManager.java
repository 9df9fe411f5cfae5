/*
 * Manages administrator permissions, each of which ties a user or group and a role to either a
 * local access group or a global access group. Every public operation first enforces a
 * permission-view or permission-management privilege through PermissionUtil. It then validates the
 * request against the role's applicability flags and the forensics rule, and dispatches on which
 * access group is set. Local permissions are written through the internal permission manager.
 * Global permissions exist only when pod federation is initialized and are stored as members of
 * pod admin role assignment entries. Existence checks read a DefinedPermissions snapshot,
 * successful writes are followed by refreshMyPermissions, and each single create or delete reports
 * its outcome as an event or a log line from a finally block. The bulk methods collect per-item
 * failures in a BulkOperationTracker and handle root-group entries before entries on other groups.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.adamwrapper.ad.HorizonAdServiceClient;
import com.vmware.vdi.adamwrapper.adam.AdamPodAdminRoleAssignmentManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.AdamPodAdminRoleAssignment;
import com.vmware.vdi.adamwrapper.objects.AdamRole;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.admin.be.roles.AdminEntity;
import com.vmware.vdi.admin.be.roles.AdminEntity.EntityType;
import com.vmware.vdi.admin.be.roles.AdminPermission;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.admin.be.roles.AdminRole;
import com.vmware.vdi.admin.be.roles.DefinedPermissions;
import com.vmware.vdi.admin.be.roles.PermissionManager_internal;
import com.vmware.vdi.admin.be.roles.RoleManager_internal;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.PermissionId;
import com.vmware.vdi.vlsi.binding.vdi.fault.PartialFailureFault;
import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup.ADUserOrGroupSummaryView;
import com.vmware.vdi.vlsi.binding.vdi.users.Permission;
import com.vmware.vdi.vlsi.binding.vdi.users.Permission.PermissionBase;
import com.vmware.vdi.vlsi.binding.vdi.users.Permission.PermissionInfo;
import com.vmware.vdi.vlsi.binding.vdi.users.Permission.PermissionNamesData;
import com.vmware.vdi.vlsi.binding.vdi.users.Role;
import com.vmware.vdi.vlsi.binding.vdi.users.Role.RoleInfo;
import com.vmware.vdi.vlsi.binding.vdi.utils.ADDomain.ADDomainInfo;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalAccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.PermissionIdX;
import com.vmware.vdi.vlsi.server.entity.RoleIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.util.BulkOperationTracker;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.ErrorCodes.ERROR_CODES;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Provides access to Permission operations.
 *
 */
public class PermissionManager {
    private static final Logger log = Logger.getLogger(PermissionManager.class);
    /**
     * Shared by all instances and used only in the finally blocks of the create and delete paths,
     * so that an event is built and sent even when the operation threw.
     */
    private static final ViewAPIEventLogger events = new ViewAPIEventLogger();
    /**
     * DN of the root local access group. It decides the root-first ordering in bulk create, is the
     * folder that createOrDelete checks for redundant grants, and is the group named in forensics
     * insufficient-permission faults.
     */
    public static final String ROOT_DN = "OU=Groups,DC=vdi,DC=vmware,DC=int";
    /**
     * Prefix added to the global folder display name in events, so that global permission changes
     * can be told apart from local ones with the same folder name.
     */
    public static final String FEDERATION = "(Federation) ";
    private final ViewAPIContext apiCtx;
    private final VDIContext vdiCtx;
    private final RoleManager roleMan;
    private final ADUserOrGroupManager adMan;
    /**
     * Written fully qualified because its simple name is the same as this class's name; it
     * supplies refreshMyPermissions and the list of super permissions.
     */
    private final com.vmware.vdi.admin.be.roles.PermissionManager permMan;
    /**
     * Performs the actual local permission writes and removals and returns the DefinedPermissions
     * snapshot that every existence check in this class reads.
     */
    private final PermissionManager_internal internalPermMan;
    private final ADUtil adUtil;
    /**
     * Reads and writes the pod admin role assignment entries whose member lists make up global
     * permissions.
     */
    private final AdamPodAdminRoleAssignmentManager podAdminRoleAssignmentMan;
    private final RoleManager_internal internalRoleMan;

    /**
     * Instantiates a new permission manager.
     *
     * @param ctx the ctx
     */
    public PermissionManager(ViewAPIContext ctx) {
        // RoleManager, ADUserOrGroupManager and ADUtil are built per instance on this request's
        // context, while the back-end managers are process-wide instances taken from getInstance.
        this.apiCtx = ctx;
        this.vdiCtx = ctx.getVDIContext();
        this.roleMan = new RoleManager(ctx);
        this.adMan = new ADUserOrGroupManager(ctx);
        this.permMan = com.vmware.vdi.admin.be.roles.PermissionManager.getInstance();
        this.internalPermMan = PermissionManager_internal.getInstance();
        this.adUtil = new ADUtil(this.apiCtx);
        this.podAdminRoleAssignmentMan = AdamPodAdminRoleAssignmentManager.getInstance();
        this.internalRoleMan = RoleManager_internal.getInstance();
    }

    /**
     * @see com.vmware.vdi.vlsi.binding.vdi.users.Permission#create
     *
     * @param base
     *
     * @return
     */
    public PermissionIdX create(PermissionBase base) throws ADAMServerException {

        // check for PERMISSION_MANAGEMENT privilege
        PermissionUtil.enforcePrivilege(apiCtx, null,
                AdminPrivilege.GLOBAL_PERMISSION_MANAGEMENT,
                "Permission write privilege required");

        // The role is resolved before any validation because every later check depends on its
        // appliesToAccessGroup and appliesToGlobalAccessGroup flags; an unknown role fails here.
        RoleIdX roleIdX = new RoleIdX(base.getRole());
        RoleInfo roleInfo = roleMan.get(roleIdX, false);

        // Under federation, a role valid for both kinds of group must be granted on an access
        // group and a global access group together. A single base may not carry both (see
        // validatePermissionBaseForCreate), so such roles are sent to the bulk API.
        if(roleInfo.data.appliesToAccessGroup && roleInfo.data.appliesToGlobalAccessGroup && FederationUtil.isPodFederationInitialized()){
            throw FaultUtil.createInvalidRequest(
                        "Use Permission_CreatePermissions API when role is applicable for both type of access groups and CPA is enabled");
        }
        // Throws for a forensics role when the caller is not a super admin, for a base with both
        // groups set, or when the group the role needs is missing.
        validatePermissionBaseForCreate(base, roleInfo);

        // A base with a local access group goes to the shared local create/delete path. Anything
        // else is treated as global, and createGlobalPermission itself refuses to run without pod
        // federation.
        if (null != base.getAccessGroup()) {
            return createOrDelete(base, true);
        }
        return createGlobalPermission(base);
    }

    /**
     * @see com.vmware.vdi.vlsi.binding.vdi.users.Permission#delete
     *
     * @param entityId
     */
    public void delete(PermissionId entityId) throws ADAMServerException {

        // Built before the privilege check so that the check can be scoped to this permission's
        // id.
        PermissionIdX permIdX = new PermissionIdX(entityId);

        // check for PERMISSION_MANAGEMENT privilege
        PermissionUtil.enforcePrivilege(apiCtx, permIdX,
                AdminPrivilege.GLOBAL_PERMISSION_MANAGEMENT,
                "Permission write privilege required");

        // Delete method accepts only permission id which doesn't capture Global access group or access group completely.
        // If the permission id corresponds to role applicable to both AG and GAG, we can't delete it. user should use
        // delete permissions API for that. So, we build permission base here and validate if the role associated with
        // permission is applicable for both AG and GAG or not.

        Permission.PermissionBase base = buildPermissionBaseFromId(new PermissionIdX(entityId));
        // Fetches the role again and rejects forensics roles for non-super admins. Under
        // federation it also rejects roles that apply to both group kinds, because deleting one
        // half alone could leave an unmatched pair.
        validatePermissionBaseForDelete(base);

        // The id carries either a local or a global access group, and the rebuilt base keeps the
        // same one, so this test picks the matching delete path.
        if (null != base.getAccessGroup()) {
            createOrDelete(base, false);
            return;
        }
        deleteGlobalPermission(base);
    }

    /**
     * @see com.vmware.vdi.vlsi.binding.vdi.users.Permission#get
     *
     * @param entityId
     *
     * @return
     */
    public PermissionInfo get(PermissionId entityId) {
        // Enforces the view privilege and passes no snapshot, so findPermission reads a fresh
        // DefinedPermissions for this one lookup.
        return get(entityId, true, null);
    }

    /**
     * @see com.vmware.vdi.vlsi.binding.vdi.users.Permission#get
     *
     * @param entityId
     *
     * @return
     */
    public PermissionInfo get(PermissionId entityId, boolean checkForPrivileges, DefinedPermissions allDefinedPermissions) {

        // Callers that pass false must have checked GLOBAL_PERMISSION_VIEW already, since nothing
        // else in this method guards the read.
        if (checkForPrivileges) {
            // check for PERMISSION_VIEW privilege
            PermissionUtil.enforcePrivilege(apiCtx, entityId,
                    AdminPrivilege.GLOBAL_PERMISSION_VIEW,
                    "Permission read privilege required");
        }

        PermissionIdX permissionIdX = new PermissionIdX(entityId);
        String adamFolderId;
        String adamFolderName = null;
        String globalAdamFolderName = null;
        // Exactly one of the two folder names is filled in by this branch. Later steps rely on
        // that: buildPermissionNamesData and the refId ternary both pick the non-null name.
        if (permissionIdX.isLocalAccessGroup()) {
            // Lowercased before it is used as the key into the folder-to-permissions maps in
            // findPermission.
            adamFolderId = permissionIdX.getAccessGroupId().getAdamFolderId().toLowerCase();
            adamFolderName = permissionIdX.getAccessGroupId().getName();
        } else {
            adamFolderId = permissionIdX.getGlobalAccessGroupId().getAdamFolderId().toLowerCase();
            globalAdamFolderName = permissionIdX.getGlobalAccessGroupId().getName();
        }
        UserOrGroupIdX userIdX = permissionIdX.getUserOrGroupId();
        RoleIdX roleIdX = permissionIdX.getRoleId();

        // Passing the snapshot lets a caller that looks up many ids reuse one read; with null, a
        // fresh read is made on each call.
        if (!findPermission(permissionIdX.isLocalAccessGroup(), adamFolderId,
                userIdX.getInternalId(), roleIdX.getInternalId(), allDefinedPermissions)) {
            throw FaultUtil.createEntityNotFound(entityId, "Permission does not exist");
        }

        PermissionBase base = buildPermissionBaseFromId(permissionIdX);
        PermissionInfo info = new PermissionInfo();
        info.setId(entityId);
        info.setBase(base);
        info.setNamesData(buildPermissionNamesData(userIdX, roleIdX, adamFolderName, globalAdamFolderName));
        // The reference id is derived from the user SID, the role CN and the DN of the lowercased
        // folder name. That DN is produced by the local transform when a local name was set, and
        // by the global transform otherwise.
        info.setRefId(Util.generateUUIDString(userIdX.getInternalId(), roleIdX.getInternalId(),
                (adamFolderName != null) ? Util.transformLocalFolderToDN(adamFolderName.toLowerCase())
                        : Util.transformGlobalFolderToDN(globalAdamFolderName.toLowerCase())));
        return info;
    }

    /**
     * @see com.vmware.vdi.vlsi.binding.vdi.users.Permission#createPermissions
     *
     * @param bases
     * @return
     * @throws PartialFailureFault
     */
    public PermissionIdX[] createPermissions(PermissionBase[] bases) throws PartialFailureFault, ADAMServerException {

        // check for PERMISSION_MANAGEMENT privilege
        PermissionUtil.enforcePrivilege(apiCtx, null,
                AdminPrivilege.GLOBAL_PERMISSION_MANAGEMENT,
                "Permission write privilege required");

        // Filled by validatePermissionBasesForCreate with one RoleInfo per role id. The forensics
        // check below reads it, so it must be populated before the loop.
        Map<String, Role.RoleInfo> roleIdsToRoleInfo = new HashMap<>();
        // Validation faults here abort the whole batch before any permission is written; only
        // later failures are recorded per item.
        validatePermissionBasesForCreate(Arrays.asList(bases), roleIdsToRoleInfo);

        // The tracker is created from the input bases so that it can match recorded results and
        // exceptions against the request.
        BulkOperationTracker<PermissionIdX> opTracker = new BulkOperationTracker<>(bases);
        List<PermissionBase> localPermissionBase = new ArrayList<>();
        List<PermissionBase> globalPermissionBase = new ArrayList<>();
        for (PermissionBase base : bases) {
            try {
                // check forensics
                if (!performForensicsCheck(roleIdsToRoleInfo.get(base.getRole().getId()))) {
                    handleInsufficientPermissionForNonSuperAdmin("create");
                }
                if (null != base.accessGroup) {
                    localPermissionBase.add(base);
                } else {
                    globalPermissionBase.add(base);
                }
            } catch (Exception e) {
                opTracker.addException(e);
            }
        }

        List<PermissionBase> permissionsOnCustomGlobalAGs = new ArrayList<>();
        List<PermissionBase> permissionsOnRootGlobalAGs = new ArrayList<>();
        GlobalAccessGroupIdX rootGlobalIdX = new GlobalAccessGroupIdX("OU=Groups,DC=vdiglobal,DC=vmware,DC=int");
        for (PermissionBase base : globalPermissionBase) {
            // Global bases on the root global access group are split from those on other global
            // groups so that root grants are written first. A later custom-group grant for the
            // same user and role then fails as redundant in createGlobalPermission instead of
            // being written.
            if (base.getGlobalAccessGroup().getId().equals(rootGlobalIdX.getId())) {
                permissionsOnRootGlobalAGs.add(base);
            } else {
                permissionsOnCustomGlobalAGs.add(base);
            }
        }

        // Each create runs in its own try, so one failure is recorded and the remaining bases are
        // still attempted.
        for (PermissionBase base : permissionsOnRootGlobalAGs) {
            try {
                opTracker.addResult(createGlobalPermission(base));
            } catch (Exception e) {
                opTracker.addException(e);
            }
        }

        for (PermissionBase base : permissionsOnCustomGlobalAGs) {
            try {
                opTracker.addResult(createGlobalPermission(base));
            } catch (Exception e) {
                opTracker.addException(e);
            }
        }

        List<PermissionBase> permissionsOnCAGroups = new ArrayList<>();
        List<PermissionBase> permissionsOnRoot = new ArrayList<>();
        // The same root-first split applies to local groups, because createOrDelete rejects a
        // grant that the root access group already holds.
        AccessGroupIdX rootGroup = new AccessGroupIdX(ROOT_DN);
        for (PermissionBase base : localPermissionBase) {
            if (base.getAccessGroup().getId().equals(rootGroup.getId())) {
                permissionsOnRoot.add(base);
            } else {
                permissionsOnCAGroups.add(base);
            }
        }

        // Local root grants run after all global grants. Each call also sends its own added or
        // failed event.
        for (PermissionBase base : permissionsOnRoot) {
            try {
                opTracker.addResult(createOrDelete(base, true));
            } catch (Exception e) {
                opTracker.addException(e);
            }
        }

        for (PermissionBase base : permissionsOnCAGroups) {
            try {
                opTracker.addResult(createOrDelete(base, true));
            } catch (Exception e) {
                opTracker.addException(e);
            }
        }

        // The tracker decides from the recorded exceptions whether to raise a PartialFailureFault
        // with this message, so callers learn about partial success only through that fault.
        opTracker.checkForFault("Not all permissions successfully created");
        // Results were added in the group order above (root global, custom global, root local,
        // custom local), not in the order of the input array.
        return opTracker.toArray(new PermissionIdX[opTracker.size()]);
    }

    /**
     * @see com.vmware.vdi.vlsi.binding.vdi.users.Permission#deletePermissions
     *
     * @param entityIds
     * @throws PartialFailureFault
     */
    public void deletePermissions(PermissionId[] entityIds) throws PartialFailureFault {

        // Created before the privilege check, but it is only used after the check passes.
        BulkOperationTracker<PermissionIdX> opTracker = new BulkOperationTracker<>(entityIds);

        // check for PERMISSION_MANAGEMENT privilege
        PermissionUtil.enforcePrivilege(apiCtx, null,
                AdminPrivilege.GLOBAL_PERMISSION_MANAGEMENT,
                "Permission write privilege required");

        /*
         * invalidPermIdXsOnRoleApplicableToBothAGs= collection of permission ids for role applicable to both access group and global access group for which,
         * user or group does not have permission in both AG and GAG.
         * invalidPermIdXsOnRoleApplicableToGAGOnly= collection of permission ids for role applicable to Global access group only for which,
         * user or group does not have permission in GAG but have permission in AG.
         */

        List<PermissionIdX> invalidPermIdXsOnRoleApplicableToBothAGs = new ArrayList<>();
        // Filled only under federation; otherwise both lists stay empty and no cross-group rule
        // blocks a delete.
        List<PermissionIdX> invalidPermIdXsOnRoleApplicableToGAGOnly = new ArrayList<>();

        // Finding applicability of all roles on both type of access group and push a cache.
        // deletePermission API works mainly on permission id which doesn't capture all the info of permission. For validation,
        // we need to build permissionBase and that requires making individual calls to roleMan API, producing even more individual API
        // calls in non-federation/ single pod environment too. Hence, finding applicability of role on both type of access group before hand
        // in this cache and use the cache for subsequent validation.

        Map<String, Role.RoleInfo> roleIdToRoleInfo = new HashMap<>();
        // A role lookup failure here is outside any per-item try, so it fails the whole request
        // before anything is deleted. Ids that share a role overwrite the same map entry.
        for (PermissionId permissionId : entityIds) {
            PermissionIdX permIdX = new PermissionIdX(permissionId);
            RoleInfo roleInfo = roleMan.get(permIdX.getRoleId(), false);
            roleIdToRoleInfo.put(permIdX.getRoleId().getId(), roleInfo);
        }
        if (FederationUtil.isPodFederationInitialized()) {
            // Works out, for each user and role, which requested deletions would leave that user
            // holding the role on only one kind of access group.
            populateInvalidPermissionsListForDelete(entityIds, invalidPermIdXsOnRoleApplicableToBothAGs, invalidPermIdXsOnRoleApplicableToGAGOnly, roleIdToRoleInfo);
        }
        List<PermissionBase> globalPermissionBases = new ArrayList<>();
        for (int i = 0; i < entityIds.length; i++) {
            try {
                PermissionIdX permIdX = new PermissionIdX(entityIds[i]);
                PermissionBase base = buildPermissionBaseFromId(permIdX);
                // check forensics
                if (!performForensicsCheck(roleIdToRoleInfo.get(base.getRole().getId()))) {
                    handleInsufficientPermissionForNonSuperAdmin("delete");
                }
                // Membership depends on PermissionIdX equality between the id built here and the
                // one built in populateInvalidPermissionsListForDelete.
                if (invalidPermIdXsOnRoleApplicableToBothAGs.contains(permIdX)) {
                    throw FaultUtil
                            .createInvalidRequestWithErrorCode(
                                    ErrorCodes.ERROR_CODES.USER_NOT_HAVING_PERMISSION_IN_AG_AND_GAG.name(),
                                    "Unable to delete permission : " + permIdX.getId());
                }
                if (invalidPermIdXsOnRoleApplicableToGAGOnly.contains(permIdX)) {
                    throw FaultUtil.createInvalidRequestWithErrorCode(ERROR_CODES.USER_NOT_HAVING_PERMISSION_IN_GAG.name(),
                            "Unable to delete permission : " + permIdX.getId());
                }
                // Local permissions are deleted at once, while global ones are only collected. All
                // global deletions therefore run after every local deletion in the batch.
                if (null != base.accessGroup) {
                    createOrDelete(base, false);
                    opTracker.addSuccess();
                } else {
                    globalPermissionBases.add(base);
                }
            } catch (Exception e) {
                opTracker.addException(e);
            }
        }

        // Any failure here is recorded per base and does not stop the remaining global deletions.
        for (PermissionBase base : globalPermissionBases) {
            try {
                deleteGlobalPermission(base);
                opTracker.addSuccess();
            } catch (Exception e) {
                opTracker.addException(e);
            }
        }

        opTracker.checkForFault("Not all permissions successfully removed");
    }

    /**
     * @see com.vmware.vdi.vlsi.binding.vdi.users.Permission#getInfos
     *
     * @param entityIds
     * @return
     */
    public PermissionInfo[] getInfos(PermissionId[] entityIds) {
        // Checked here because an empty array would otherwise return an empty result without any
        // privilege check.
        if(entityIds==null||entityIds.length==0) {
            throw FaultUtil.createInvalidArgument("entityIds","entityIds cannot be empty or null");
        }

        PermissionInfo[] retVal = new PermissionInfo[entityIds.length];
        for (int i=0; i<entityIds.length; i++) {
            // Each call enforces the view privilege and reads a fresh DefinedPermissions snapshot.
            // A single missing id throws, and no partial array is returned.
            retVal[i] = get(entityIds[i]);
        }
        return retVal;
    }

    /**
     * @see com.vmware.vdi.vlsi.binding.vdi.users.Permission#list
     *
     * @return
     */
    public PermissionInfo[] list() {

        // check for PERMISSION_VIEW privilege
        PermissionUtil.enforcePrivilege(apiCtx, AdminPrivilege.GLOBAL_PERMISSION_VIEW,
                "Permission read privilege required");

        // One snapshot serves the whole listing, so local and global results reflect the same
        // read.
        DefinedPermissions allDefinedPermissions = getAllDefinedPermissions(vdiCtx);

        List<PermissionInfo> retVals = new ArrayList<>();

        Map<String, List<AdminPermission>> folders2permissions = allDefinedPermissions.getPermissionsForLocalFolders();
        // Local permissions are always listed.
        getPermissionsOnLocalFolders(folders2permissions, retVals);

        // Global permissions are added only when pod federation is initialized; without it the
        // global map is never read.
        if (FederationUtil.isPodFederationInitialized()) {
            folders2permissions = allDefinedPermissions.getPermissionsForGlobalFolders();
            getPermissionsOnGlobalFolders(folders2permissions, retVals);
        }

        return retVals.toArray(new PermissionInfo[retVals.size()]);
    }


    /**
     * gets permissions for all local folders.
     *
     * @param folders2permissions
     * @param retVals
     */
    private void getPermissionsOnLocalFolders(Map<String, List<AdminPermission>> folders2permissions,
            List<PermissionInfo> retVals) {
        for (String folderId : folders2permissions.keySet()) {
            List<AdminPermission> folderPerms = folders2permissions.get(folderId);
            for (AdminPermission perm : folderPerms) {
                // The folder DN is resolved from the ADAM folder id once per permission, inside
                // the inner loop, even though every permission of a folder resolves to the same
                // DN.
                AccessGroupIdX folderIdX = new AccessGroupIdX(AccessGroupManager.getDnFromAdamFolderId(apiCtx, folderId));
                PermissionBase base = new PermissionBase();
                UserOrGroupIdX userIdX = new UserOrGroupIdX(perm.getUserOrGroupSID());
                // The role id is built from the role's CN, which is the same internal id that
                // findPermission compares against.
                RoleIdX roleIdX = new RoleIdX(perm.getRole().getCn());
                base.setUserOrGroup(userIdX);
                base.setAccessGroup(folderIdX);
                base.setRole(roleIdX);
                PermissionInfo info = new PermissionInfo();
                // The id is composed of user, role and local folder, matching the shape that get
                // and delete later unpack.
                info.setId(new PermissionIdX(userIdX, roleIdX, folderIdX));
                info.setBase(base);
                // Each call looks up the role name and the user's AD display name, so the listing
                // makes two lookups per permission.
                info.setNamesData(buildPermissionNamesData(userIdX, roleIdX, folderIdX.getName(), null));
                retVals.add(info);
            }
        }
    }


    /**
     * gets permissions for all global folders.
     *
     * @param folders2permissions
     * @param retVals
     */
    private void getPermissionsOnGlobalFolders(Map<String, List<AdminPermission>> folders2permissions,
            List<PermissionInfo> retVals) {
        for (String folderId : folders2permissions.keySet()) {
            List<AdminPermission> folderPerms = folders2permissions.get(folderId);
            for (AdminPermission perm : folderPerms) {
                // Same as the local loop, except the DN comes from the global folder id and the
                // base gets a global access group instead of a local one.
                GlobalAccessGroupIdX folderIdX = new GlobalAccessGroupIdX(GlobalAccessGroupManager.getDnFromAdamGlobalFolderId(apiCtx, folderId));
                PermissionBase base = new PermissionBase();
                UserOrGroupIdX userIdX = new UserOrGroupIdX(perm.getUserOrGroupSID());
                RoleIdX roleIdX = new RoleIdX(perm.getRole().getCn());
                base.setUserOrGroup(userIdX);
                base.setGlobalAccessGroup(folderIdX);
                base.setRole(roleIdX);
                PermissionInfo info = new PermissionInfo();
                info.setId(new PermissionIdX(userIdX, roleIdX, folderIdX));
                info.setBase(base);
                info.setNamesData(buildPermissionNamesData(userIdX, roleIdX, null, folderIdX.getName()));
                retVals.add(info);
            }
        }
    }

    /**
     * Creates or deletes a permission on a local access group.
     *
     * @param base
     * @param isCreate
     * @throws ADAMServerException
     */

    private PermissionIdX createOrDelete(PermissionBase base, boolean isCreate)
            throws ADAMServerException {
        // Read by the finally block to choose between the success and the failure event type.
        boolean success = false;
        // These start as null so that a failure before their lookup still yields an event, with
        // null role, entity or folder values.
        ADUserOrGroupSummaryView userSummaryView = null;
        String roleDisplayName = null;
        String folderDisplayName = null;
        try {
            UserOrGroupIdX userIdX = new UserOrGroupIdX(base.getUserOrGroup());
            RoleIdX roleIdX = new RoleIdX(base.getRole());
            AccessGroupIdX folderIdX = new AccessGroupIdX(base.getAccessGroup());
            // Root access group id, used only for the redundancy check on create.
            AccessGroupIdX rootIdX = new AccessGroupIdX(ROOT_DN);
            PermissionIdX permIdX = new PermissionIdX(userIdX, roleIdX, folderIdX);
            String adamFolderId = folderIdX.getAdamFolderId();
            String rootFolderId = rootIdX.getAdamFolderId();
            String userSid = userIdX.getInternalId();
            String roleCn = roleIdX.getInternalId();

            // Verify user/group is in Active Directory
            if (isCreate) {
                // Create requires the user or group to be found in Active Directory, while delete
                // looks it up in local LDAP instead.
                userSummaryView = adUtil.getUserOrGroupSummaryViewFromAD(userIdX);
                // When the AD service feature is enabled, users from domains whose type is
                // NO_TRUST_DOMAIN cannot be made administrators; the domain is matched by its DNS
                // name.
                if (HorizonAdServiceClient.getInstance().isFeatureEnabled()) {
                    List<String> noTrustDomainsDNS =
                            ADUtil.listDomainsFromAD().stream().filter(domain -> "NO_TRUST_DOMAIN".equals(domain.getDomainType())).map(ADDomainInfo::getDnsName)
                    .collect(Collectors.toList());
                    if (noTrustDomainsDNS.contains(userSummaryView.getBase().getDomain())) {
                        throw FaultUtil.createInvalidQuery("Administrator from No-Trust domain is not supported");
                    }
                }
            } else {
                userSummaryView = ADUserOrGroupManager.getUserOrGroupSummaryViewFromLocalLDAP(apiCtx, userIdX);
            }

            // Fails for an unknown role. The name is kept for the event sent from the finally
            // block.
            RoleInfo roleInfo = roleMan.get(roleIdX, false);
            roleDisplayName = roleInfo.getBase().getName();

            // Verify folder exists
            AccessGroupManager.enforceFolderExists(apiCtx, folderIdX);
            folderDisplayName = folderIdX.getName();

            // Add user to permission in local vdc instance
            if (isCreate) {
                // The first argument is always true on this path, so the local folder map is
                // searched. Each findPermission call here reads a fresh snapshot.
                if (findPermission(base.getAccessGroup() != null, adamFolderId, userSid, roleCn)) {
                    throw FaultUtil.createEntityAlreadyExists(permIdX, "Permission already exists.");
                }

                // Determine if permission already exists on root AG
                if (findPermission(base.getAccessGroup() != null, rootFolderId, userSid, roleCn)) {
                    throw FaultUtil
                            .createInvalidQuery(
                                    "Redundant Permission as Root access group already contains the same Permission.");
                }
                // The create may fail transiently (e.g. on a newly created folder),
                // so we retry until it works (or fault).
                int attemptCount = 0;
                while (true) {
                    try {
                        internalPermMan.createPermission_internal(vdiCtx, userSid, adamFolderId, roleCn);
                        break; // no exception on create -> done.
                    } catch (ADAMServerException ase) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // no-op
                        }
                        if (++attemptCount >= 10) {
                            throw FaultUtil.createUnexpectedFault(ase,
                                    "Error creating permission. If using a newly created folder, it may be possible to retry the request");
                        }
                    }
                }
                // attemptCount is the number of failed attempts before the one that succeeded.
                if (attemptCount > 0) {
                    log.debug("Permission creation required " + attemptCount + " retries ("
                            + (attemptCount / 10.0F) + "s)");
                }
                // The update of the user's foreign security principal in local LDAP is best
                // effort: a failure is logged and the permission stays created.
                try{
                    adUtil.updateLocalFSP(userIdX);
                } catch (Exception e){
                    // Ignore this exception, we don't want to fail the required operation
                    log.error("Unable to update FSP for " + userIdX.getInternalId() + " in local LDAP" , e);
                }
            } else {
                // Delete requires the exact user, role and folder triple to exist in the local
                // map.
                if (!findPermission(base.getAccessGroup() != null, adamFolderId, userSid, roleCn)) {
                    throw FaultUtil.createEntityNotFound(permIdX, "Permission doesn't exist.");
                }

                // determine if removal would remove last super admin - if so, error
                if (checkIfLastSuperAdmin(adamFolderId, userSid, roleCn)) {
                    throw FaultUtil.createInvalidRequest("Cannot remove last super user permission.");
                }

                // remove permission
                try {
                    // Server errors are wrapped into an unexpected fault, which fails this item
                    // and triggers the REMOVE_FAILED event.
                    internalPermMan.removePermission_internal(vdiCtx, userSid, adamFolderId, roleCn);
                } catch (ADAMServerException ase) {
                    throw FaultUtil.createUnexpectedFault(ase, "Error removing permission");
                }
            }

            // Set before the refresh, so an exception from refreshMyPermissions would still report
            // the change as successful.
            success = true;
            permMan.refreshMyPermissions(vdiCtx);
            return permIdX;
        } finally {
            // Runs on every exit, including early validation faults, so each create or delete
            // attempt on a local group produces exactly one added, removed or failed event.
            EventType ev = null;
            if (success) {
                ev = isCreate ? EventType.ADMIN_PERMISSION_ADDED
                        : EventType.ADMIN_PERMISSION_REMOVED;
            } else {
                ev = isCreate ? EventType.ADMIN_PERMISSION_ADD_FAILED
                        : EventType.ADMIN_PERMISSION_REMOVE_FAILED;
            }

            Event e = events.create(ev, apiCtx);
            e.put(EventAttribute.PROP_ROLE_NAME, roleDisplayName);
            e.put(EventAttribute.PROP_PERMISSION_ENTITY,
                    userSummaryView == null ? null : userSummaryView.getBase().getDisplayName());
            e.put(EventAttribute.PROP_FOLDER_NAME, folderDisplayName);
            events.send(e);
        }
    }

    /**
     * checks if permission exists.
     *
     * @param isAg
     * @param adamFolderId
     * @param userSid
     * @param roleCn
     * @return
     */
    private boolean findPermission(boolean isAg, String adamFolderId,
                    String userSid, String roleCn) {
        // Passing null makes the five-argument overload read a fresh snapshot on every call.
        return findPermission(isAg, adamFolderId, userSid, roleCn, null);
    }

    /**
     * check if permission with given SID and role exists in given folder.
     *
     * @param isAg
     * @param adamFolderId
     * @param userSid
     * @param roleCn
     * @param allDefinedPermissions
     * @return
     */
    private boolean findPermission(boolean isAg, String adamFolderId, String userSid,
            String roleCn, DefinedPermissions allDefinedPermissions) {

        // Without a snapshot from the caller, each call does a full read of all defined
        // permissions.
        if (allDefinedPermissions == null) {
            allDefinedPermissions = getAllDefinedPermissions(vdiCtx);
        }

        List<AdminPermission> folderPerms;
        // isAg picks the local or the global folder map; both are keyed by ADAM folder id.
        if(isAg)
            folderPerms = allDefinedPermissions.getPermissionsForLocalFolders().get(adamFolderId);
        else
            folderPerms = allDefinedPermissions.getPermissionsForGlobalFolders().get(adamFolderId);

        // A folder with no permissions at all is absent from the map, and that is reported as not
        // found rather than as an error.
        if (folderPerms == null) {
            return false;
        }

        for (AdminPermission perm : folderPerms) {
            // SID and role CN are compared case-insensitively, and the first match ends the
            // search.
            if (perm.getUserOrGroupSID().equalsIgnoreCase(userSid)
                    && perm.getRole().getCn().equalsIgnoreCase(roleCn)) {
                return true;
            }
        }

        return false;
    }

    /**
     * check if removal of given permission means that there are no super
     * admins defined.
     *
     * @param adamFolderId
     * @param userSid
     * @param roleCn
     * @return
     */
    private boolean checkIfLastSuperAdmin(String adamFolderId, String userSid, String roleCn) {
        List<AdminPermission> superPermissions;
        try {
            // A server error here surfaces as an unexpected fault and fails the delete before
            // anything is removed.
            superPermissions = permMan.getSuperPermissions(vdiCtx);
        } catch (ADAMServerException e) {
            throw FaultUtil.createUnexpectedFault(e, "Error finding super user permissions");
        }

        // more than 1 super permission -> no need to do anything else
        if (superPermissions.size() != 1)
            return false;

        // Only one super permission - check whether it is the one being removed
        AdminPermission superpermission = superPermissions.get(0);
        String userOrGroupSID = superpermission.getUserOrGroupSID();
        AdminRole role = superpermission.getRole();
        AdminEntity entity = superpermission.getEntity();
        // Blocks only when SID, role id and a FOLDER entity with this folder id all match. For
        // example, with one super permission for SID S on folder F, removing S from folder G is
        // allowed.
        if (userOrGroupSID.equalsIgnoreCase(userSid) && role.getId().equalsIgnoreCase(roleCn)
                && entity.getType() == EntityType.FOLDER
                && entity.getId().equalsIgnoreCase(adamFolderId)) {
            return true;
        }

        return false;
    }

    /**
     * builds permission base from given id.
     *
     * @param permissionIdX
     * @return
     */
    private PermissionBase buildPermissionBaseFromId(PermissionIdX permissionIdX) {
        // Copies all four fields from the id. The id has only one access group set, and callers
        // rely on the null one to choose between the local and global paths.
        PermissionBase base = new PermissionBase();
        base.setUserOrGroup(permissionIdX.getUserOrGroupId());
        base.setAccessGroup(permissionIdX.getAccessGroupId());
        base.setRole(permissionIdX.getRoleId());
        base.setGlobalAccessGroup(permissionIdX.getGlobalAccessGroupId());
        return base;
    }

    /**
     * builds names data from given user, role and folder.
     *
     * @param user
     * @param role
     * @param accessGroupName
     * @param globalAccessGroupName
     * @return PermissionNamesData
     */
    private PermissionNamesData buildPermissionNamesData(UserOrGroupIdX user, RoleIdX role,
            String accessGroupName, String globalAccessGroupName) {
        PermissionNamesData namesData = new PermissionNamesData();
        namesData.setRoleName(roleMan.getRoleNameById(role));
        // Only one group name is recorded; if both are given, the local name wins and the global
        // one is dropped.
        if (accessGroupName != null) {
            namesData.setAccessGroupName(accessGroupName);
        } else {
            namesData.setGlobalAccessGroupName(globalAccessGroupName);
        }
        // Looked up with false as the second argument, and the display name is taken from the
        // returned base.
        namesData.setUserOrGroupName(adMan.getBase(user, false).getDisplayName());

        return namesData;
    }

    /**
     * Creates global permission.
     *
     * @param base
     * @return
     * @throws ADAMServerException
     */
    private PermissionIdX createGlobalPermission(PermissionBase base)
            throws ADAMServerException {
        // Called outside the try block, so a missing federation fault produces neither an event
        // nor the failure log.
        FederationUtil.enforcePodFederationInitialized();
        boolean success = false;
        ADUserOrGroupSummaryView userSummaryView = null;
        // Starts as an empty RoleInfo so that the finally block always has a RoleInfo object, even
        // if the role lookup throws.
        RoleInfo roleInfo = new RoleInfo();
        String globalFolderDisplayName = null;
        try {
            RoleIdX roleIdX = new RoleIdX(base.getRole());
            roleInfo = roleMan.get(roleIdX, false);
            // A role whose flag does not allow global access groups is refused with an error code
            // that carries the role id.
            if(!roleInfo.data.appliesToGlobalAccessGroup) {
                throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.ROLE_NOT_APPLICABLE_FOR_GAG.name(),
                        "The role is not applicable for global access group",
                        new Object[] { roleIdX });
            }
            UserOrGroupIdX userIdX = new UserOrGroupIdX(base.getUserOrGroup());
            GlobalAccessGroupIdX globalFolderIdX = new GlobalAccessGroupIdX(base.getGlobalAccessGroup());
            // Root global access group, used for the redundancy check and to decide the DN of a
            // new assignment.
            GlobalAccessGroupIdX globalRootIdX = new GlobalAccessGroupIdX("OU=Groups,DC=vdiglobal,DC=vmware,DC=int");
            PermissionIdX permIdX = new PermissionIdX(userIdX, roleIdX, globalFolderIdX);
            String adamGlobalFolderId = globalFolderIdX.getAdamFolderId();
            String userSid = userIdX.getInternalId();
            String roleCn = roleIdX.getInternalId();

            // Same AD existence check and no-trust domain rule as the local create path.
            userSummaryView = adUtil.getUserOrGroupSummaryViewFromAD(userIdX);
            if (HorizonAdServiceClient.getInstance().isFeatureEnabled()) {
                List<String> noTrustDomainsDNS = ADUtil.listDomainsFromAD().stream()
                        .filter(domain -> "NO_TRUST_DOMAIN".equals(domain.getDomainType())).map(ADDomainInfo::getDnsName)
                        .collect(Collectors.toList());
                if (noTrustDomainsDNS.contains(userSummaryView.getBase().getDomain())) {
                    throw FaultUtil.createInvalidQuery("Administrator from No-Trust domain is not supported");
                }
            }

            // Verify global folder exists
            if (!GlobalAccessGroupManager.checkGlobalFolderExists(apiCtx, globalFolderIdX)) {
                throw FaultUtil.createEntityNotFoundWithErrorCode(
                                ErrorCodes.ERROR_CODES.GLOBAL_ACCESS_GROUP_DOESNOT_EXISTS.name(), globalFolderIdX,
                                "Access group does not exist");
            }

            globalFolderDisplayName = globalFolderIdX.getName();

            /**
             * There can be multiple podAdminRoleAssignment entries on a given global access group. A chosen entry from
             * them will be updated with corresponding permission when user creates the permission.
             */

            List<AdamPodAdminRoleAssignment> assignmentOnRootGlobalAGList =
                    findPodAdminRoleEntry(globalRootIdX.getAdamFolderId(), roleCn, true);
            List<AdamPodAdminRoleAssignment> assignmentOnCustomGlobalAGList =
                    findPodAdminRoleEntry(adamGlobalFolderId, roleCn, true);

            // An existing membership on the target folder is a duplicate, while one on the root
            // makes the grant redundant. Both cases are raised as already-exists faults.
            if (checkIfGlobalPermissionExists(assignmentOnCustomGlobalAGList, userSid)) {
                throw FaultUtil.createEntityAlreadyExists(permIdX, "Permission already exists.");
            }
            // Determine if permission already exists on root GAG
            if (checkIfGlobalPermissionExists(assignmentOnRootGlobalAGList, userSid)) {
                throw FaultUtil.createEntityAlreadyExists(permIdX,
                        "Redundant Permission as Root global access group already contains the same Permission.");

            }
            // Picks the matching assignment with the most members. The >= comparison gives ties to
            // the later entry, entries with null members are skipped, and an empty member list
            // still qualifies. For example, sizes [2, null, 2] choose the third entry.
            AdamPodAdminRoleAssignment assignmentOnCustomGlobalAGChosen = null;
            int highestMembersCount = 0;
            for (AdamPodAdminRoleAssignment assignmentOnCustomGlobalAG : assignmentOnCustomGlobalAGList) {
                List<String> membersList = assignmentOnCustomGlobalAG.getMembers();
                if (membersList != null) {
                    int size = membersList.size();
                    if (size >= highestMembersCount) {
                        highestMembersCount = size;
                        assignmentOnCustomGlobalAGChosen = assignmentOnCustomGlobalAG;
                    }
                }
            }
            // The SID is turned into a member attribute value before being added to an existing
            // assignment or used in a new one.
            List<String> members = Arrays.asList(Utility.buildMemberAttribute(userSid));
            if (assignmentOnCustomGlobalAGChosen != null) {
                podAdminRoleAssignmentMan.addMembers(vdiCtx, assignmentOnCustomGlobalAGChosen.getCn(), members,
                        adamGlobalFolderId);
            } else {
                // With no usable assignment for this role and folder, a new one is created holding
                // just this member.
                createPodAdminRoleAssignment(roleInfo, adamGlobalFolderId, globalRootIdX, members);
            }
            success = true;
            permMan.refreshMyPermissions(vdiCtx);

            return permIdX;
        } finally {
            // Only success produces an event, with the FEDERATION prefix on the folder name; a
            // failure is only logged, unlike the local path, which sends a failed event.
            if (success) {
                EventType ev = EventType.ADMIN_PERMISSION_ADDED;

                Event e = events.create(ev, apiCtx);
                e.put(EventAttribute.PROP_ROLE_NAME, roleInfo.base.name);
                e.put(EventAttribute.PROP_PERMISSION_ENTITY,
                        userSummaryView == null ? null : userSummaryView.getBase().getDisplayName());
                e.put(EventAttribute.PROP_FOLDER_NAME, FEDERATION + globalFolderDisplayName);
                events.send(e);
            } else {
                log.error("Failed to create permission for user {} on global access group {} for role {}",
                        base.userOrGroup.getId(), globalFolderDisplayName, roleInfo.base.name);
            }
        }

    }


    /**
     * removes a permission for user on global access group if it exists.
     *
     * @param base
     * @throws ADAMServerException
     */
    private PermissionIdX deleteGlobalPermission(PermissionBase base)
            throws ADAMServerException {
        // Enforced before the try, as in create, so no log line is written when federation is off.
        FederationUtil.enforcePodFederationInitialized();
        boolean success = false;
        ADUserOrGroupSummaryView userSummaryView = null;
        RoleInfo roleInfo = new RoleInfo();
        String globalFolderDisplayName = null;
        try {
            RoleIdX roleIdX = new RoleIdX(base.getRole());
            roleInfo = roleMan.get(roleIdX, false);
            // The role must still be applicable to global access groups for its global permission
            // to be removed here.
            if(!roleInfo.data.appliesToGlobalAccessGroup) {
                throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.ROLE_NOT_APPLICABLE_FOR_GAG.name(),
                        "The role is not applicable for global access group",
                        new Object[] { roleIdX });
            }
            UserOrGroupIdX userIdX = new UserOrGroupIdX(base.getUserOrGroup());
            GlobalAccessGroupIdX globalFolderIdX = new GlobalAccessGroupIdX(base.getGlobalAccessGroup());
            PermissionIdX permIdX = new PermissionIdX(userIdX, roleIdX, globalFolderIdX);

            // Verify user/group is in global LDAP
            userSummaryView = ADUserOrGroupManager.getUserOrGroupSummaryViewFromGlobalLDAP(apiCtx, userIdX);


            // Verify global folder exists
            if (!GlobalAccessGroupManager.checkGlobalFolderExists(apiCtx, globalFolderIdX)) {
                throw FaultUtil.createEntityNotFoundWithErrorCode(
                                ErrorCodes.ERROR_CODES.GLOBAL_ACCESS_GROUP_DOESNOT_EXISTS.name(), globalFolderIdX,
                                "Access group does not exist");
            }

            globalFolderDisplayName = globalFolderIdX.getName();

            // Does the existence check against the global folder map and then removes the SID from
            // every matching assignment.
            removePermissionIfExists(permIdX);



            // Set before the refresh, so an exception from refreshMyPermissions would still log
            // the delete as successful.
            success = true;
            permMan.refreshMyPermissions(vdiCtx);
            return permIdX;
        } finally {
            if (success) {
                EventType ev = EventType.ADMIN_PERMISSION_REMOVED;

                Event e = events.create(ev, apiCtx);
                e.put(EventAttribute.PROP_ROLE_NAME, roleInfo.base.name);
                e.put(EventAttribute.PROP_PERMISSION_ENTITY,
                        userSummaryView == null ? null : userSummaryView.getBase().getDisplayName());
                e.put(EventAttribute.PROP_FOLDER_NAME, FEDERATION + globalFolderDisplayName);
                events.send(e);
            } else {
                log.error("Failed to delete permission for user %s on global access group %s for role %s",
                        base.userOrGroup.getId(), globalFolderDisplayName, roleInfo.base.getName());
            }
        }

    }

    /**
     * Validate the permissionBase for create.
     *
     * @param base
     * @param roleInfo
     */
    private void validatePermissionBaseForCreate(PermissionBase base, RoleInfo roleInfo) {
        // check forensics
        if (!performForensicsCheck(roleInfo)) {
            // Always throws, so the remaining checks run only for callers allowed to manage this
            // role.
            handleInsufficientPermissionForNonSuperAdmin("create");
        }

        // if both access group and global access group is passed in permission
        if (null != base.getAccessGroup() && null != base.getGlobalAccessGroup()) {
            throw FaultUtil.createInvalidRequestWithErrorCode(
                    ErrorCodes.ERROR_CODES.AG_AND_GAG_UNSUPPORTED_TOGETHER.name(),
                    "PermissionBase should not contain both access group and global access group");
        }

        // if global access group is not passed, validate if role is applicable to global access group
        if (null == base.getGlobalAccessGroup() && roleInfo.data.appliesToGlobalAccessGroup && FederationUtil.isPodFederationInitialized()) {
            throw FaultUtil.createInvalidRequest(
                    "Global access group Id cannot be null when role is applicable to global access group");
        }

        // Checked whether or not federation is on. Example: an AG-only role given only a global
        // access group is rejected here; without federation, a role applicable to both must name a
        // local group.
        if (null == base.getAccessGroup() && roleInfo.data.appliesToAccessGroup) {
            throw FaultUtil.createInvalidRequest(
                    "Access group Id cannot be null when role is applicable to access group");
        }
    }

    /**
     * Validate the permission base for delete.
     *
     * @param base
     */
    private void validatePermissionBaseForDelete(PermissionBase base) {
        // The role is fetched fresh here, because delete receives only the permission id.
        RoleIdX roleIdX = new RoleIdX(base.getRole());
        RoleInfo roleInfo = roleMan.get(roleIdX, false);
        // check forensics
        if (!performForensicsCheck(roleInfo)) {
            handleInsufficientPermissionForNonSuperAdmin("delete");
        }
        // if role is applicable to both AG and GAG, it should be deleted through deletePermissions API
        if (roleInfo.data.appliesToAccessGroup && roleInfo.data.appliesToGlobalAccessGroup && FederationUtil.isPodFederationInitialized()) {
            throw FaultUtil.createInvalidRequest(
                    "Use deletePermissions API for those roles which are applicable to both access group and global access group.");
        }
    }

    /**
     * Checks if permission can be operated upon.
     *
     * @param roleInfo
     * @return
     */
    private boolean performForensicsCheck(RoleInfo roleInfo) {
        // Only roles with the FORENSICS privilege are restricted: for them the caller must be a
        // super admin, and any other role passes.
        if (Arrays.asList(roleInfo.base.getPrivileges()).contains("FORENSICS")) {
            return PermissionUtil.isSuperAdmin(vdiCtx);
        }
        return true;
    }

    /**
     * handles insufficient privilege for non super admin.
     *
     * @param operation
     * @throws InsufficientPermissionFault
     */
    private void handleInsufficientPermissionForNonSuperAdmin(String operation) {
        // Never returns normally. The fault names the ADMINISTRATOR privilege on the root access
        // group, and the message includes the operation word passed in.
        AccessGroupIdX rootGroup = new AccessGroupIdX(PermissionManager.ROOT_DN);
        throw FaultUtil.createInsufficientPermission(apiCtx, null, AdminPrivilege.ADMINISTRATOR,
                rootGroup,
                String.format("Only Super Admin can %s permission on role which has forensics privilege.",
                        operation));
    }

    /**
     * Find the corresponding pod admin role assignment entries.
     *
     * @param adamFolderId
     * @param roleCn
     * @param cleanseConflicts
     * @return
     * @throws ADAMServerException
     */
    private List<AdamPodAdminRoleAssignment> findPodAdminRoleEntry(String adamFolderId, String roleCn, boolean cleanseConflicts)
            throws ADAMServerException {
        // The cleanseConflicts flag is passed straight through: create asks for cleansed entries,
        // while removal asks for raw ones so that it can see conflicted members.
        List<AdamPodAdminRoleAssignment> assignments =
                podAdminRoleAssignmentMan.getLocalPodAssignmentsOnFolder(vdiCtx, adamFolderId, cleanseConflicts);
        List<AdamPodAdminRoleAssignment> assignmentsMatched = new ArrayList<>();

        for (AdamPodAdminRoleAssignment assignment : assignments) {
            // Assignments are matched to the role by comparing admin role name with role CN,
            // ignoring case.
            if (assignment.getAdminRoleName().equalsIgnoreCase(roleCn)) {
                assignmentsMatched.add(assignment);
            }
        }

        return assignmentsMatched;
    }

    /**
     * Validates for potential error scenarios before creating permission in bulk.
     *
     * @param bases
     * @param roleIdsToRoleInfo
     *            : this cache is filled here and used later by the caller.
     */
    private void validatePermissionBasesForCreate(List<PermissionBase> bases,
            Map<String, Role.RoleInfo> roleIdsToRoleInfo) {
        Set<String> userOrGroupIdList = new HashSet<>();
        // The first base that names both group kinds throws, which rejects the whole batch before
        // any write.
        for (PermissionBase base : bases) {
            // if both access group and global access group is passed in permission
            if (null != base.getAccessGroup() && null != base.getGlobalAccessGroup()) {
                throw FaultUtil.createInvalidRequestWithErrorCode(
                        ErrorCodes.ERROR_CODES.AG_AND_GAG_UNSUPPORTED_TOGETHER.name(),
                        "PermissionBase should not contain both access group and global access group");
            }
            RoleIdX roleIdX = new RoleIdX(base.getRole());
            // An unknown role also fails the whole batch here. Bases that share a role overwrite
            // the same cache entry with an equal RoleInfo.
            RoleInfo roleInfo = roleMan.get(roleIdX, false);
            // The set removes repeats, so each user or group is checked once per role in the
            // cross-group validation.
            userOrGroupIdList.add(base.getUserOrGroup().getId());
            roleIdsToRoleInfo.put(base.getRole().getId(), roleInfo);
        }

        if (FederationUtil.isPodFederationInitialized()) {
            // Cross-group pairing is only enforced under federation, because global permissions
            // exist only then.
            validatePermissionsOnAGandGAG(userOrGroupIdList, roleIdsToRoleInfo, bases);
        }

    }

    /**
     * Populates invalid permissions for delete.
     *
     * @param entityIds
     * @param invalidPermissionsOnBothAGs
     * @param invalidPermissionsOnGAG
     * @param roleIdToRoleInfo
     */
    private void populateInvalidPermissionsListForDelete(PermissionId[] entityIds, List<PermissionIdX> invalidPermissionsOnBothAGs,
            List<PermissionIdX> invalidPermissionsOnGAG, Map<String, Role.RoleInfo> roleIdToRoleInfo) {
        // For each role, get all permissions associated with it. For each role and permission involved in bulk request, verify whether for a
        // role applicable to both AG and GAG, user or group doesn't have permission in both AG and GAG, simultaneously.

        List<PermissionIdX> permIdXs = new ArrayList<>();
        // The user ids are collected into a set so that each user or group is checked once per
        // cached role, however many of its permissions are listed.
        Set<String> userOrGroupIds = new HashSet<>();
        for (PermissionId permissionId : entityIds) {
            PermissionIdX permIdX = new PermissionIdX(permissionId);
            userOrGroupIds.add(permIdX.getUserOrGroupId().getId());
            permIdXs.add(permIdX);
        }

        for (String userOrGroupId : userOrGroupIds) {
            for (Map.Entry<String, RoleInfo> entry : roleIdToRoleInfo.entrySet()) {
                // Existing permissions come from the cached RoleInfo's own permission list,
                // filtered below to the current user or group.
                PermissionId[] permIds = entry.getValue().getData().getPermissions();
                List<PermissionIdX> existingPermissionsForUserOrGroup = new ArrayList<>();
                for(PermissionId permId : permIds) {
                    PermissionIdX permIdX = new PermissionIdX(permId);
                    if(permIdX.getUserOrGroupId().getId().equals(userOrGroupId)) {
                            existingPermissionsForUserOrGroup.add(permIdX);
                    }
                }

                // this will give permissions for delete API corresponding to user or group id and role id.
                List<PermissionIdX> deletedPermissions = new ArrayList<>();

                // Requested deletions for this user and role are removed from the existing list,
                // so the flags below describe what would remain after the batch.
                for (PermissionIdX permissionIdX : permIdXs) {
                    if (permissionIdX.getUserOrGroupId().getId().equals(userOrGroupId)
                            && permissionIdX.getRoleId().getId().equals(entry.getKey())) {
                        deletedPermissions.add(permissionIdX);
                        // Removal relies on PermissionIdX equality; an id that is not among the
                        // existing permissions leaves the list unchanged.
                        existingPermissionsForUserOrGroup.remove(permissionIdX);
                    }
                }

                boolean hasPermissionForAccessGroup = existingPermissionsForUserOrGroup.stream()
                        .anyMatch(permIdX -> permIdX.getAccessGroupId() != null);
                boolean hasPermissionForGlobalAccessGroup = existingPermissionsForUserOrGroup.stream()
                        .anyMatch(permIdX -> permIdX.getGlobalAccessGroupId() != null);

                boolean roleApplicableToAG = entry.getValue().getData().getAppliesToAccessGroup();
                boolean roleApplicableToGAG = entry.getValue().getData().getAppliesToGlobalAccessGroup();

                // For a role valid on both kinds, deletion must not leave the user on only one
                // kind. Example: U holds R on AG1 and GAG1; deleting only GAG1 leaves AG1 alone,
                // so it is refused, while deleting both leaves nothing and is allowed.
                if (roleApplicableToAG && roleApplicableToGAG
                        && ((hasPermissionForAccessGroup && !hasPermissionForGlobalAccessGroup)
                                || (!hasPermissionForAccessGroup && hasPermissionForGlobalAccessGroup))) {
                    invalidPermissionsOnBothAGs.addAll(deletedPermissions);
                }

                // For a GAG-only role, the deletion is refused when what remains is only local
                // permissions with no global one.
                if (!roleApplicableToAG && roleApplicableToGAG && hasPermissionForAccessGroup
                        && !hasPermissionForGlobalAccessGroup) {
                    invalidPermissionsOnGAG.addAll(deletedPermissions);
                }
            }
        }
   }

    /**
     * Checks whether global permission exists.
     *
     * @param assignments
     * @param userSid
     */
    private boolean checkIfGlobalPermissionExists(List<AdamPodAdminRoleAssignment> assignments, String userSid) {
        // Returns as soon as any assignment holds the SID; an empty list gives false.
        boolean isPermissionExists;

        for (AdamPodAdminRoleAssignment assignment : assignments) {
            isPermissionExists = globalPermissionExistsForSid(assignment, userSid);
            if (isPermissionExists) {
                return isPermissionExists;
            }
        }
        return false;
    }

    /**
     * Check if global permission exists for SID.
     *
     * @param assignment
     * @param userSid
     * @return
     */
    private boolean globalPermissionExistsForSid(AdamPodAdminRoleAssignment assignment, String userSid) {
        // Null or empty assignments and member lists count as no permission.
        if (assignment != null && assignment.getMembers() != null && !assignment.getMembers().isEmpty()) {
            List<String> users = new ArrayList<>();
            for (String fspDN : assignment.getMembers()) {
                // Each member DN is reduced to its common name, which is then compared with the
                // SID exactly and with case significant.
                users.add(LDAPObjectStoreFactories.getCommonName(fspDN));
            }
            if (users.contains(userSid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a new podAdminRoleAssignment.
     *
     * @param roleInfo
     * @param adamGlobalFolderId
     * @param globalRootIdX
     * @param members
     * @throws ADAMServerException
     */
    private void createPodAdminRoleAssignment(RoleInfo roleInfo, String adamGlobalFolderId,
                    GlobalAccessGroupIdX globalRootIdX,
                    List<String> members) throws ADAMServerException {
        AdamPodAdminRoleAssignment podAdminRoleAssignment;
        // The role's LDAP entry is needed for its DN, which the new assignment references.
        AdamRole adamrole = internalRoleMan.getRoleById_internal(vdiCtx, new RoleIdX(roleInfo.getId()).getInternalId());
        // The root global folder is stored by its fixed DN, and any other folder id is converted
        // to its DN.
        String folderId = Objects.equals(adamGlobalFolderId, globalRootIdX.getAdamFolderId())
                ? "OU=Groups,DC=vdiglobal,DC=vmware,DC=int"
                : GlobalAccessGroupIdX.getDnFromAdamFolderId(adamGlobalFolderId);
        // A fresh random UUID names each new assignment, so repeated creates never reuse a name.
        String roleAssignmentCn = UUID.randomUUID().toString();
        // Bound to the local pod's GUID, so the entry records which pod made the assignment.
        podAdminRoleAssignment =
                new AdamPodAdminRoleAssignment(roleAssignmentCn, folderId,
                        FederationUtil.getLMVLocalPodGuid(), adamrole.getDn(), roleInfo.getBase().getName(),
                        members, null);
        // Same retry scheme as the local create: a one-second sleep after each server error, and
        // an unexpected fault after ten failures.
        int attemptCount = 0;

        while (true) {
            try {
                podAdminRoleAssignmentMan.create(vdiCtx, podAdminRoleAssignment);
                break; // no exception on create -> done.
            } catch (ADAMServerException ase) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // no-op
                }
                if (++attemptCount >= 10) {
                    throw FaultUtil.createUnexpectedFault(ase,
                            "Error creating permission. If using a newly created global folder, it may be possible to retry the request");
                }
            }
        }
        if (attemptCount > 0) {
            log.debug("Permission creation required %d  retries ( %.2f s)", attemptCount, attemptCount / 10.0F);

        }
    }

    /**
     * Remove permission if exists.
     *
     * @param permIdX
     */
    private void removePermissionIfExists(PermissionIdX permIdX) {
        String adamGlobalFolderId = permIdX.getGlobalAccessGroupId().getAdamFolderId();
        String userSid = permIdX.getUserOrGroupId().getInternalId();
        String roleCn = permIdX.getRoleId().getInternalId();
        // Determine if permission exists already
        if (!findPermission(false, adamGlobalFolderId, userSid, roleCn)) {
            throw FaultUtil.createEntityNotFound(permIdX, "Permission does not exists.");
        }

        try {
            // remove permission
            List<AdamPodAdminRoleAssignment> assignments = findPodAdminRoleEntry(adamGlobalFolderId, roleCn, false);
            for (AdamPodAdminRoleAssignment assignment : assignments) {
                Set<String> retainedMembers = new HashSet<>();
                List<String> memberFSPDNs = assignment.getMembers();
                if (memberFSPDNs != null) {
                    // A member counts as conflicted when it contains both the conflict marker
                    // literal and the SID.
                    boolean hasConflictedEntries = memberFSPDNs.stream()
                            .anyMatch(element -> element.contains("\\0ACNF:") && element.contains(userSid));
                    boolean hasUserSid = memberFSPDNs.stream().anyMatch(element -> element.contains(userSid));
                    // On a conflict the member list is rebuilt rather than edited: every entry
                    // containing the SID is dropped, the others are rebuilt from cleansed CNs, and
                    // the set removes duplicates before the list is replaced.
                    if (hasConflictedEntries) {
                        for (String fspDN : memberFSPDNs) {
                            if (!fspDN.contains(userSid)) {
                                String cnName = LDAPObjectStoreFactories.getCommonName(fspDN);
                                retainedMembers.add(Utility.buildMemberAttribute(Utility.cleanseConflict(cnName)));
                            }
                        }
                        podAdminRoleAssignmentMan.replaceMembers(vdiCtx, assignment.getCn(), retainedMembers,
                                adamGlobalFolderId);
                    } else if (hasUserSid) {
                        podAdminRoleAssignmentMan.removeMembers(vdiCtx, assignment.getCn(),
                                Arrays.asList(Utility.buildMemberAttribute(userSid)),
                                adamGlobalFolderId);
                    }
                }
            }
        } catch (ADAMServerException ase) {
            throw FaultUtil.createUnexpectedFault(ase, "Error removing permission");
        }
    }

    /**
     * Validates whether a user/group or global user/group is having permission on both AG and GAG for those roles
     * which are applicable to both AG and GAG.
     *
     * @param userOrGroupIdList
     * @param roleIdsToRoleInfo
     * @param bases
     */
    private void validatePermissionsOnAGandGAG(Set<String> userOrGroupIdList,
            Map<String, Role.RoleInfo> roleIdsToRoleInfo, List<PermissionBase> bases) {
        // Collects one "#id" entry for each user and role pair that fails the check, so all
        // offenders are reported in a single fault.
        StringBuilder result = new StringBuilder();

        // Only roles valid on both group kinds need pairing; other roles in the batch are not
        // checked here.
        List<Map.Entry<String, RoleInfo>> roleEntries =
                roleIdsToRoleInfo.entrySet().stream()
                        .filter(
                                entry -> entry.getValue().data.appliesToAccessGroup
                                        && entry.getValue().data.appliesToGlobalAccessGroup)
                        .collect(Collectors.toList());

        for (String userOrGroupId : userOrGroupIdList) {
            for (Map.Entry<String, RoleInfo> entry : roleEntries) {
                // To verify for overlapping case , we need to check for existing permissions on
                // both AG and GAG.
                PermissionId[] permIds = entry.getValue().getData().getPermissions();
                List<PermissionIdX> permList = new ArrayList<>();
                for (PermissionId permId : permIds) {
                    permList.add(new PermissionIdX(permId));
                }
                // The request's bases for this user and role show which kinds of group the batch
                // adds.
                List<PermissionBase> permBases = new ArrayList<>();
                for (PermissionBase base : bases) {
                    if (userOrGroupId.equals(base.getUserOrGroup().getId())
                            && entry.getKey().equals(base.getRole().getId())) {
                        permBases.add(base);
                    }
                }
                boolean hasPermissionForAccessGroup = permBases.stream().anyMatch(base -> base.accessGroup != null);
                boolean hasPermissionForGlobalAccessGroup = permBases.stream().anyMatch(base -> base.globalAccessGroup != null);

                // When the batch adds only local grants, the user must already hold the role on
                // some global group. Example: adding R for U on AG1 with no existing global R
                // permission for U appends "#U".
                if (hasPermissionForAccessGroup && !hasPermissionForGlobalAccessGroup) {
                    if (!(permList).stream()
                            .anyMatch(perm -> perm.getGlobalAccessGroupId() != null && perm.getUserOrGroupId().getId().equals(userOrGroupId))) {
                        result.append("#").append(userOrGroupId);
                    }

                } else if (!hasPermissionForAccessGroup && hasPermissionForGlobalAccessGroup) {
                    // The mirrored case: adding only global grants requires an existing local
                    // permission for this user and role.
                    if (!permList.stream()
                            .anyMatch(perm -> perm.getAccessGroupId() != null && perm.getUserOrGroupId().getId().equals(userOrGroupId))) {
                        result.append("#").append(userOrGroupId);
                    }
                }

            }
        }

        // A user that fails for two roles appears twice in the message, for example "#U#U".
        if (!result.toString().isEmpty()) {
            throw FaultUtil
                    .createInvalidRequestWithErrorCode(
                            ErrorCodes.ERROR_CODES.USER_NOT_HAVING_PERMISSION_IN_AG_AND_GAG
                                    .name(),
                            "Each user or group should have either no permission or atleast one permission each on access group and global access group for those roles which are applicable to both access groups : "
                                    + result.toString());
        }
    }

    /**
     * Get all the permissions.
     * @param vdiCtx
     * @return
     */
    public DefinedPermissions getAllDefinedPermissions(VDIContext vdiCtx) {
        // Server read errors are wrapped into an unexpected fault, so callers such as list and
        // findPermission never see the checked exception.
        try {
            return internalPermMan.getAllDefinedPermissions_internal(vdiCtx);
        } catch (ADAMServerException ase) {
            throw FaultUtil.createUnexpectedFault(ase, "Could not read defined permissions");
        }
    }
}
