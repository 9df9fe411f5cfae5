/*
 * Creates, deletes, reads and lists global access groups for the caller held in a ViewAPIContext.
 * Each group is an LDAP folder directly under a fixed root DN. Every public operation first
 * requires pod federation to be initialized, then checks privileges through PermissionUtil or
 * FederationUtil before it reads or writes LDAP. Info for the root group is built by
 * populateRootGlobalFolderInfo rather than read as a folder object. Other groups are read through
 * AdamGlobalFolderManager and enriched with permission IDs and a deletability flag, which is
 * computed from entitlement counts and role assignments. create and delete send an admin event
 * from a finally block on success and log an error on failure.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.adamwrapper.adam.AdamGlobalFolderManager;
import com.vmware.vdi.adamwrapper.adam.AdamPodAdminRoleAssignmentManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMObjectAlreadyExistsException;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.AdamFolder;
import com.vmware.vdi.adamwrapper.objects.AdamPodAdminRoleAssignment;
import com.vmware.vdi.admin.be.roles.AdminPermission;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.admin.be.roles.PermissionManager_internal;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PermissionId;
import com.vmware.vdi.vlsi.binding.vdi.users.GlobalAccessGroup;
import com.vmware.vdi.vlsi.cname.vdi.users.GlobalAccessGroupCName;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.GlobalAccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.PermissionIdX;
import com.vmware.vdi.vlsi.server.entity.RoleIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.users.GlobalAccessGroupUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

/**
 * Manager for GlobalAccessGroup operations.
 */

public class GlobalAccessGroupManager {
   /**
    * Used by create to validate the supplied base before any LDAP write.
    */
   private static final GlobalAccessGroupUtil.GlobalAccessGroupBaseUtil BASE_UTIL = new GlobalAccessGroupUtil.GlobalAccessGroupBaseUtil();
   /**
    * Supplies the field path of the parent property, so the invalid-argument fault for a null
    * parent points at that field.
    */
   private static final GlobalAccessGroupCName.GlobalAccessGroupInfoCName GLOBAL_ACCESS_GROUP_INFO_CNAME = new GlobalAccessGroupCName.GlobalAccessGroupInfoCName();
   public static final String GLOBAL_ROOT_FOLDER_DESCRIPTION = "GLOBAL ROOT FOLDER";
   private static final Logger log = Logger.getLogger(GlobalAccessGroupManager.class);
   /**
    * Shared by create and delete to build and send the admin events about added and deleted
    * folders.
    */
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();
   private final ViewAPIContext apiCtx;
   private final VDIContext vdiCtx;
   private final com.vmware.vdi.admin.be.roles.PermissionManager permMan;
   private final AdamGlobalFolderManager globalFolderMan;

   /**
    * Binds the manager to one caller's context, so all privilege checks and LDAP access use that
    * caller. The permission and folder managers are process-wide singletons.
    */
   public GlobalAccessGroupManager(ViewAPIContext ctx) {
      this.apiCtx = ctx;
      this.vdiCtx = ctx.getVDIContext();
      this.permMan = com.vmware.vdi.admin.be.roles.PermissionManager.getInstance();
      this.globalFolderMan = AdamGlobalFolderManager.getInstance();
   }

