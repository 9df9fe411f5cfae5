/*
 * Manages access groups, which are LDAP folders under a fixed root DN, for the View API server. It
 * creates and deletes first-level folders and builds AccessGroupInfo trees for reading and
 * listing. Create and delete check the caller's folder-management privilege, write or remove the
 * LDAP entry, and refresh cached permissions. Both then send an added/failed or deleted/failed
 * event from a finally block. Reads start at the root or at a given folder and recurse through
 * member DNs that lie under the root DN, attaching permission ids and a deletable flag to each
 * node. Static helpers resolve DNs, check existence and find the topmost folders in which a caller
 * holds given privileges.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.adamwrapper.adam.AdamFolderManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMObjectAlreadyExistsException;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.AdamFolder;
import com.vmware.vdi.admin.be.roles.AdminPermission;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.admin.be.roles.PermissionManager_internal;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PermissionId;
import com.vmware.vdi.vlsi.binding.vdi.users.AccessGroup.AccessGroupBase;
import com.vmware.vdi.vlsi.binding.vdi.users.AccessGroup.AccessGroupData;
import com.vmware.vdi.vlsi.binding.vdi.users.AccessGroup.AccessGroupInfo;
import com.vmware.vdi.vlsi.cname.vdi.users.AccessGroupCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.PermissionIdX;
import com.vmware.vdi.vlsi.server.entity.RoleIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.users.AccessGroupUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

/**
 * This class provides methods for the REST Api server to create, retrieve,
 * remove and list Access Groups (LDAP Folders) and their children.
 * It also contains helper functions to return information from an AccessGroupId
 * in useful formats for other modules.
 * 
 */
public class AccessGroupManager {
    /**
     * Shared validator for an incoming AccessGroupBase; create runs it before building the folder
     * object or writing anything to LDAP.
     */
    private static final AccessGroupUtil.AccessGroupBaseUtil BASE_UTIL = new AccessGroupUtil.AccessGroupBaseUtil();
    /**
     * Supplies the field path of base.parent, so the invalid-argument fault for a null parent
     * names the exact field the caller got wrong.
     */
    private static final AccessGroupCName.AccessGroupInfoCName ACCESS_GROUP_INFO_CNAME =
        new AccessGroupCName.AccessGroupInfoCName();
    /**
     * Description given to the synthetic root node, which has no folder object to read a
     * description from.
     */
    public static final String ROOT_FOLDER_DESCRIPTION = "ROOT FOLDER";
    private static final Logger log = Logger.getLogger(AccessGroupManager.class);

    /**
     * Builds and sends the audit events for create and delete; one instance is shared by all
     * managers.
     */
    private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

    private final ViewAPIContext apiCtx;
    private final VDIContext vdiCtx;
    private final com.vmware.vdi.admin.be.roles.PermissionManager permMan;
    private final AdamFolderManager folderMan;

    /**
     * Binds the manager to one API call context; the VDI context is taken from it once, and the
     * permission and folder managers are obtained through getInstance.
     */
    public AccessGroupManager(ViewAPIContext ctx) {
        this.apiCtx = ctx;
        this.vdiCtx = ctx.getVDIContext();
        this.permMan = com.vmware.vdi.admin.be.roles.PermissionManager.getInstance();
        this.folderMan = AdamFolderManager.getInstance();
    }

