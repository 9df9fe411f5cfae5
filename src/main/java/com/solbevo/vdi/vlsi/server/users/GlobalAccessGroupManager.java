/*
 * Manages global access groups, which are stored as LDAP folders placed directly under one global
 * root folder. It creates them, deletes them with a retrying tree delete, and reads them back as
 * info objects that carry their permissions. Each public operation first calls
 * FederationUtil.enforcePodFederationInitialized and checks privileges for the caller's
 * ViewAPIContext. create and delete set a succeeded flag that their finally block reads, so they
 * send an admin event on success and log an error otherwise. The root group can't be created or
 * deleted. Its info is built from constants, plus a GUID and permissions read from LDAP.
 */
package com.solbevo.vdi.vlsi.server.users;

import com.solbevo.vdi.adamwrapper.adam.AdamGlobalFolderManager;
import com.solbevo.vdi.adamwrapper.adam.AdamPodAdminRoleAssignmentManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMObjectAlreadyExistsException;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.AdamFolder;
import com.solbevo.vdi.adamwrapper.objects.AdamPodAdminRoleAssignment;
import com.solbevo.vdi.admin.be.roles.AdminPermission;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.admin.be.roles.PermissionManager_internal;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.AttrFilter;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.PermissionId;
import com.solbevo.vdi.vlsi.binding.vdi.users.GlobalAccessGroup;
import com.solbevo.vdi.vlsi.cname.vdi.users.GlobalAccessGroupCName;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.GlobalAccessGroupIdX;
import com.solbevo.vdi.vlsi.server.entity.PermissionIdX;
import com.solbevo.vdi.vlsi.server.entity.RoleIdX;
import com.solbevo.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.solbevo.vdi.vlsi.server.federation.FederationUtil;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.solbevo.vdi.vlsi.server.vdi.users.GlobalAccessGroupUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

/**
 * Each instance is bound to one caller's context, and GlobalAccessGroupServer builds a new
 * instance for every request.
 */
public class GlobalAccessGroupManager {
   /**
    * Checks a new group's base fields in create, after the parent checks pass.
    */
   private static final GlobalAccessGroupUtil.GlobalAccessGroupBaseUtil BASE_UTIL = new GlobalAccessGroupUtil.GlobalAccessGroupBaseUtil();
   /**
    * Supplies the field path named in the invalid-argument fault raised for a null parent.
    */
   private static final GlobalAccessGroupCName.GlobalAccessGroupInfoCName GLOBAL_ACCESS_GROUP_INFO_CNAME = new GlobalAccessGroupCName.GlobalAccessGroupInfoCName();
   public static final String GLOBAL_ROOT_FOLDER_DESCRIPTION = "GLOBAL ROOT FOLDER";
   private static final Logger log = Logger.getLogger(GlobalAccessGroupManager.class);
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();
   private final ViewAPIContext apiCtx;
   private final VDIContext vdiCtx;
   private final com.solbevo.vdi.admin.be.roles.PermissionManager permMan;
   private final AdamGlobalFolderManager globalFolderMan;

   /**
    * The permission and folder managers are singletons fetched once here. The two contexts come
    * from the caller.
    */
   public GlobalAccessGroupManager(ViewAPIContext ctx) {
      this.apiCtx = ctx;
      this.vdiCtx = ctx.getVDIContext();
      this.permMan = com.solbevo.vdi.admin.be.roles.PermissionManager.getInstance();
      this.globalFolderMan = AdamGlobalFolderManager.getInstance();
   }