   /**
    * Only a child of the root can be created. The new folder's DN is "OU=" + name + "," + root DN,
    * so the name "Sales" gives "OU=Sales,OU=Groups,DC=vdiglobal,DC=vmware,DC=int". The federation
    * and privilege checks run before the try block, so a failure there skips the failure log in
    * the finally block.
    */
   public GlobalAccessGroupId create(GlobalAccessGroup.GlobalAccessGroupBase base) {
      boolean succeeded = false;
      String name = base.getName();
      String description = base.getDescription();
      GlobalAccessGroupId parentId = base.getParent();
      GlobalAccessGroupIdX parentIdX = new GlobalAccessGroupIdX(parentId);
      FederationUtil.enforcePodFederationInitialized();
      PermissionUtil.enforcePrivilege(this.apiCtx, parentId, AdminPrivilege.FOLDER_MANAGEMENT, "Insufficient privilege to add global access group on parent folder :  %s", parentIdX.getName());

      GlobalAccessGroupIdX result;
      try {
         // The check ignores case, so "root" and "ROOT" are refused too, because that name is
         // reserved for the synthesized root group.
         if ("Root".equalsIgnoreCase(name)) {
            throw FaultUtil.createEntityAlreadyExistsWithErrorCode(ErrorCodes.ERROR_CODES.NAME_IN_USE.name(), new GlobalAccessGroupIdX(getRootDn()), "Global Access Group named %s already exists.", new Object[]{"Root"});
         }

         if (parentId == null) {
            throw FaultUtil.createInvalidArgument(GLOBAL_ACCESS_GROUP_INFO_CNAME.base.parent, "Global Access group parent Id must not be null. The global root access group cannot be re-created.", new Object[0]);
         }

         if (!parentIdX.isRoot()) {
            throw FaultUtil.createInvalidRequest("Global Access group may only be created with the global root folder as a parent.", new Object[0]);
         }

         String adamParentGlobalFolderDn = getRootDn();
         BASE_UTIL.validate(base);
         List<AdamFolder.ContentType> contents = new ArrayList<>();
         contents.add(AdamFolder.ContentType.CONTENT_DESKTOP);
         // The folder is created to hold desktop content only.
         AdamFolder adamGlobalFolder = new AdamFolder(name, "OU=" + name + "," + adamParentGlobalFolderDn, description, null, contents);
         GlobalAccessGroupIdX idX = new GlobalAccessGroupIdX(adamGlobalFolder.getDn());

         try {
            this.globalFolderMan.create(this.vdiCtx, adamGlobalFolder);
         } catch (ADAMObjectAlreadyExistsException aoaee) {
            throw FaultUtil.createEntityAlreadyExistsWithErrorCode(ErrorCodes.ERROR_CODES.NAME_IN_USE.name(), idX, "Global Access group named %s already exists.", new Object[]{name});
         } catch (ADAMServerException ase) {
            throw FaultUtil.createUnexpectedFault(ase, "Unable to write new global access group to LDAP", new Object[0]);
         }

         // The flag is set only after the LDAP write succeeds, so the added-folder event is sent
         // only for a stored group. Any fault before this point logs the error and then
         // propagates.
         succeeded = true;
         result = idX;
      } finally {
         if (succeeded) {
            Event event = events.create(EventType.ADMIN_GLOBAL_FOLDER_ADDED, this.apiCtx);
            event.put(EventAttribute.PROP_GLOBAL_FOLDER_NAME, name);
            events.send(event);
         } else {
            log.error("Failed to add global access group.");
         }

      }

      return result;
   }