    /**
     * Creates an Access Group from an AccessGroupBase
     */
    public AccessGroupId create(AccessGroupBase base) {
        // Read by the finally block to choose between the added and add-failed events; it becomes
        // true only after the LDAP write returns.
        boolean succeeded = false;
        final String name = base.getName();
        final String description = base.getDescription();
        final AccessGroupId parentId = base.getParent();

        try {
            // Check for the root folder
            if ("Root".equalsIgnoreCase(name)) {
                // The name test ignores case, so "root" or "ROOT" is also refused, and the fault
                // names the root DN as the clashing entity.
                throw FaultUtil.createEntityAlreadyExistsWithErrorCode(ErrorCodes.ERROR_CODES.NAME_IN_USE
                        .name(), new AccessGroupIdX(getRootDn()),
                        "Access Group named %s already exists.",
                        "Root");
            }

            // Validation of parent
            if (parentId == null) {
                // A null parent is an invalid argument rather than a request to re-create the
                // root.
                throw FaultUtil
                        .createInvalidArgument(
                                ACCESS_GROUP_INFO_CNAME.base.parent,
                                "Access group parent Id must not be null. The root access group cannot be re-created.");
            }
            AccessGroupIdX parentIdX = new AccessGroupIdX(parentId);
            // Only the root may be a parent, so groups created here always sit directly under the
            // root; a deeper parent id is refused as an invalid request.
            if (!parentIdX.isRoot()) {
                throw FaultUtil
                        .createInvalidRequest("Access group may only be created with the root folder as a parent.");
            }
            // The parent DN is taken from the fixed root DN rather than from the id, which matches
            // the parent only because the check above proved it is the root.
            String parentAdamFolderDn = getRootDn();

            // Check for correct permissions on parent.
            PermissionUtil.enforceEntityPrivilege(apiCtx, parentId,
                    AdminPrivilege.FOLDER_MANAGEMENT,
                    "User does not have the correct privileges to add to parent folder %s",
                    parentIdX.getName());

            // Validate the access group base and initialize the ADAMFolder
            BASE_UTIL.validate(base);
            List<AdamFolder.ContentType> contents = new ArrayList<AdamFolder.ContentType>();
            contents.add(AdamFolder.ContentType.CONTENT_DESKTOP);
            // The new DN is the name as an OU directly under the root: name Sales gives
            // OU=Sales,OU=Groups,DC=vdi,DC=vmware,DC=int. Desktop is the folder's single content
            // type.
            AdamFolder adamFolder = new AdamFolder(name, "OU=" + name + ","
                    + parentAdamFolderDn, description, null, contents);

            // This id is both the return value and the entity named in the duplicate-name fault,
            // built from the DN the folder object holds.
            AccessGroupIdX idX = new AccessGroupIdX(adamFolder.getDn());

            // Check for a conflict with a Role name
            if (name.equalsIgnoreCase("Administrators")) {
                // The role name clash test also ignores case, so "administrators" is refused too,
                // with the role rather than the folder named in the fault.
                throw FaultUtil.createEntityAlreadyExistsWithErrorCode(
                        ErrorCodes.ERROR_CODES.NAME_IN_USE.name(),
                        new RoleIdX(name),
                        "Role named %s already exists.", name);
            }

            // Attempt to write out the new ADAMFolder
            try {
                // A duplicate DN maps to a name-in-use fault and any other LDAP server error to an
                // unexpected fault; in both cases succeeded stays false, so the failure event is
                // sent.
                this.folderMan.create(vdiCtx, adamFolder);
            } catch (ADAMObjectAlreadyExistsException aoaee) {
                throw FaultUtil.createEntityAlreadyExistsWithErrorCode(
                        ErrorCodes.ERROR_CODES.NAME_IN_USE.name(),
                        idX, "Access group or Role named %s already exists.",
                        name);
            } catch (ADAMServerException ase) {
                throw FaultUtil.createUnexpectedFault(ase,
                        "Unable to write new access group to LDAP");
            }
            succeeded = true;
            // The refresh runs after succeeded is set, so if it throws, the add is still reported
            // as succeeded.
            this.permMan.refreshMyPermissions(vdiCtx);
            return idX;
        } finally {
            Event event;
            if (succeeded) {
                event = events.create(EventType.ADMIN_FOLDER_ADDED, apiCtx);
            } else {
                event = events.create(EventType.ADMIN_FOLDER_ADD_FAILED, apiCtx);
            }
            // The event carries the requested name even when validation failed before any folder
            // existed.
            event.put(EventAttribute.PROP_FOLDER_NAME, name);
            events.send(event);
        }
    }