   /**
    * Returns an id derived from the new folder's DN. The name "Root" in any letter case skips
    * every parent check and goes straight to the NAME_IN_USE fault below, because the root already
    * exists.
    */
   public GlobalAccessGroupId create(GlobalAccessGroup.GlobalAccessGroupBase base) {
      // This is set only after the LDAP write succeeds, so a validation, privilege or LDAP fault
      // always ends in the error log instead of an ADMIN_GLOBAL_FOLDER_ADDED event.
      boolean succeeded = false;
      String name = base.getName();
      String description = base.getDescription();
      GlobalAccessGroupId parentId = base.getParent();
      GlobalAccessGroupIdX parentIdX = new GlobalAccessGroupIdX(parentId);
      FederationUtil.enforcePodFederationInitialized();
      // This runs before any argument checks, so a caller without FOLDER_MANAGEMENT on the parent
      // is checked for privilege before the name or parent is looked at.
      PermissionUtil.enforcePrivilege(this.apiCtx, parentId, AdminPrivilege.FOLDER_MANAGEMENT, "Insufficient privilege to add global access group on parent folder :  %s", new Object[]{parentIdX.getName()});

      try {
         if (!"Root".equalsIgnoreCase(name)) {
            if (parentId == null) {
               throw FaultUtil.createInvalidArgument(GLOBAL_ACCESS_GROUP_INFO_CNAME.base.parent, "Global Access group parent Id must not be null. The global root access group cannot be re-created.", new Object[0]);
            }

            // The hierarchy is flat, because groups may only sit directly under the root.
            if (!parentIdX.isRoot()) {
               throw FaultUtil.createInvalidRequest("Global Access group may only be created with the global root folder as a parent.", new Object[0]);
            }

            String adamParentGlobalFolderDn = getRootDn();
            BASE_UTIL.validate(base);
            List<AdamFolder.ContentType> contents = new ArrayList<>();
            contents.add(AdamFolder.ContentType.CONTENT_DESKTOP);
            // The name is placed into the DN as given. For example, "Sales" gives "OU=Sales,"
            // followed by the root DN. The folder holds only desktop content.
            AdamFolder adamGlobalFolder = new AdamFolder(name, "OU=" + name + "," + adamParentGlobalFolderDn, description, null, contents);
            // The id is derived before the write, so the duplicate-name fault below can carry the
            // id of the folder that already exists.
            GlobalAccessGroupIdX idX = new GlobalAccessGroupIdX(adamGlobalFolder.getDn());

            try {
               this.globalFolderMan.create(this.vdiCtx, adamGlobalFolder);
               succeeded = true;
               return idX;
            } catch (ADAMObjectAlreadyExistsException aoaee) {
               throw FaultUtil.createEntityAlreadyExistsWithErrorCode(ErrorCodes.ERROR_CODES.NAME_IN_USE.name(), idX, "Global Access group named %s already exists.", new Object[]{name});
            } catch (ADAMServerException ase) {
               throw FaultUtil.createUnexpectedFault(ase, "Unable to write new global access group to LDAP", new Object[0]);
            }
         }

         // Reached only when the name is "Root".
         throw FaultUtil.createEntityAlreadyExistsWithErrorCode(ErrorCodes.ERROR_CODES.NAME_IN_USE.name(), new GlobalAccessGroupIdX(getRootDn()), "Global Access Group named %s already exists.", new Object[]{"Root"});
      } finally {
         if (succeeded) {
            Event event = events.create(EventType.ADMIN_GLOBAL_FOLDER_ADDED, this.apiCtx);
            event.put(EventAttribute.PROP_GLOBAL_FOLDER_NAME, name);
            events.send(event);
         } else {
            log.error("Failed to add global access group.");
         }

      }
   }