   /**
    * The checks run in this order: the group must exist, it must not be the root, the caller needs
    * FOLDER_MANAGEMENT on it, and it must not be in use. Only then is the folder's subtree
    * removed.
    */
   public void delete(GlobalAccessGroupId entityId) throws ADAMServerException {
      boolean succeeded = false;
      GlobalAccessGroupIdX idx = new GlobalAccessGroupIdX(entityId);
      FederationUtil.enforcePodFederationInitialized();

      try {
         if (!checkGlobalFolderExists(this.apiCtx, idx)) {
            throw FaultUtil.createEntityNotFound(idx, "Global access group does not exist.", new Object[0]);
         } else if (idx.isRoot()) {
            throw FaultUtil.createInvalidRequest("Root global access group cannot be deleted", new Object[0]);
         } else {
            AdamFolder adamGlobalFolder = getAdamGlobalFolder(this.apiCtx, idx.getInternalId());
            PermissionUtil.enforcePrivilege(this.apiCtx, entityId, AdminPrivilege.FOLDER_MANAGEMENT, "Insufficient privilege to delete global access group %s", idx.getName());
            if (!isGlobalAccessGroupDeletable(idx)) {
               throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.GLOBAL_ACCESS_GROUP_IN_USE.name(), "Cannot delete a global access group which is in use.", new Object[0]);
            } else {
               // Each attempt opens a fresh LdapContext with the tree-delete control, so one
               // unbind removes the folder and everything under it. After a NamingException the
               // loop sleeps 100 ms and tries again. The hundredth failure is thrown as an
               // unexpected fault. An interrupted sleep is ignored and the loop continues.
               int attemptCount = 0;

               // Retry the tree delete every 100ms, up to 100 attempts
               while(true) {
                  LdapContext ldapCtx = null;

                  try {
                     ldapCtx = this.vdiCtx.getLdapContext().newInstance(new Control[]{new TreeDeleteControlRequest()});
                     ldapCtx.unbind(adamGlobalFolder.getDn());
                  } catch (NamingException ne) {
                     try {
                        Thread.sleep(100L);
                     } catch (InterruptedException ie) {
                     }

                     ++attemptCount;
                     if (attemptCount < 100) {
                        continue;
                     }

                     throw FaultUtil.createUnexpectedFault(ne, "Failed to delete the global access group", new Object[0]);
                  } finally {
                     // The per-attempt context is closed on every path, and errors on close are
                     // ignored so they cannot hide the delete result.
                     if (ldapCtx != null) {
                        try {
                           ldapCtx.close();
                        } catch (NamingException ne) {
                        }

                     }

                  }

                  if (attemptCount > 0) {
                     // Each retry sleeps 100 ms, so attemptCount / 10 is the approximate wait in
                     // seconds. For example, 5 retries log "0.5s".
                     log.debug("Folder deletion required " + attemptCount + " retries (" + attemptCount / 10.0F + "s)");
                  }

                  // This runs after the unbind and before succeeded is set, so an exception here
                  // counts as a failed delete even though the folder is already gone.
                  this.permMan.refreshMyPermissions(this.vdiCtx);
                  succeeded = true;
                  return;
               }
            }
         }
      } finally {
         if (succeeded) {
            Event event = events.create(EventType.ADMIN_GLOBAL_FOLDER_DELETED, this.apiCtx);
            event.put(EventAttribute.PROP_GLOBAL_FOLDER_NAME, idx.getName());
            events.send(event);
         } else {
            log.error("Failed to delete global access group.");
         }

      }
   }

   /**
    * Same as get(entityId, true), so the caller's view privileges are enforced.
    */
   public GlobalAccessGroup.GlobalAccessGroupInfo get(GlobalAccessGroupId entityId) throws ADAMServerException {
      return this.get(entityId, true);
   }

   /**
    * For the root, info comes from populateRootGlobalFolderInfo. Any other id must resolve to an
    * LDAP folder, or an EntityNotFound fault is thrown. Existence is checked before privileges, so
    * a missing group is reported as not found before any permission fault.
    */
   public GlobalAccessGroup.GlobalAccessGroupInfo get(GlobalAccessGroupId entityId, boolean checkPrivileges) throws ADAMServerException {
      FederationUtil.enforcePodFederationInitialized();
      GlobalAccessGroupIdX idX = new GlobalAccessGroupIdX(entityId);
      String folderDn = idX.getInternalId();
      GlobalAccessGroup.GlobalAccessGroupInfo info = new GlobalAccessGroup.GlobalAccessGroupInfo();
      info.setId(idX);
      AdamFolder adamGlobalFolder = null;
      if (idX.isRoot()) {
         info = this.populateRootGlobalFolderInfo();
      } else {
         adamGlobalFolder = getAdamGlobalFolder(this.apiCtx, folderDn);
         if (adamGlobalFolder == null) {
            throw FaultUtil.createEntityNotFound(entityId, "Could not find global access group with given id", new Object[0]);
         }
      }

      // A caller with GLOBAL_PERMISSION_VIEW skips the per-group FOLDER_VIEW check. list passes
      // false because it has already filtered the folders by permission.
      if (checkPrivileges && !PermissionUtil.checkPrivilege(this.apiCtx, AdminPrivilege.GLOBAL_PERMISSION_VIEW)) {
         FederationUtil.enforcePermission(this.apiCtx, entityId, AdminPrivilege.FOLDER_VIEW, "User does not have the correct privileges to view global folder");
      }

      if (idX.isRoot()) {
         return info;
      } else {
         GlobalAccessGroup.GlobalAccessGroupBase base = new GlobalAccessGroup.GlobalAccessGroupBase();
         GlobalAccessGroup.GlobalAccessGroupData data = new GlobalAccessGroup.GlobalAccessGroupData();
         base.setName(idX.getName());
         base.setDescription(adamGlobalFolder.getDescription());
         // The parent is always reported as the root, matching the rule in create that only the
         // root can be a parent.
         base.setParent(new GlobalAccessGroupIdX(getRootDn()));
         data.isDeletable = this.isGlobalAccessGroupDeletable(idX);
         List<PermissionId> permissions = getPermissionIdsByGlobalFolder(this.apiCtx, idX);
         data.setPermissions(permissions.toArray(new PermissionId[permissions.size()]));
         info.setBase(base);
         info.setData(data);
         info.setRefId(adamGlobalFolder.getObjectGUID());
         return info;
      }
   }

   /**
    * A caller with GLOBAL_PERMISSION_VIEW or FOLDER_VIEW on the root gets the root entry first and
    * then every folder. Any other caller gets only the folders that pass checkPermission, with no
    * root entry. Each folder's info is then built by get without a second privilege check.
    */
   public GlobalAccessGroup.GlobalAccessGroupInfo[] list() throws ADAMServerException {
      FederationUtil.enforcePodFederationInitialized();
      List<GlobalAccessGroup.GlobalAccessGroupInfo> info = new ArrayList<>();
      List<AdamFolder> adamGlobalFolders = AdamGlobalFolderManager.getInstance().getAll(this.apiCtx.getVDIContext());
      if (!PermissionUtil.checkPrivilege(this.apiCtx, AdminPrivilege.GLOBAL_PERMISSION_VIEW) && !FederationUtil.checkPermission(this.apiCtx, new GlobalAccessGroupIdX(getRootDn()), AdminPrivilege.FOLDER_VIEW)) {
         adamGlobalFolders = adamGlobalFolders.stream().filter((adamFolder) -> {
            return this.checkPermission(adamFolder);
         }).collect(Collectors.toList());
      } else {
         info.add(this.populateRootGlobalFolderInfo());
      }

      for (AdamFolder adamGlobalFolder : adamGlobalFolders) {
         info.add(this.get(new GlobalAccessGroupIdX(adamGlobalFolder.getDn()), false));
      }

      // An empty result means the caller can view no group, so a permission fault is raised
      // instead of returning an empty array.
      if (info.isEmpty()) {
         throw FaultUtil.createInsufficientPermission(this.apiCtx, null, AdminPrivilege.FOLDER_VIEW, null, "User does not have the correct privileges to view any global access group");
      } else {
         return info.toArray(new GlobalAccessGroup.GlobalAccessGroupInfo[info.size()]);
      }
   }

   /**
    * Every group DN built by create ends with this root DN.
    */
   public static String getRootDn() {
      return "OU=Groups,DC=vdiglobal,DC=vmware,DC=int";
   }

   /**
    * The root is reported as existing without an LDAP lookup. Any other id exists only when its DN
    * resolves to a folder.
    */
   public static boolean checkGlobalFolderExists(ViewAPIContext ctx, GlobalAccessGroupIdX id) {
      if (id.isRoot()) {
         return true;
      } else {
         return getAdamGlobalFolder(ctx, id.getInternalId()) != null;
      }
   }

   /**
    * The id "/" maps to the root DN. Any other id is looked up in LDAP and its folder's DN is
    * returned, and a lookup error becomes an unexpected fault.
    */
   public static String getDnFromAdamGlobalFolderId(ViewAPIContext ctx, String adamGlobalAccessGroupId) {
      String retVal;
      try {
         retVal = "/".equals(adamGlobalAccessGroupId) ? getRootDn() : AdamGlobalFolderManager.getInstance().getById(ctx.getVDIContext(), adamGlobalAccessGroupId).getDn();
         return retVal;
      } catch (ADAMServerException ase) {
         throw FaultUtil.createUnexpectedFault(ase, "Could not retrieve access group DN from LDAP", new Object[0]);
      }
   }

   /**
    * LDAP errors are wrapped as unexpected faults. Callers treat a null result as "no such
    * folder".
    */
   private static AdamFolder getAdamGlobalFolder(ViewAPIContext ctx, String globalFolderDn) {
      try {
         return (AdamFolder)AdamGlobalFolderManager.getInstance().getByDN(ctx.getVDIContext(), globalFolderDn);
      } catch (ADAMServerException ase) {
         throw FaultUtil.createUnexpectedFault(ase, "Unable to read global access group information from LDAP", new Object[0]);
      }
   }

   /**
    * Builds the root's info in code: the name is "Root", there is no parent, and it is never
    * deletable. Only its permissions and object GUID are read from the directory.
    */
   private GlobalAccessGroup.GlobalAccessGroupInfo populateRootGlobalFolderInfo() {
      GlobalAccessGroup.GlobalAccessGroupBase base = new GlobalAccessGroup.GlobalAccessGroupBase();
      GlobalAccessGroup.GlobalAccessGroupData data = new GlobalAccessGroup.GlobalAccessGroupData();
      base.setName("Root");
      base.setDescription("GLOBAL ROOT FOLDER");
      base.setParent(null);
      data.isDeletable = false;
      GlobalAccessGroupIdX rootGAGIdx = new GlobalAccessGroupIdX(getRootDn());
      List<PermissionId> permissions = getPermissionIdsByGlobalFolder(this.apiCtx, rootGAGIdx);
      data.setPermissions(permissions.toArray(new PermissionId[permissions.size()]));
      GlobalAccessGroup.GlobalAccessGroupInfo info = new GlobalAccessGroup.GlobalAccessGroupInfo();
      info.setId(new GlobalAccessGroupIdX(getRootDn()));
      info.setBase(base);
      info.setData(data);
      info.setRefId(this.getRootGAGObjectGUID());
      return info;
   }

   private String getRootGAGObjectGUID() {
      try {
         return AdamGlobalFolderManager.getInstance().getFolderObjectGUID(this.apiCtx.getVDIContext(), getRootDn());
      } catch (ADAMServerException ase) {
         throw FaultUtil.createUnexpectedFault(ase, "Unable to read global access group guid from LDAP", new Object[0]);
      }
   }

   private static List<PermissionId> getPermissionIdsByGlobalFolder(ViewAPIContext ctx, GlobalAccessGroupIdX globalFolderIdX) {
      return getPermissionIdsByGlobalFolder(ctx, globalFolderIdX, true);
   }

   /**
    * Without GLOBAL_PERMISSION_VIEW, when the check is requested, the list is empty rather than a
    * fault, so get and list still return info without permissions. Otherwise the defined
    * permissions are grouped by global folder and looked up by the folder's ADAM id. Each entry
    * becomes a PermissionIdX built from the user or group SID, the role's cn and this folder.
    */
   private static List<PermissionId> getPermissionIdsByGlobalFolder(ViewAPIContext ctx, GlobalAccessGroupIdX globalFolderIdX, boolean checkForPrivilege) {
      List<PermissionId> retVals = new ArrayList<>();
      if (checkForPrivilege && !PermissionUtil.checkPrivilege(ctx, AdminPrivilege.GLOBAL_PERMISSION_VIEW)) {
         return retVals;
      } else {
         List<AdminPermission> folderPermissions;
         try {
            folderPermissions = (List)PermissionManager_internal.getInstance().getAllDefinedPermissions_internal(ctx.getVDIContext()).getPermissionsForGlobalFolders().get(globalFolderIdX.getAdamFolderId());
         } catch (ADAMServerException ase) {
            throw FaultUtil.createUnexpectedFault(ase, "Error reading permissions", new Object[0]);
         }

         // A folder with no entry in the permissions map has no permissions, so it yields an empty
         // list.
         if (folderPermissions == null) {
            return retVals;
         } else {
            for (AdminPermission permission : folderPermissions) {
               UserOrGroupIdX userIdX = new UserOrGroupIdX(permission.getUserOrGroupSID());
               RoleIdX roleIdX = new RoleIdX(permission.getRole().getCn());
               retVals.add(new PermissionIdX(userIdX, roleIdX, globalFolderIdX));
            }

            return retVals;
         }
      }
   }

   /**
    * A group is deletable only when no global entitlement or global application entitlement
    * references its DN and no role assignment on it has members. For example, zero entitlements
    * plus one assignment with one member gives false.
    */
   private boolean isGlobalAccessGroupDeletable(GlobalAccessGroupIdX idx) throws ADAMServerException {
      AdamFolder adamGlobalFolder = getAdamGlobalFolder(this.apiCtx, idx.getInternalId());
      return this.getGEAndGAECount(adamGlobalFolder) == 0 && !this.hasPermissions(idx.getAdamFolderId()) ? true : false;
   }

   /**
    * Both stores are queried only on the folder-DN attribute and counted with a case-insensitive
    * match on this folder's DN. The method returns the sum of the two counts.
    */
   private int getGEAndGAECount(AdamFolder adamFolder) {
      DALObjectStore globalEntitlementStore = GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT.createObjectStore(this.apiCtx.getDALContext(), AttrDefn.asList(new AttrDefn[]{PermissionUtil.ADMIN_FOLDER_DN}));
      DALObjectStore globalApplicationEntitlementStore = GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT.createObjectStore(this.apiCtx.getDALContext(), AttrDefn.asList(new AttrDefn[]{PermissionUtil.ADMIN_FOLDER_DN}));
      int globalEntitlementCount = globalEntitlementStore.countWithFilter(AttrFilter.EqualsIgnoreCase(PermissionUtil.ADMIN_FOLDER_DN, adamFolder.getDn()));
      int globalApplicationEntitlementCount = globalApplicationEntitlementStore.countWithFilter(AttrFilter.EqualsIgnoreCase(PermissionUtil.ADMIN_FOLDER_DN, adamFolder.getDn()));
      int count = globalEntitlementCount + globalApplicationEntitlementCount;
      return count;
   }

   /**
    * An assignment whose member list is empty does not count, so role assignments that exist but
    * have no members still allow deletion.
    */
   private boolean hasPermissions(String folderId) throws ADAMServerException {
      List<AdamPodAdminRoleAssignment> assignments = AdamPodAdminRoleAssignmentManager.getInstance().getAllAssignmentsOnFolder(this.vdiCtx, folderId);

      for (AdamPodAdminRoleAssignment assignment : assignments) {
         if (!assignment.getMembers().isEmpty()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Filter used by list for callers without global view rights: it keeps a folder only if the
    * caller has FOLDER_VIEW on it through federation.
    */
   private boolean checkPermission(AdamFolder adamGlobalFolder) {
      GlobalAccessGroupId entityId = new GlobalAccessGroupIdX(adamGlobalFolder.getDn());
      return FederationUtil.checkPermission(this.apiCtx, entityId, AdminPrivilege.FOLDER_VIEW);
   }
}