    /**
     * Deletes an AccessGroup given its AccessGroupId
     */
    public void delete(AccessGroupId entityId) {
        boolean succeeded = false;
        AccessGroupIdX idx = new AccessGroupIdX(entityId);
        try {
            // Existence is tested before the root check, so an unknown id gets not-found; the root
            // always counts as existing and so reaches the invalid-request fault.
            if (!checkFolderExists(apiCtx, idx)) {
                throw FaultUtil.createEntityNotFound(idx, "Access group does not exist.");
            }
            if (idx.isRoot()) {
                throw FaultUtil.createInvalidRequest("Root access group cannot be deleted");
            }
            // The folder object supplies the DN used by the in-use counts and by the unbind below.
            AdamFolder adamFolder = getAdamFolder(apiCtx,
                    idx.getInternalId());
            PermissionUtil.enforceEntityPrivilege(apiCtx, entityId,
                    AdminPrivilege.FOLDER_MANAGEMENT,
                    "User does not have the correct privileges to delete folder %s",
                    idx.getName());
            try (DefaultDALContext dalCtx = DefaultDALContext.get()) {
                // Deletion requires zero applications, zero pools or farms and zero persistent
                // disks recorded against this folder, plus no defined permissions. Permissions are
                // read with privilege checks off, so the result does not depend on the caller's
                // view privilege.
                if (getApplicationCount(adamFolder, apiCtx) != 0
                        || getPoolsAndFarmsCount(adamFolder, apiCtx) != 0
                        || getPersistentDiskCount(adamFolder, apiCtx) != 0
                        || !getPermissionIdsByFolder(apiCtx, idx, false)
                                .isEmpty()) {
                    throw FaultUtil
                            .createInvalidRequestWithErrorCode(
                                    ErrorCodes.ERROR_CODES.ACCESS_GROUP_IN_USE
                                            .name(),
                                    "Cannot delete an access group which contains desktops, farms, applications, persistent disks or permissions");
                }
            }
            // Retry the tree delete up to 100 times before marking it as failed.
            int attemptCount = 0;
            // Each attempt opens a new LDAP context carrying a TreeDeleteControlRequest and
            // unbinds the folder DN. A failure waits 100 ms and retries, and the hundredth failure
            // raises an unexpected fault, about ten seconds of waiting in all.
            for (/**/; /**/; /**/) {
                LdapContext ldapCtx = null;
                try {
                    ldapCtx = vdiCtx.getLdapContext()
                            .newInstance(
                                    new Control[] { new TreeDeleteControlRequest() });
                    ldapCtx.unbind(adamFolder.getDn());
                } catch (NamingException ne) {
                    try {
                        // An interrupt during the pause is swallowed and the attempt still counts
                        // toward the limit.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                    attemptCount++;
                    if (attemptCount >= 100) {
                        throw FaultUtil.createUnexpectedFault(ne,
                                "Failed to delete the access group and its roles");
                    }
                    // continue still runs the finally below, so the context of a failed attempt is
                    // closed before the next one opens.
                    continue;
                } finally {
                    // Closing happens after every attempt, success or failure; close errors are
                    // ignored so they cannot replace the unbind result.
                    if (ldapCtx != null) {
                        try {
                            ldapCtx.close();
                        } catch (NamingException e) {
                            // Ignore
                        }
                    }
                }
                if (attemptCount > 0) {
                    // Each retry slept 100 ms, so dividing the count by 10 gives seconds: 3
                    // retries log as 0.3s.
                    log.debug("Folder deletion required " + attemptCount + " retries ("
                            + attemptCount / 10.0f + "s)");
                }
                break;
            }
            // Unlike create, succeeded is set after the refresh, so a refresh failure reports the
            // delete as failed even though the unbind already returned.
            this.permMan.refreshMyPermissions(vdiCtx);
            succeeded = true;
        } finally {
            Event event;
            if (succeeded) {
                event = events.create(EventType.ADMIN_FOLDER_DELETED, apiCtx);
            } else {
                event = events.create(EventType.ADMIN_FOLDER_DELETE_FAILED, apiCtx);
            }
            // The event name comes from the id, since the folder object may not have been read
            // when an early check failed.
            event.put(EventAttribute.PROP_FOLDER_NAME, idx.getName());
            events.send(event);
        }
    }

    /**
     * This get function returns an AccessGroupInfo given an AccessGroupId
     * looping down each access group in the tree structurally.
     *
     */

    public AccessGroupInfo get(AccessGroupId entityId) {
        // Delegates with privilege checking turned on.
        return get(entityId, true);
    }

    /**
     * With checkForPrivileges false, the folder-view check is skipped, leaving only the existence
     * check.
     */
    public AccessGroupInfo get(AccessGroupId entityId, boolean checkForPrivileges) {
        AccessGroupIdX idx = new AccessGroupIdX(entityId);
        String folderDn = idx.getInternalId();
        AdamFolder adamFolder;
        // The root has no folder object; passing a null source makes buildFoldersFromSource build
        // the root tree.
        if (idx.isRoot()) {
            adamFolder = null;
        } else {
            adamFolder = getAdamFolder(apiCtx, folderDn);
            // A null folder for the DN becomes a not-found fault before any privilege check.
            if (adamFolder == null) {
                throw FaultUtil.createEntityNotFound(entityId,
                        "Could not find access group with given id");
            }
        }
        // Users without global permission view need view privilege on the folder
        if (!PermissionUtil.checkPrivilege(apiCtx,
                AdminPrivilege.GLOBAL_PERMISSION_VIEW)
            && checkForPrivileges) {
            // This check runs only when the caller lacks global permission view and checking was
            // requested.
            PermissionUtil.enforceEntityPrivilege(apiCtx, entityId,
                    AdminPrivilege.FOLDER_VIEW,
                    "User does not have the correct privileges to view folder");
        }
        // The returned node holds the whole subtree beneath the folder, each child built
        // recursively.
        return buildFoldersFromSource(apiCtx, adamFolder);
    }

    /**
     * This list function returns the root access group if the user has global
     * permission view, otherwise the topmost access groups the user may view.
     *
     */
    public AccessGroupInfo[] list() {
        // The full tree is built first because both the fault below and the filter need it.
        AccessGroupInfo root = buildFoldersFromSource(apiCtx, null);

        // If you have global permission view view DB wide
        if (PermissionUtil.checkPrivilege(apiCtx, AdminPrivilege.GLOBAL_PERMISSION_VIEW)) {
            return new AccessGroupInfo[] { root };
        }

        List<AccessGroupInfo> permittedFolders = new ArrayList<AccessGroupInfo>();
        // Collects the topmost folders carrying folder-view privilege; a permitted folder's
        // children are not visited, and its node already holds its subtree.
        filterPermittedFolders(apiCtx, root,
                Collections.singletonList(AdminPrivilege.FOLDER_VIEW),
                permittedFolders);
        // An empty result means no folder in the tree is visible, reported as insufficient
        // permission on the root.
        if (permittedFolders.size() == 0) {
            throw FaultUtil
                    .createInsufficientPermission(
                            apiCtx,
                            root.getId(),
                            AdminPrivilege.FOLDER_VIEW,
                            null,
                            "User does not have the correct privileges to view any access group");
        }
        return permittedFolders
                .toArray(new AccessGroupInfo[permittedFolders.size()]);
    }

    /**
     * Returns the DNs of the topmost folders in which the user has the
     * specified privileges.
     *
     */
    public static Set<String> getPermittedFolderDNs(ViewAPIContext ctx, List<AdminPrivilege> privileges) {

        // Unlike list, there is no global-view shortcut, and no match gives an empty set rather
        // than a fault.
        Set<String> retVals = new HashSet<String>();
        AccessGroupInfo root = buildFoldersFromSource(ctx, null);

        List<AccessGroupInfo> permittedFolders = new ArrayList<AccessGroupInfo>();
        filterPermittedFolders(ctx, root, privileges, permittedFolders);

        for (AccessGroupInfo folder : permittedFolders) {
            AccessGroupIdX idX = new AccessGroupIdX(folder.getId());
            // The internal id is the folder DN, the same value getAdamFolder takes; the set drops
            // duplicates.
            retVals.add(idX.getInternalId());
        }
        return retVals;
    }

    /**
     * Returns a distinguished name (DN) when given a folder id; "/" stands for the root folder
     *
     */
    public static String getDnFromAdamFolderId(ViewAPIContext ctx, String adamAccessGroupId) {
        try {
            // "/" maps straight to the root DN without an LDAP read; any other id is looked up by
            // id, and a failed LDAP read becomes an unexpected fault.
            return "/".equals(adamAccessGroupId) ? getRootDn()
                    : AdamFolderManager.getInstance()
                            .getById(ctx.getVDIContext(), adamAccessGroupId)
                            .getDn();
        } catch (ADAMServerException ase) {
            throw FaultUtil.createUnexpectedFault(ase,
                    "Could not retrieve access group DN from LDAP");
        }
    }

    /**
     * Returns the root folder DN
     */
    public static String getRootDn() {
        // Fixed root DN shared by create, the tree builders and getFolderMemberDns, which treats
        // any member DN ending in it as a folder.
        return "OU=Groups,DC=vdi,DC=vmware,DC=int";
    }

    /**
     * Given an AccessGroupId, return a check of whether or not that Access Group exists in the 
     * system.
     *
     */
    public static boolean checkFolderExists(ViewAPIContext ctx, AccessGroupIdX id) {
        // The root is reported as existing without an LDAP read, since it has no folder object
        // here.
        if (id.isRoot()) {
            return true;
        }
        return getAdamFolder(ctx, id.getInternalId()) != null;
    }

    /**
     * Given an AccessGroupId, assert that the folder exists.
     */
    public static void enforceFolderExists(ViewAPIContext ctx, AccessGroupIdX id) {
        if (!checkFolderExists(ctx, id)) {
            // Callers use this to turn a missing folder into a not-found fault instead of testing
            // the boolean themselves.
            throw FaultUtil.createEntityNotFound(id, "Access group does not exist");
        }
    }

    /**
     * Given an AccessGroupIdX return a list of the Permission Id's it contains. Calls the Full
     * getPermissionIdsByFolder with privilege checking enabled.
     */
    private static List<PermissionId> getPermissionIdsByFolder(ViewAPIContext ctx, AccessGroupIdX folderIdX) {
        // Tree nodes use this checked form, so a caller without global permission view sees empty
        // permission lists.
        return getPermissionIdsByFolder(ctx, folderIdX, true);
    }
    
    /**
     * Given an AccessGroupIdX return a list of the Permission Id's it contains. The boolean flag on this function checks for privileges if set to true.
     */
    private static List<PermissionId> getPermissionIdsByFolder(ViewAPIContext ctx, AccessGroupIdX folderIdX, boolean checkForPrivilege) {
        List<PermissionId> retVals = new ArrayList<PermissionId>();
        // With checking on, a caller lacking global permission view gets an empty list rather than
        // a fault.
        if (checkForPrivilege && !PermissionUtil.checkPrivilege(ctx, AdminPrivilege.GLOBAL_PERMISSION_VIEW)) {
            return retVals;
        }
        
        List<AdminPermission> folderPerms;
        try {
            // The permissions of local folders come as a map keyed by the folder's ADAM id, and
            // this folder's entry is picked out.
            folderPerms = PermissionManager_internal
                    .getInstance()
                    .getAllDefinedPermissions_internal(ctx.getVDIContext())
                    .getPermissionsForLocalFolders()
                    .get(folderIdX.getAdamFolderId());
        } catch (ADAMServerException ase) {
            throw FaultUtil.createUnexpectedFault(ase, "Error reading permissions");
        }

        // A folder with no map entry has no permissions, giving an empty list.
        if (folderPerms == null) {
            return retVals;
        }

        for (AdminPermission perm : folderPerms) {
            UserOrGroupIdX userIdX = new UserOrGroupIdX(
                    perm.getUserOrGroupSID());
            RoleIdX roleIdX = new RoleIdX(perm.getRole().getCn());
            // Each permission id combines the user or group SID, the role's common name and this
            // folder.
            retVals.add(new PermissionIdX(userIdX, roleIdX, folderIdX));
        }
        return retVals;
    }

    /**
     * Given an AccessGroupInfo and a list of admin privileges, determine a list of filtered access
     * groups that the privileges apply to.
     */
    private static List<AccessGroupInfo> filterPermittedFolders(ViewAPIContext ctx, AccessGroupInfo folder, List<AdminPrivilege> privileges,
            List<AccessGroupInfo> permittedFolders) {
        // A null folder adds nothing, which ends the recursion harmlessly.
        if (folder == null) {
            return permittedFolders;
        }

        // Example: root denied, child A granted, and child B denied with grandchild C granted
        // gives [A, C]; A's own children are never checked.
        if (PermissionUtil.checkEntityPrivileges(ctx, new AccessGroupIdX(
                folder.getId()), privileges)) {
            permittedFolders.add(folder);
        } else {
            for (AccessGroupInfo child : folder.getChildren()) {
                filterPermittedFolders(ctx, child, privileges, permittedFolders);
            }
        }
        return permittedFolders;
    }

    /**
     * Build the AccessGroupInfo tree of a folder, or of the root folder if
     * source is null.
     */
    private static AccessGroupInfo buildFoldersFromSource(
            ViewAPIContext ctx,
            AdamFolder source) {
        if (source == null) {
            // The root id is built from the fixed root DN; its parent is null, and its description
            // is the constant.
            AccessGroupIdX idX = new AccessGroupIdX(getRootDn());
            AccessGroupBase base = new AccessGroupBase();
            base.setName(idX.getName());
            base.setDescription(ROOT_FOLDER_DESCRIPTION);
            base.setParent(null);
            AccessGroupInfo info = new AccessGroupInfo();
            AccessGroupData data = new AccessGroupData();
            info.setId(idX);
            info.setData(data);
            // The root's ref id is its LDAP object GUID, fetched with a null folder argument.
            String rootFolderObjectGuid = getRootFolderObjectGuid(ctx);
            info.setRefId(rootFolderObjectGuid);
            // Root permissions go through the privilege-checked lookup, so they appear only for
            // callers with global permission view.
            List<PermissionId> perms = getPermissionIdsByFolder(ctx, idX);
            data.setPermissions(perms.toArray(new PermissionId[perms.size()]));
            // The root is never deletable.
            data.isDeletable = false;
            List<AdamFolder> rootChildren = getFirstLevelChildFoldersOfRoot(ctx);
            AccessGroupInfo[] children = new AccessGroupInfo[rootChildren
                    .size()];
            // Each top-level folder is re-read by DN and built with the root id as its parent.
            for (int i = 0; i < rootChildren.size(); i++)
                children[i] = buildFoldersFromSource(ctx,
                        getAdamFolder(ctx, rootChildren.get(i).getDn()),
                        idX);
            info.setChildren(children);
            info.setBase(base);
            return info;
        } else {
            // A non-root folder's parent is found by searching down from the top level; if the
            // folder is found nowhere, its parent is null.
            return buildFoldersFromSource(ctx, source,
                    findParentAccessGroupIdX(ctx, source));
        }
    }

    /**
     * Build an AccessGroupInfo from the information in an AdamFolder and AccessGroupIdX.
     */
    private static AccessGroupInfo buildFoldersFromSource(
            ViewAPIContext ctx,
            AdamFolder source, AccessGroupIdX parentIdX) {
        // Unlike the root, this node reads its description and ref id from the folder object.
        AccessGroupIdX idX = new AccessGroupIdX(source.getDn());
        // Child folders are the member DNs that lie under the root DN.
        List<String> folderDNs = getFolderMemberDns(ctx, source);
        AccessGroupBase base = new AccessGroupBase();
        base.setName(idX.getName());
        base.setDescription(source.getDescription());
        base.setParent(parentIdX);
        AccessGroupInfo info = new AccessGroupInfo();
        AccessGroupData data = new AccessGroupData();
        info.setData(data);
        info.setId(idX);
        info.setRefId(source.getObjectGUID());
        List<PermissionId> perms = getPermissionIdsByFolder(ctx, idX);
        data.setPermissions(perms.toArray(new PermissionId[perms.size()]));
        // Runs the same four checks as delete for every node in the tree.
        data.isDeletable = isAccessGroupDeletable(source, ctx);

        AccessGroupInfo[] children = new AccessGroupInfo[folderDNs.size()];

        for (int i = 0; i < folderDNs.size(); i++) {
            // Each child is re-read by DN and built with this folder's id as parent, so recursion
            // stops at folders whose members include no folder DNs.
            children[i] = buildFoldersFromSource(ctx,
                    getAdamFolder(ctx, folderDNs.get(i)),
                    idX);
        }
        info.setChildren(children);
        info.setBase(base);
        return info;
    }

    /**
     * Given a target folder, find the AccessGroupIDX of the parent folder
     */
    private static AccessGroupIdX findParentAccessGroupIdX(ViewAPIContext ctx, AdamFolder targetFolder) {
        // Depth-first search from each top-level folder: a top-level target has the root as
        // parent, and a target found nowhere gives null.
        List<AdamFolder> rootChildren = getFirstLevelChildFoldersOfRoot(ctx);
        for (AdamFolder rootChild : rootChildren) {
            if (rootChild.getDn().equals(targetFolder.getDn())) {
                return new AccessGroupIdX(getRootDn());
            } else {
                AccessGroupIdX childResult = findParentFolderIdX(ctx,
                        rootChild,
                        targetFolder);
                if (childResult != null) {
                    return childResult;
                }
            }
        }
        return null;
    }

    /**
     * Return the parent folder AccessGroupIdX given a source and target folder
     */
    private static AccessGroupIdX findParentFolderIdX(ViewAPIContext ctx, AdamFolder sourceFolder, AdamFolder targetFolder) {
        // Returns this folder's id when the target is a direct member, otherwise the first match
        // in a member's subtree, or null.
        List<String> folderDns = getFolderMemberDns(ctx, sourceFolder);
        for (String folderDn : folderDns) {
            AccessGroupIdX idx = null;
            if (folderDn.equals(targetFolder.getDn())) {
                return new AccessGroupIdX(sourceFolder.getDn());
            } else {
                idx = findParentFolderIdX(ctx,
                        getAdamFolder(ctx, folderDn),
                        targetFolder);
                if (idx != null) {
                    return idx;
                }
            }
        }
        return null;
    }

    /**
     * Return the child folder's distinguished names of some source folder.
     */
    private static List<String> getFolderMemberDns(ViewAPIContext ctx, AdamFolder folder) {
        List<String> folderDNs = new ArrayList<String>();
        // Both the suffix and each member are lowercased, so the test ignores case and the
        // returned DNs are lowercase; members outside the root DN are dropped.
        String folderSuffix = getRootDn().toLowerCase();
        for (String memberDN : folder.getMemberDNs()) {
            String dn = memberDN.toLowerCase();
            if (dn.endsWith(folderSuffix)) {
                folderDNs.add(dn);
            }
        }
        return folderDNs;
    }

    /**
     * Given a context and a folder DN, return the corresponding AdamFolder 
     */
    private static AdamFolder getAdamFolder(ViewAPIContext ctx, String folderDn) {
        try {
            // The lookup result is cast to AdamFolder, and callers treat null as not found; an
            // LDAP server error becomes an unexpected fault.
            return (AdamFolder) AdamFolderManager.getInstance()
                    .getByDN(ctx.getVDIContext(), folderDn);
        } catch (ADAMServerException ase) {
            throw FaultUtil.createUnexpectedFault(ase,
                    "Unable to read access group information from LDAP");
        }
    }

    /*
     * Return the object guid for the root folder
     */
    private static String getRootFolderObjectGuid(ViewAPIContext viewAPIContext) {
        try {
            // The same LDAP-read fault is used here as for other folder reads, so callers cannot
            // tell which read failed.
            return AdamFolderManager.getInstance()
                    .getFolderObjectGUID(viewAPIContext.getVDIContext(),
                            null);
        } catch (ADAMServerException e) {
            throw FaultUtil.createUnexpectedFault(e,
                    "Unable to read access group information from LDAP");
        }
    }

    /*
     * Return the first level child folders of the root folder
     */
    private static List<AdamFolder> getFirstLevelChildFoldersOfRoot(ViewAPIContext ctx) {
        try {
            // These top-level folders are where both root-tree building and the parent search
            // begin.
            return AdamFolderManager.getInstance().getTopLevelFolders(
                    ctx.getVDIContext());
        } catch (ADAMServerException ase) {
            throw FaultUtil.createUnexpectedFault(ase,
                    "Unable to read access group information from LDAP");
        }
    }

    /**
     * Get the number of applications (entitlements) in an AdamFolder
     */
    private static int getApplicationCount(AdamFolder adamFolder, ViewAPIContext apiCtx) {
        // Opens an entitlement store that projects only the admin folder DN attribute, then counts
        // the records whose value equals this folder's DN, ignoring case.
        DALObjectStore ouApplicationStore = LocalLDAPObjectStoreFactories.ENTITLEMENT
                .createObjectStore(apiCtx.getDALContext(),
                        AttrDefn.asList(PermissionUtil.ADMIN_FOLDER_DN));
        int ouApplicationCount = ouApplicationStore
                .countWithFilter(AttrFilter.EqualsIgnoreCase(
                        PermissionUtil.ADMIN_FOLDER_DN, adamFolder.getDn()));
        return ouApplicationCount;
    }

    /**
     * Gets the number of pools and farms in an AdamFolder
     */
    private static int getPoolsAndFarmsCount(AdamFolder adamFolder, ViewAPIContext apiCtx) {
        // Same count as for applications, but over pool records.
        DALObjectStore ouServerGroupStore = LocalLDAPObjectStoreFactories.POOL
                .createObjectStore(apiCtx.getDALContext(),
                        AttrDefn.asList(PermissionUtil.ADMIN_FOLDER_DN));
        int ouServerGroupCount = ouServerGroupStore
                .countWithFilter(AttrFilter.EqualsIgnoreCase(
                        PermissionUtil.ADMIN_FOLDER_DN,
                        adamFolder.getDn()));
        return ouServerGroupCount;
    }

    /**
     * Returns the number of persistent disks in an Adam Folder
     */
    private static int getPersistentDiskCount(AdamFolder adamFolder, ViewAPIContext apiCtx) {
        // Same count again, over data disk records.
        DALObjectStore ouDataDiskStore = LocalLDAPObjectStoreFactories.DATA_DISK
                .createObjectStore(apiCtx.getDALContext(),
                        AttrDefn.asList(PermissionUtil.ADMIN_FOLDER_DN));
        int ouDataDiskCount = ouDataDiskStore
                .countWithFilter(AttrFilter.EqualsIgnoreCase(
                        PermissionUtil.ADMIN_FOLDER_DN,
                        adamFolder.getDn()));
        return ouDataDiskCount;
    }
    
    /**
     * Check that an Access Group can be deleted.
     */
    private static boolean isAccessGroupDeletable(AdamFolder adamFolder, ViewAPIContext apiCtx) {
        // The && chain stops at the first non-zero count or first permission found, so later
        // checks run only when earlier ones pass.
        if (getApplicationCount(adamFolder, apiCtx) == 0 && 
                getPoolsAndFarmsCount(adamFolder, apiCtx) == 0 &&
                getPersistentDiskCount(adamFolder, apiCtx) == 0 &&
                getPermissionIdsByFolder(apiCtx, new AccessGroupIdX(adamFolder.getDn()), false).isEmpty()) {
            return true;
        }
        return false;
    }
}