   /**
    * Steps run in this order: existence, root rejection, FOLDER_MANAGEMENT privilege, in-use
    * check, then the LDAP tree delete. An unknown id therefore yields not-found before any
    * privilege check is made.
    */
   public void delete(GlobalAccessGroupId entityId) throws ADAMServerException {
      boolean succeeded = false;
      GlobalAccessGroupIdX idx = new GlobalAccessGroupIdX(entityId);
      FederationUtil.enforcePodFederationInitialized();

      try {
         if (!checkGlobalFolderExists(this.apiCtx, idx)) {
            throw FaultUtil.createEntityNotFound(idx, "Global access group does not exist.", new Object[0]);
         }

         if (!idx.isRoot()) {
            // The folder is read only for its DN, which the unbind needs.
            AdamFolder adamGlobalFolder = getAdamGlobalFolder(this.apiCtx, idx.getInternalId());
            PermissionUtil.enforcePrivilege(this.apiCtx, entityId, AdminPrivilege.FOLDER_MANAGEMENT, "Insufficient privilege to delete global access group %s", new Object[]{idx.getName()});
            // A group counts as in use while any global or application entitlement points at it,
            // or while any role assignment on it has members.
            if (!this.isGlobalAccessGroupDeletable(idx)) {
               throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.GLOBAL_ACCESS_GROUP_IN_USE.name(), "Cannot delete a global access group which is in use.", new Object[0]);
            }

            int attemptCount = 0;

            // Retry the tree delete up to 100 times, 100 ms apart
            while (true) {
               LdapContext ldapCtx = null;

               try {
                  // Each attempt opens a new context that carries the TreeDeleteControlRequest
                  // control and unbinds the folder DN with it. The finally block closes that
                  // context on both success and failure.
                  ldapCtx = this.vdiCtx.getLdapContext().newInstance(new Control[]{new TreeDeleteControlRequest()});
                  ldapCtx.unbind(adamGlobalFolder.getDn());
               } catch (NamingException ne) {
                  try {
                     // An interrupt during the pause is ignored, and the retry count keeps going.
                     Thread.sleep(100L);
                  } catch (InterruptedException e) {
                  }

                  ++attemptCount;
                  // After the 100th failed attempt, about 10 s of pauses in all, the last
                  // NamingException is wrapped in an unexpected fault.
                  if (attemptCount >= 100) {
                     throw FaultUtil.createUnexpectedFault(ne, "Failed to delete the global access group", new Object[0]);
                  }
                  continue;
               } finally {
                  if (ldapCtx != null) {
                     try {
                        ldapCtx.close();
                     } catch (NamingException e) {
                     }
                  }

               }

               if (attemptCount > 0) {
                  // Each retry sleeps 100 ms, so dividing by 10 gives seconds. For example, 25
                  // retries is logged as 2.5s.
                  log.debug("Folder deletion required " + attemptCount + " retries (" + attemptCount / 10.0F + "s)");
               }

               // The caller's permissions are refreshed before success is reported.
               this.permMan.refreshMyPermissions(this.vdiCtx);
               succeeded = true;
               return;
            }
         } else {
            // The root always passes the existence check, so it is rejected here.
            throw FaultUtil.createInvalidRequest("Root global access group cannot be deleted", new Object[0]);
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
    * Checks privileges.
    */
   public GlobalAccessGroup.GlobalAccessGroupInfo get(GlobalAccessGroupId entityId) throws ADAMServerException {
      return this.get(entityId, true);
   }

   /**
    * A missing non-root id gives not-found before the privilege check. A caller with
    * GLOBAL_PERMISSION_VIEW skips the per-folder FOLDER_VIEW check. Passing false skips both
    * checks, which list uses once it has done its own filtering.
    */
   public GlobalAccessGroup.GlobalAccessGroupInfo get(GlobalAccessGroupId entityId, boolean checkPrivileges) throws ADAMServerException {
      FederationUtil.enforcePodFederationInitialized();
      GlobalAccessGroupIdX idX = new GlobalAccessGroupIdX(entityId);
      String folderDn = idX.getInternalId();
      GlobalAccessGroup.GlobalAccessGroupInfo info = new GlobalAccessGroup.GlobalAccessGroupInfo();
      info.setId(idX);
      AdamFolder adamGlobalFolder = null;
      if (idX.isRoot()) {
         // This replaces the object whose id was set above, but the root info sets its own root
         // id.
         info = this.populateRootGlobalFolderInfo();
      } else {
         adamGlobalFolder = getAdamGlobalFolder(this.apiCtx, folderDn);
         if (adamGlobalFolder == null) {
            throw FaultUtil.createEntityNotFound(entityId, "Could not find global access group with given id", new Object[0]);
         }
      }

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
         // The parent is always reported as the root, because create allows no other parent.
         base.setParent(new GlobalAccessGroupIdX(getRootDn()));
         // Each call runs the entitlement counts and the role-assignment lookup to fill
         // isDeletable.
         data.isDeletable = this.isGlobalAccessGroupDeletable(idX);
         List<PermissionId> permissions = getPermissionIdsByGlobalFolder(this.apiCtx, idX);
         data.setPermissions(permissions.toArray(new PermissionId[permissions.size()]));
         info.setBase(base);
         info.setData(data);
         // The reference id is the folder's LDAP objectGUID.
         info.setRefId(adamGlobalFolder.getObjectGUID());
         return info;
      }
   }

   /**
    * Callers with GLOBAL_PERMISSION_VIEW, or with FOLDER_VIEW on the root, get the root info
    * followed by every folder. Other callers get only the folders they have FOLDER_VIEW on, and
    * the root is left out. The result can be empty only in that second case, and then an
    * insufficient-permission fault is raised in place of an empty array.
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
         // Privileges are not checked again here because the filtering above already decided what
         // the caller may see. Each folder is read again by its DN.
         info.add(this.get(new GlobalAccessGroupIdX(adamGlobalFolder.getDn()), false));
      }

      if (info.isEmpty()) {
         throw FaultUtil.createInsufficientPermission(this.apiCtx, null, AdminPrivilege.FOLDER_VIEW, null, "User does not have the correct privileges to view any global access group");
      } else {
         return info.toArray(new GlobalAccessGroup.GlobalAccessGroupInfo[info.size()]);
      }
   }

   public static String getRootDn() {
      return GlobalAccessGroupIdX.ROOT_DN;
   }

   /**
    * The root is taken as existing without an LDAP lookup.
    */
   public static boolean checkGlobalFolderExists(ViewAPIContext ctx, GlobalAccessGroupIdX id) {
      if (id.isRoot()) {
         return true;
      } else {
         return getAdamGlobalFolder(ctx, id.getInternalId()) != null;
      }
   }

   public static String getDnFromAdamGlobalFolderId(ViewAPIContext ctx, String adamGlobalAccessGroupId) {
      try {
         // The id "/" stands for the root and maps to the root DN. Any other id is looked up in
         // LDAP.
         String dn = "/".equals(adamGlobalAccessGroupId) ? getRootDn() : AdamGlobalFolderManager.getInstance().getById(ctx.getVDIContext(), adamGlobalAccessGroupId).getDn();
         return dn;
      } catch (ADAMServerException ase) {
         throw FaultUtil.createUnexpectedFault(ase, "Could not retrieve access group DN from LDAP", new Object[0]);
      }
   }

   /**
    * Wraps ADAMServerException in an unexpected fault, so callers don't need to declare it.
    */
   private static AdamFolder getAdamGlobalFolder(ViewAPIContext ctx, String globalFolderDn) {
      try {
         return (AdamFolder)AdamGlobalFolderManager.getInstance().getByDN(ctx.getVDIContext(), globalFolderDn);
      } catch (ADAMServerException ase) {
         throw FaultUtil.createUnexpectedFault(ase, "Unable to read global access group information from LDAP", new Object[0]);
      }
   }

   /**
    * The name, description, null parent and isDeletable=false are fixed values. Permissions and
    * the GUID are still read from LDAP.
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
    * Without GLOBAL_PERMISSION_VIEW, this returns an empty list when checking is on, instead of
    * failing. Every defined permission is loaded and then indexed by the folder's ADAM id. A
    * folder with no entry gives an empty list. Each permission becomes a triple of user or group
    * SID, role CN and this folder's id.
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

   private boolean isGlobalAccessGroupDeletable(GlobalAccessGroupIdX idx) throws ADAMServerException {
      AdamFolder adamGlobalFolder = getAdamGlobalFolder(this.apiCtx, idx.getInternalId());
      // The folder is read again here, and its DN is used to count entitlements. Role assignments
      // are looked up by the folder's ADAM id.
      return this.getGEAndGAECount(adamGlobalFolder) == 0 && !this.hasPermissions(idx.getAdamFolderId());
   }

   private int getGEAndGAECount(AdamFolder adamFolder) {
      // Both stores are opened with only the admin-folder-DN attribute, which is all the count
      // filters need.
      DALObjectStore globalEntitlementStore = GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT.createObjectStore(this.apiCtx.getDALContext(), AttrDefn.asList(new AttrDefn[]{PermissionUtil.ADMIN_FOLDER_DN}));
      DALObjectStore globalApplicationEntitlementStore = GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT.createObjectStore(this.apiCtx.getDALContext(), AttrDefn.asList(new AttrDefn[]{PermissionUtil.ADMIN_FOLDER_DN}));
      // The DN match ignores case, so a DN stored with different casing is still counted.
      int globalEntitlementCount = globalEntitlementStore.countWithFilter(AttrFilter.EqualsIgnoreCase(PermissionUtil.ADMIN_FOLDER_DN, adamFolder.getDn()));
      int globalApplicationEntitlementCount = globalApplicationEntitlementStore.countWithFilter(AttrFilter.EqualsIgnoreCase(PermissionUtil.ADMIN_FOLDER_DN, adamFolder.getDn()));
      int count = globalEntitlementCount + globalApplicationEntitlementCount;
      return count;
   }

   /**
    * A role assignment on the folder with an empty member list does not count as a permission.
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
    * list uses this filter when the caller can't view all folders.
    */
   private boolean checkPermission(AdamFolder adamGlobalFolder) {
      GlobalAccessGroupId entityId = new GlobalAccessGroupIdX(adamGlobalFolder.getDn());
      return FederationUtil.checkPermission(this.apiCtx, entityId, AdminPrivilege.FOLDER_VIEW);
   }
}
