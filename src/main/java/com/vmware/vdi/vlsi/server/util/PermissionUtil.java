/*
 * Checks and enforces administrator privileges at three levels: globally, on any folder, or on the
 * access group folder that holds a given entity. It also narrows directory query filters to the
 * folders where the caller holds privileges. Entity ids are mapped to folders by handlers kept in
 * a static table keyed by VMODL type; most handlers read a folder DN attribute from the entity's
 * directory record and use a root DN when it is absent. Each enforce method calls its check
 * counterpart and throws an insufficient-permission fault when that returns false. The filter
 * methods turn permitted folder DNs into OR-ed equality filters, or leave the filter untouched
 * when the root folder is among them.
 */
package com.vmware.vdi.vlsi.server.util;

import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.admin.be.roles.MyPermission;
import com.vmware.vdi.admin.be.roles.PermissionManager;
import com.vmware.vdi.admin.be.roles.PermissionManager_internal;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.GlobalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LDAPObjectStoreFactories;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PersistentDiskId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalEntitlement;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.FolderIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalAccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.PersistentDiskIdX;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.federation.GlobalEntitlementManager;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.users.AccessGroupManager;
import com.vmware.vdi.vlsi.server.users.session.SessionEntityDefinition;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PermissionUtil {

   /**
    * Matching mode for checkPrivileges on collections: ALL needs every required privilege present,
    * ATLEAST_ONE needs any one of them.
    */
   public static enum PrivilegeMatchType {
      ALL, ATLEAST_ONE
   }

   /**
    * Resolves an entity id of one kind to the folder that governs its permissions; getKind
    * supplies the key under which registerHandler stores the handler. Implementations narrow the
    * generic return type to a local or a global access group id.
    */
   private interface EntityHandler<T extends EntityId> {
      Class<T> getKind();
      
      <S extends FolderIdX> S getFolderId(ViewAPIContext ctx, T entityId);
   }
   
   /**
    * An access group id names a folder itself, so it is wrapped directly with no directory lookup.
    */
   private static class AccessGroupHandler implements EntityHandler<AccessGroupId> {
      @Override
      public Class<AccessGroupId> getKind() {
         return AccessGroupId.class;
      }

      @Override
      public AccessGroupIdX getFolderId(ViewAPIContext ctx, AccessGroupId entityId) {
         return new AccessGroupIdX(entityId);
      }
   }
   /**
    * Same as the local access group handler: a global access group id already names a global
    * folder and is wrapped without a lookup.
    */
   private static class GlobalAccessGroupHandler implements EntityHandler<GlobalAccessGroupId> {
      @Override
      public Class<GlobalAccessGroupId> getKind() {
         return GlobalAccessGroupId.class;
      }

      @Override
      public GlobalAccessGroupIdX getFolderId(ViewAPIContext ctx, GlobalAccessGroupId entityId) {
         return new GlobalAccessGroupIdX(entityId);
      }
   }
   private static class DesktopHandler implements EntityHandler<DesktopId> {
      @Override
      public Class<DesktopId> getKind() {
         return DesktopId.class;
      }

      @Override
      public AccessGroupIdX getFolderId(ViewAPIContext ctx, DesktopId desktopId) {
         // The folder DN of a desktop is read from its desktop entitlement record through the
         // shared lookup helper.
         DesktopIdX idX = new DesktopIdX(desktopId);
         return PermissionUtil.getFolderIdFromEntityId(ctx, LocalLDAPObjectStoreFactories.DESKTOP_ENTITLEMENT, ADMIN_FOLDER_DN, idX);
      }
   }
   
   private static class MachineHandler implements EntityHandler<MachineId> {
      @Override
      public Class<MachineId> getKind() {
         return MachineId.class;
      }

      @Override
      public AccessGroupIdX getFolderId(ViewAPIContext ctx, MachineId machineId) {
         MachineIdX idX = new MachineIdX(machineId);
         // Only assigned machines are looked up in the machine store; every other machine type is
         // rejected with IllegalArgumentException rather than a fault.
         if (MachineIdX.MachineType.AssignedMachine == idX.getMachineType()) {
            return PermissionUtil.getFolderIdFromEntityId(ctx, LocalLDAPObjectStoreFactories.MACHINE, ADMIN_FOLDER_DN, idX);
         } else {
            throw new IllegalArgumentException("Cannot get access group for non-assigned machines");
         }
      }
   }
   
   private static class FarmHandler implements EntityHandler<FarmId> {
      @Override
      public Class<FarmId> getKind() {
         return FarmId.class;
      }

      @Override
      public AccessGroupIdX getFolderId(ViewAPIContext ctx, FarmId entityId) {
         FarmIdX idX = new FarmIdX(entityId);
         return PermissionUtil.getFolderIdFromEntityId(ctx, LocalLDAPObjectStoreFactories.FARM, ADMIN_FOLDER_DN, idX);
      }
   }

   private static class ApplicationHandler implements EntityHandler<ApplicationId> {
      @Override
      public Class<ApplicationId> getKind() {
         return ApplicationId.class;
      }

      @Override
      public AccessGroupIdX getFolderId(ViewAPIContext ctx, ApplicationId entityId) {
         ApplicationIdX idX = new ApplicationIdX(entityId);
         return PermissionUtil.getFolderIdFromEntityId(ctx, LocalLDAPObjectStoreFactories.APPLICATION, ADMIN_FOLDER_DN, idX);
      }
   }

   private static class SessionHandler implements EntityHandler<SessionId> {
      @Override
      public Class<SessionId> getKind() {
         return SessionId.class;
      }

      @Override
      public AccessGroupIdX getFolderId(ViewAPIContext ctx, SessionId entityId) {
         SessionIdX idX = new SessionIdX(entityId);
         // Sessions are read through the classic session entity definition's store instead of an
         // LDAP factory, using the session folder DN attribute rather than ADMIN_FOLDER_DN.
         DALObjectStore sessionDTStore = SessionEntityDefinition.CLASSIC_SESSION_ENTITY.getObjectStore(ctx.getDALContext());
         try {
            String folderDn = (String) sessionDTStore.get(idX.getInternalId()).get(SessionEntityDefinition.CommonSessionAttrDefn.SESSION_FOLDER_DN);
            // A session record without a folder DN is treated as belonging to the local root
            // access group.
            return new AccessGroupIdX(folderDn==null ? AccessGroupManager.getRootDn() : folderDn);
         } catch (ObjectNotFound onf) {
            // A missing session record becomes an entity-not-found fault carrying the session id.
            throw FaultUtil.createEntityNotFound(idX, "Failed to find session");
         } finally {
            sessionDTStore = null;
         }
      }
   }

   private static class RDSServerHandler implements EntityHandler<RDSServerId> {
      @Override
      public Class<RDSServerId> getKind() {
         return RDSServerId.class;
      }

      @Override
      public AccessGroupIdX getFolderId(ViewAPIContext ctx, RDSServerId entityId) {
         RDSServerIdX idX = new RDSServerIdX(entityId);
         // RDS servers are read from the same machine store as assigned machines, keyed by the
         // server's internal id.
         return PermissionUtil.getFolderIdFromEntityId(ctx, LocalLDAPObjectStoreFactories.MACHINE, ADMIN_FOLDER_DN, idX);
      }
   }

   private static class PersistentDiskHandler implements EntityHandler<PersistentDiskId> {
      @Override
      public Class<PersistentDiskId> getKind() {
         return PersistentDiskId.class;
      }

      @Override
      public AccessGroupIdX getFolderId(ViewAPIContext ctx, PersistentDiskId entityId) {
         PersistentDiskIdX idX = new PersistentDiskIdX(entityId);
         return PermissionUtil.getFolderIdFromEntityId(ctx, LocalLDAPObjectStoreFactories.DATA_DISK, ADMIN_FOLDER_DN, idX);
      }
   }

   /**
    * Reads one string attribute from the entity's directory record and wraps it as a local access
    * group id. If the attribute is null, the local root DN from AccessGroupManager is used. For
    * example, a farm whose record has no folder DN resolves to the root group. A missing record
    * raises an entity-not-found fault.
    */
   private static AccessGroupIdX getFolderIdFromEntityId(ViewAPIContext ctx,
         LDAPObjectStoreFactories.LDAPObjectStoreFactory factory,
         AttrDefn<String> attr,
         EntityIdX idX) {
      try {
         // The store is created with only the requested attribute, so the record fetched below
         // carries just that value.
         DALObjectStore store = factory.createObjectStore(ctx.getDALContext(), AttrDefn.asList(
               attr));
         String folderDn = (String) store.get(idX.getInternalId()).get(attr);
         return new AccessGroupIdX(folderDn==null ? AccessGroupManager.getRootDn() : folderDn);
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idX, "Failed to find entity");
      }
   }
   
   /**
    * Global counterpart of getFolderIdFromEntityId. When the attribute is null it falls back to
    * the fixed global root DN literal, the same string addFolderPrivilegesToFilter treats as the
    * global root.
    */
   private static GlobalAccessGroupIdX getGlobalFolderIdFromEntityId(ViewAPIContext ctx,
         LDAPObjectStoreFactories.LDAPObjectStoreFactory factory,
         AttrDefn<String> attr,
         EntityIdX idX) {
      try {
         DALObjectStore store = factory.createObjectStore(ctx.getDALContext(), AttrDefn.asList(
               attr));
         String folderDn = (String) store.get(idX.getInternalId()).get(attr);
         return new GlobalAccessGroupIdX(folderDn==null ? "OU=Groups,DC=vdiglobal,DC=vmware,DC=int" : folderDn);
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(idX, "Failed to find entity");
      }
   }

   private static class GlobalEntitlementHandler implements EntityHandler<GlobalEntitlementId> {
      @Override
      public Class<GlobalEntitlementId> getKind() {
         return GlobalEntitlementId.class;
      }
      
      @Override
      public GlobalAccessGroupIdX getFolderId(ViewAPIContext ctx, GlobalEntitlementId entityId) {
         GlobalEntitlementIdX idX = new GlobalEntitlementIdX(entityId);
         // Global entitlements are read from the global LDAP entitlement store with the same
         // folder DN attribute used for local entities.
         return PermissionUtil.getGlobalFolderIdFromEntityId(ctx, GlobalLDAPObjectStoreFactories.GLOBAL_ENTITLEMENT, 
               ADMIN_FOLDER_DN, idX);
      }
   }

   private static class GlobalApplicationEntitlementHandler implements EntityHandler<GlobalApplicationEntitlementId> {
      @Override
      public Class<GlobalApplicationEntitlementId> getKind() {
         return GlobalApplicationEntitlementId.class;
      }
      
      @Override
      public GlobalAccessGroupIdX getFolderId(ViewAPIContext ctx, GlobalApplicationEntitlementId entityId) {
         GlobalApplicationEntitlementIdX idX = new GlobalApplicationEntitlementIdX(entityId);
         // Global application entitlements use their own global store but resolve folders exactly
         // like global entitlements.
         return PermissionUtil.getGlobalFolderIdFromEntityId(ctx, GlobalLDAPObjectStoreFactories.GLOBAL_APPLICATION_ENTITLEMENT,
               ADMIN_FOLDER_DN, idX);
      }
   }

   
   /**
    * Attribute definition for the admin folder DN stored on entity records; the local and global
    * handlers pass it to the lookup helpers, and callers may use it for filters.
    */
   public static final AttrDefn<String> ADMIN_FOLDER_DN = new AttrDefn<String>("$folderDN", "pae-AdminFolderDN",
         LDAPAttrTransform.STRING, null, new LDAPAttrDefn.LDAPAttrProperty[0]);
   
   /**
    * Shared permission manager singletons; every check below reads effective privilege sets
    * through one of them.
    */
   private static final PermissionManager PERM_MAN = PermissionManager.getInstance();
   private static final PermissionManager_internal INTERNAL_PERM_MAN = PermissionManager_internal.getInstance();
   /**
    * Maps handler kind classes, and at lookup time the runtime type of an id, to VMODL types so
    * both sides of ENTITY_HANDLERS use the same key.
    */
   private static final VmodlTypeMap TYPE_MAP = VmodlTypeMap.Factory.getTypeMap();
   
   /**
    * Filled once by the static block and then only read by getFolderId; it is a plain HashMap, so
    * any later registration would race with lookups.
    */
   private static final Map<VmodlType, EntityHandler<?>> ENTITY_HANDLERS = new HashMap<VmodlType, EntityHandler<?>>();
   
   private static final Logger LOGGER = Logger.getLogger(PermissionUtil.class);

   /**
    * Holds static helpers only, so instantiation is blocked.
    */
   private PermissionUtil()
   {
   }

   /**
    * Registering a second handler for the same kind replaces the first, because put overwrites the
    * key.
    */
   private static void registerHandler(EntityHandler<?> handler) {
      ENTITY_HANDLERS.put(TYPE_MAP.getVmodlType(handler.getKind()), handler);
   }
   
   static {
      // These registrations rely on TYPE_MAP and ENTITY_HANDLERS already being initialized, which
      // holds because their declarations come earlier in the class and static initializers run in
      // textual order.
      registerHandler(new AccessGroupHandler());
      registerHandler(new GlobalAccessGroupHandler());
      registerHandler(new DesktopHandler());
      registerHandler(new MachineHandler());
      registerHandler(new FarmHandler());
      registerHandler(new ApplicationHandler());
      registerHandler(new SessionHandler());
      registerHandler(new RDSServerHandler());
      registerHandler(new PersistentDiskHandler());
      registerHandler(new GlobalEntitlementHandler());
      registerHandler(new GlobalApplicationEntitlementHandler());
   }
   

   /**
    * Returns true as soon as one privilege is held on some folder. A null list gives false. A
    * directory error on one privilege is only logged, and that privilege counts as not held.
    */
   public static boolean checkAtLeastOnePrivilegeOnAnyFolder(ViewAPIContext ctx, List<AdminPrivilege> privileges) {
      if (privileges != null) {
         for (AdminPrivilege privilege: privileges) {
            try {
               if (PERM_MAN.hasPrivilegeOnAnyFolder(ctx.getVDIContext(), privilege)) {
                  return true;
               }
            } catch (ADAMServerException e) {
               // Unlike the other check methods, a server error here does not abort the check; the
               // loop moves on to the next privilege.
               LOGGER.warn("Problem in validating permissions", e);
            }
         }
      }
      return false;
   }

   /**
    * Single-privilege form of the any-folder check, wrapped in a one-element list.
    */
   public static boolean checkPrivilegeOnAnyFolder(ViewAPIContext ctx, AdminPrivilege privilege) {
      return checkAtLeastOnePrivilegeOnAnyFolder(ctx, Collections.singletonList(privilege));
   }
   
   /**
    * Tests global effective privileges and needs every listed privilege. A null list fails when
    * toArray is called on it, and directory errors become an unexpected fault instead of false.
    */
   public static boolean checkPrivileges(ViewAPIContext ctx, List<AdminPrivilege> privileges) {
      try {
         Set<AdminPrivilege> effectivePrivileges = INTERNAL_PERM_MAN.getEffectiveGlobalPrivileges_internal(ctx.getVDIContext());
         return PERM_MAN.testAllRequiredPermissinos(effectivePrivileges, privileges.toArray());
      } catch (ADAMServerException e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to validate permissions");
      }
   }
   
   /**
    * Same as checkPrivileges, but any one listed privilege held globally is enough.
    */
   public static boolean checkAtLeastOnePrivilege(ViewAPIContext ctx, List<AdminPrivilege> privileges) {
      try {
         Set<AdminPrivilege> effectivePrivileges = INTERNAL_PERM_MAN.getEffectiveGlobalPrivileges_internal(ctx.getVDIContext());
         return PERM_MAN.testAtleastOneRequiredPrivilege(effectivePrivileges, privileges.toArray());
      } catch (ADAMServerException e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to validate permissions");
      }
   }

   /**
    * Throws an insufficient-permission fault with no entity and no folder when the global check
    * fails; the message format and arguments are passed through to the fault.
    */
   public static void enforcePrivileges(ViewAPIContext ctx, List<AdminPrivilege> privileges, String messageFormat, Object...args) {
      if (!checkPrivileges(ctx, privileges)) {
         throw FaultUtil.createInsufficientPermission(ctx, null, privileges, null, messageFormat, args);
      }
   }

   public static void enforceAtLeastOnePrivilege(ViewAPIContext ctx, List<AdminPrivilege> privileges, String messageFormat, Object...args) {
      if (!checkAtLeastOnePrivilege(ctx, privileges)) {
         throw FaultUtil.createInsufficientPermission(ctx, null, privileges, null, messageFormat, args);
      }
   }

   public static void enforceAtLeastOnePrivilegeOnAnyFolder(ViewAPIContext ctx, List<AdminPrivilege> privileges, String messageFormat, Object...args) {
      if (!checkAtLeastOnePrivilegeOnAnyFolder(ctx, privileges)) {
         throw FaultUtil.createInsufficientPermission(ctx, null, privileges, null, messageFormat, args);
      }
   }

   /**
    * The entity id is only reported in the fault; the check itself uses global privileges, not the
    * entity's folder.
    */
   public static void enforcePrivileges(ViewAPIContext ctx, EntityId entityId, List<AdminPrivilege> privileges, String messageFormat, Object...args) {
      if (!checkPrivileges(ctx, privileges)) {
         throw FaultUtil.createInsufficientPermission(ctx, entityId, privileges, null, messageFormat, args);
      }
   }

   public static void enforceAtLeastOnePrivilege(ViewAPIContext ctx, EntityId entityId, List<AdminPrivilege> privileges, String messageFormat, Object...args) {
      if (!checkAtLeastOnePrivilege(ctx, privileges)) {
         throw FaultUtil.createInsufficientPermission(ctx, entityId, privileges, null, messageFormat, args);
      }
   }

   /**
    * As with the other entity-id overloads, the id only appears in the fault; the test is the
    * any-folder check.
    */
   public static void enforceAtLeastOnePrivilegeOnAnyFolder(ViewAPIContext ctx, EntityId entityId, List<AdminPrivilege> privileges, String messageFormat, Object...args) {
      if (!checkAtLeastOnePrivilegeOnAnyFolder(ctx, privileges)) {
         throw FaultUtil.createInsufficientPermission(ctx, entityId, privileges, null, messageFormat, args);
      }
   }

   /**
    * One-element list form of checkPrivileges.
    */
   public static boolean checkPrivilege(ViewAPIContext ctx, AdminPrivilege privilege) {
      return checkPrivileges(ctx, Collections.singletonList(privilege));
   }
   
   public static void enforcePrivilege(ViewAPIContext ctx, AdminPrivilege privilege, String messageFormat, Object...args) {
      if (!checkPrivilege(ctx, privilege)) {
         throw FaultUtil.createInsufficientPermission(ctx, null, privilege, null, messageFormat, args);
      }
   }

   /**
    * Global single-privilege check, with the entity id recorded in the fault only.
    */
   public static void enforcePrivilege(ViewAPIContext ctx, EntityId entityId, AdminPrivilege privilege, String messageFormat, Object...args) {
      if (!checkPrivilege(ctx, privilege)) {
         throw FaultUtil.createInsufficientPermission(ctx, entityId, privilege, null, messageFormat, args);
      }
   }

   /**
    * Chooses the handler from the id's runtime VMODL type, so a subclass id needs its own
    * registration. An id of an unregistered type raises IllegalArgumentException naming the WSDL
    * type. Handlers may also throw entity-not-found faults.
    */
   public static <T extends EntityId> FolderIdX getFolderId(ViewAPIContext ctx, T entityId) {
      VmodlType type = TYPE_MAP.getDynamicVmodlType(entityId);
      @SuppressWarnings("unchecked")
      EntityHandler<? super T> handler = (EntityHandler<? super T>) ENTITY_HANDLERS.get(type);
      if (handler == null) {
         throw new IllegalArgumentException("No handler for type: " + type.getWsdlName());
      } else {
         return handler.getFolderId(ctx, entityId);
      }
   }
   
   /**
    * Tests every privilege against the effective set for the entity's folder, addressed by its
    * ADAM folder id. When the manager returns no set for that folder, the root folder "/" is used
    * instead.
    */
   private static boolean checkFolderPrivileges(ViewAPIContext ctx, List<AdminPrivilege> privileges, FolderIdX folderIdX) {
      VDIContext vdiCtx = ctx.getVDIContext();
      String folderId = folderIdX.getAdamFolderId();
      try {
         Set<AdminPrivilege> effectiveFolderPrivileges = INTERNAL_PERM_MAN.getEffectivePrivilegesForFolder_internal(
               vdiCtx, folderId);
         // A null set means nothing is recorded for this folder, so the check falls back to the
         // root folder's privileges.
         if (effectiveFolderPrivileges == null) {
            effectiveFolderPrivileges = INTERNAL_PERM_MAN.getEffectivePrivilegesForFolder_internal(
                  vdiCtx, "/");
         }
         return PERM_MAN.testAllRequiredPermissinos(effectiveFolderPrivileges, privileges.toArray());
      } catch (ADAMServerException e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to validate permissions");
      }
   }
   
   /**
    * Folder check that passes when any one listed privilege is held, with the same fallback to "/"
    * as checkFolderPrivileges.
    */
   private static boolean checkAtLeastOneFolderPrivilege(ViewAPIContext ctx, List<AdminPrivilege> privileges, FolderIdX folderIdX) {
      VDIContext vdiCtx = ctx.getVDIContext();
      String folderId = folderIdX.getAdamFolderId();
      try {
         Set<AdminPrivilege> effectiveFolderPrivileges = INTERNAL_PERM_MAN.getEffectivePrivilegesForFolder_internal(
               vdiCtx, folderId);
         if (effectiveFolderPrivileges == null) {
            effectiveFolderPrivileges = INTERNAL_PERM_MAN.getEffectivePrivilegesForFolder_internal(
                  vdiCtx, "/");
         }
         return PERM_MAN.testAtleastOneRequiredPrivilege(effectiveFolderPrivileges, privileges.toArray());
      } catch (ADAMServerException e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to validate permissions");
      }
   }

   /**
    * Resolves the entity's folder first, so lookup faults surface before any privilege test.
    */
   public static boolean checkEntityPrivileges(ViewAPIContext ctx, EntityId entityId, List<AdminPrivilege> privileges) {
      return checkFolderPrivileges(ctx, privileges, getFolderId(ctx, entityId));
   }

   public static boolean checkAtLeastOneEntityPrivilege(ViewAPIContext ctx, EntityId entityId, List<AdminPrivilege> privileges) {
      return checkAtLeastOneFolderPrivilege(ctx, privileges, getFolderId(ctx, entityId));
   }

   /**
    * The resolved folder is kept and passed to the fault, so the error names both the entity and
    * its folder.
    */
   public static void enforceEntityPrivileges(ViewAPIContext ctx, EntityId entityId, List<AdminPrivilege> privileges, String messageFormat, Object...args) {
      FolderIdX folderId = getFolderId(ctx, entityId);
      if (!checkFolderPrivileges(ctx, privileges, folderId)) {
         throw FaultUtil.createInsufficientPermission(ctx, entityId, privileges, folderId, messageFormat, args);
      }
   }
   
   public static void enforceAtLeastOneEntityPrivilege(ViewAPIContext ctx, EntityId entityId, List<AdminPrivilege> privileges, String messageFormat, Object...args) {
      FolderIdX folderId = getFolderId(ctx, entityId);
      if (!checkAtLeastOneFolderPrivilege(ctx, privileges, folderId)) {
         throw FaultUtil.createInsufficientPermission(ctx, entityId, privileges, folderId, messageFormat, args);
      }
   }

   /**
    * Single-privilege form of checkEntityPrivileges.
    */
   public static boolean checkEntityPrivilege(ViewAPIContext ctx, EntityId entityId, AdminPrivilege privilege) {
      return checkFolderPrivileges(ctx, Collections.singletonList(privilege), getFolderId(ctx, entityId));
   }

   public static void enforceEntityPrivilege(ViewAPIContext ctx, EntityId entityId, AdminPrivilege privilege, String messageFormat, Object...args) {
      FolderIdX folderId = getFolderId(ctx, entityId);
      if (!checkFolderPrivileges(ctx, Collections.singletonList(privilege), folderId)) {
         throw FaultUtil.createInsufficientPermission(ctx, entityId, privilege, folderId, messageFormat, args);
      }
   }

   /**
    * Returns true for the first entity whose folder grants the privilege. A null or empty
    * collection gives false. Folders are resolved one by one, so a failing lookup on an early
    * entity throws before later entities are tried.
    */
   public static boolean checkPrivilegeForAtLeastOneEntity(ViewAPIContext ctx,
                                                           Collection<? extends EntityId> entityIds,
                                                           AdminPrivilege privilege) {
      if (entityIds == null) {
         return false;
      }

      for (EntityId entityId: entityIds) {
         FolderIdX folderId = getFolderId(ctx, entityId);
         if (checkFolderPrivileges(ctx, Collections.singletonList(privilege), folderId)) {
            return true;
         }
      }
      return false;
   }

   public static void enforcePrivilegeForAtLeastOneEntity(ViewAPIContext ctx,
         Collection<? extends EntityId> entityIds, AdminPrivilege privilege, String messageFormat,
         Object... args) {
      if (!checkPrivilegeForAtLeastOneEntity(ctx, entityIds, privilege)) {
         // No single entity is named in the fault because the privilege failed for the whole
         // collection.
         throw FaultUtil.createInsufficientPermission(ctx, null, privilege, null, messageFormat, args);
      }
   }

   /**
    * Requires a non-empty list, since the first privilege alone decides whether global or local
    * folders are used. Without permitted folders it throws NoPossibleResults. With the root among
    * them, the filter is returned as is, so null stays null. Otherwise the filter matches any
    * permitted DN, for example folders A and B give Or(attr equals A, attr equals B), ANDed with
    * the caller's filter when present.
    */
   public static AttrFilter addFolderPrivilegesToFilter(
         ViewAPIContext ctx,
         List<AdminPrivilege> privileges,
         AttrDefn<String> folderDnAttrDefn,
         AttrFilter filter) throws DALQueryHandler.NoPossibleResults {

      Set<String> folderDns;
      String rootDN;

      boolean isGlobalFolderPrivilege = privileges.get(0).isGlobalAccessGroupApplicablePrivilege();
      if (isGlobalFolderPrivilege) {
         folderDns = PermissionUtil.getPermittedGlobalFolderDNs(ctx, privileges);
         rootDN = "OU=Groups,DC=vdiglobal,DC=vmware,DC=int";
      } else {
         folderDns = AccessGroupManager.getPermittedFolderDNs(ctx, privileges);
         rootDN = AccessGroupManager.getRootDn();
      }

      // The root check uses Set.contains, so it matches only when the permitted DN has the same
      // case as the root literal.
      if (folderDns == null || folderDns.isEmpty()) {
         throw new DALQueryHandler.NoPossibleResults();
      } else if (folderDns.contains(rootDN)) {

         // If privs on root, then everything is ok - do not add a filter
         return filter;
      } else {
         List<AttrFilter> folderFilters = new ArrayList<AttrFilter>();
         for (String folderDn: folderDns) {
            // Matching is case-insensitive, so a folder DN stored with different casing still
            // passes.
            folderFilters.add(AttrFilter.EqualsIgnoreCase(folderDnAttrDefn, folderDn));
         }
         AttrFilter folderFilter = AttrFilter.Or(folderFilters);
         return filter==null ? folderFilter : AttrFilter.And(folderFilter, filter);
      }
   }

   /**
    * Builds one folder filter per privilege and ORs them. A privilege with no permitted folders is
    * skipped, because its NoPossibleResults is caught. A privilege held on the root ends the
    * method at once and returns the caller's filter unchanged. If every privilege was skipped,
    * NoPossibleResults is thrown.
    */
   public static AttrFilter addAtLeastOneFolderPrivilegeToFilter(
         ViewAPIContext ctx,
         List<AdminPrivilege> privileges,
         AttrDefn<String> folderDnAttrDefn,
         AttrFilter filter) throws DALQueryHandler.NoPossibleResults {
      List<AttrFilter> privFilterList = new ArrayList<AttrFilter>();
      for (AdminPrivilege privilege: privileges) {
         try {
            // Passing null as the base filter means a null result can only come from the root
            // case, which is how the caller detects it.
            AttrFilter aPrivFilter = addFolderPrivilegeToFilter(ctx, privilege, folderDnAttrDefn, null);
            if (aPrivFilter != null) {
               privFilterList.add(aPrivFilter);
            } else {
               // Root permission on any one privilege makes further filtering pointless, so the
               // caller's filter wins even when other privileges would be narrower.
               return filter;
            }
         } catch (DALQueryHandler.NoPossibleResults npf) {
            // no possible folders
         }
      }

      // Example: privileges P1 and P2, P1 with no folders and P2 with folder A, give Or(attr
      // equals A), ANDed with the caller's filter if there is one.
      if (privFilterList.isEmpty()) {
         throw new DALQueryHandler.NoPossibleResults();
      } else {
         if (filter == null) {
            return AttrFilter.Or(privFilterList);
         } else {
            return AttrFilter.And(filter, AttrFilter.Or(privFilterList));
         }
      }
   }

   /**
    * Same as the throwing overload, except NoPossibleResults becomes an insufficient-permission
    * fault built from the message format and arguments.
    */
   public static AttrFilter addFolderPrivilegesToFilter(
         ViewAPIContext ctx,
         List<AdminPrivilege> privileges,
         AttrDefn<String> folderDnAttrDefn,
         AttrFilter filter,
         String messageFormat,
         Object... args) {
      try {
         filter = addFolderPrivilegesToFilter(ctx, privileges, folderDnAttrDefn, filter);
      } catch (DALQueryHandler.NoPossibleResults npf) {
         throw FaultUtil.createInsufficientPermission(ctx, null, privileges, null, messageFormat, args);
      }
      return filter;
   }

   /**
    * Fault-raising wrapper around the at-least-one filter builder; permission failure is reported
    * against the whole privilege list.
    */
   public static AttrFilter addAtLeastOneFolderPrivilegeToFilter(
         ViewAPIContext ctx,
         List<AdminPrivilege> privileges,
         AttrDefn<String> folderDnAttrDefn,
         AttrFilter filter,
         String messageFormat,
         Object... args) {
      try {
         filter = addAtLeastOneFolderPrivilegeToFilter(ctx, privileges, folderDnAttrDefn, filter);
      } catch (DALQueryHandler.NoPossibleResults npf) {
         throw FaultUtil.createInsufficientPermission(ctx, null, privileges, null, messageFormat, args);
      }
      return filter;
   }

   /**
    * One-element list form; its null result for root permission is what
    * addAtLeastOneFolderPrivilegeToFilter relies on.
    */
   public static AttrFilter addFolderPrivilegeToFilter(
         ViewAPIContext ctx,
         AdminPrivilege privilege,
         AttrDefn<String> folderDnAttrDefn,
         AttrFilter filter)  throws DALQueryHandler.NoPossibleResults {
      return addFolderPrivilegesToFilter(ctx, Collections.singletonList(privilege), folderDnAttrDefn, filter);
   }
   
   public static AttrFilter addFolderPrivilegeToFilter(
         ViewAPIContext ctx,
         AdminPrivilege privilege,
         AttrDefn<String> folderDnAttrDefn,
         AttrFilter filter,
         String messageFormat,
         Object...args) {
      // Delegates to the list form with a one-element list and passes the message format and
      // arguments along to any fault.
      return addFolderPrivilegesToFilter(ctx, Collections.singletonList(privilege), folderDnAttrDefn, filter,
            messageFormat, args);
   }

   /**
    * Only global entitlement ids are checked; any other entity id passes. An entitlement marked
    * cloud-managed may be changed only from a cloud admin session, and otherwise an
    * invalid-request fault is thrown.
    */
   public static void enforceCloudManagedPrivileges(ViewAPIContext ctx, EntityId entityId) {
      if (entityId instanceof GlobalEntitlementId) {
         GlobalEntitlementManager gem = new GlobalEntitlementManager(ctx);
         GlobalEntitlement.GlobalEntitlementInfo ge = gem.get((GlobalEntitlementId) entityId);
         if(ge.base.cloudManaged && !ctx.isCloudAdminSession()){
            throw FaultUtil.createInvalidRequest(
                  "Cloud managed resources cannot be modified from on-premise interfaces");  
         }
      }
   }

   /**
    * Rejects every session that is not a cloud admin session, whatever resource is involved.
    */
   public static void enforceCloudManagedPrivileges(ViewAPIContext ctx, String messageFormat, Object...args) {
      if (!ctx.isCloudAdminSession()) {
         throw FaultUtil.createInvalidRequest(messageFormat, args);
      }
   }

   /**
    * Checks privileges on the root global folder only; the entity id just goes into the fault.
    */
   public static void enforceGlobalFolderPrivilege(ViewAPIContext ctx, EntityId entityId, AdminPrivilege privilege, String messageFormat, Object...args) {
      if (!checkGlobalFolderPrivileges(ctx, Collections.singletonList(privilege))) {
         throw FaultUtil.createInsufficientPermission(ctx, entityId, privilege, null, messageFormat, args);
      }
   }

   public static void enforceGlobalFolderEntityPrivilege(ViewAPIContext ctx, EntityId entityId, AdminPrivilege privilege, String messageFormat, Object...args) {
      // The folder comes from the entity's handler, so a local entity resolves to a local folder
      // id that is then tested against global folder privileges.
      FolderIdX folderId = getFolderId(ctx, entityId);
      if (!checkGlobalFolderEntityPrivileges(ctx, Collections.singletonList(privilege), folderId)) {
         throw FaultUtil.createInsufficientPermission(ctx, entityId, privilege, folderId, messageFormat, args);
      }
   }
   
   /**
    * Needs every listed privilege in the effective privilege set of the root global folder.
    */
   public static boolean checkGlobalFolderPrivileges(ViewAPIContext ctx, List<AdminPrivilege> privileges) {
      try {
         Set<AdminPrivilege> effectivePrivileges = INTERNAL_PERM_MAN.getEffectiveRootGlobalFolderPrivileges_internal(ctx.getVDIContext());
         return PERM_MAN.testAllRequiredPermissinos(effectivePrivileges, privileges.toArray());
      } catch (ADAMServerException e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to validate permissions");
      }
   }
   
   /**
    * Global-folder version of checkFolderPrivileges: it tests the folder's effective global
    * privileges and falls back to "/" when none are returned.
    */
   public static boolean checkGlobalFolderEntityPrivileges(ViewAPIContext ctx, List<AdminPrivilege> privileges, FolderIdX folderIdX) {
      VDIContext vdiCtx = ctx.getVDIContext();
      String folderId = folderIdX.getAdamFolderId();
      try {
         Set<AdminPrivilege> effectiveFolderPrivileges = INTERNAL_PERM_MAN.getEffectiveGlobalFolderPrivileges_internal(
               vdiCtx, folderId);
         if (effectiveFolderPrivileges == null) {
            effectiveFolderPrivileges = INTERNAL_PERM_MAN.getEffectiveGlobalFolderPrivileges_internal(
                  vdiCtx, "/");
         }
         return PERM_MAN.testAllRequiredPermissinos(effectiveFolderPrivileges, privileges.toArray());
      } catch (ADAMServerException e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to validate permissions");
      }
   }

   /**
    * Keeps each local folder whose effective set holds all the listed privileges and converts its
    * ADAM folder id to a DN. The result is a set, so folders that map to the same DN collapse into
    * one entry.
    */
   public static Set<String> getPermittedLocalFolderDNs(ViewAPIContext ctx, List<AdminPrivilege> privileges) {
      try {

         Map<String, Set<AdminPrivilege>> effectiveLocalFolderPrivileges =
               INTERNAL_PERM_MAN.getEffectiveLocalFolderPrivileges_internal(ctx.getVDIContext());

         // toArray is called again for each folder entry; an empty privilege list lets every
         // folder pass.
         return effectiveLocalFolderPrivileges.entrySet().stream().filter(
               e -> PERM_MAN.testAllRequiredPermissinos(e.getValue(), privileges.toArray())).map(
               Map.Entry::getKey).map(AccessGroupIdX::getDnFromAdamFolderId).collect(Collectors.toSet());
      } catch (ADAMServerException e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to get permitted local access groups");
      }
   }

   /**
    * Global counterpart of getPermittedLocalFolderDNs; it is the source of folders for
    * addFolderPrivilegesToFilter when the first privilege is global-applicable.
    */
   public static Set<String> getPermittedGlobalFolderDNs(ViewAPIContext ctx, List<AdminPrivilege> privileges) {
      try {

         Map<String, Set<AdminPrivilege>> effectiveGlobalFolderPrivileges =
               INTERNAL_PERM_MAN.getEffectiveGlobalFolderPrivileges_internal(ctx.getVDIContext());

         return effectiveGlobalFolderPrivileges.entrySet().stream().filter(
               e -> PERM_MAN.testAllRequiredPermissinos(e.getValue(), privileges.toArray())).map(
               Map.Entry::getKey).map(GlobalAccessGroupIdX::getDnFromAdamFolderId).collect(Collectors.toSet());
      } catch (ADAMServerException e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to get permitted global access groups");
      }
   }

   /**
    * Throws an insufficient-permission fault naming no entity when no entity in the collection
    * grants the privilege on its global folder.
    */
   public static void enforceGlobalPrivilegeForAtLeastOneEntity(
         ViewAPIContext ctx, Collection<? extends EntityId> entityIds,
         AdminPrivilege privilege, String messageFormat,
         Object... args) {
      if (!checkGlobalPrivilegeForAtLeastOneEntity(ctx, entityIds, privilege)) {
         throw FaultUtil.createInsufficientPermission(ctx, null, privilege, null, messageFormat, args);
      }
   }

   /**
    * Like checkPrivilegeForAtLeastOneEntity but tests global folder privileges, stopping at the
    * first match and returning false for null or empty input.
    */
   public static boolean checkGlobalPrivilegeForAtLeastOneEntity(
         ViewAPIContext ctx,
         Collection<? extends EntityId> entityIds,
         AdminPrivilege privilege) {
      if (entityIds == null) {
         return false;
      }

      for (EntityId entityId: entityIds) {
         FolderIdX folderId = getFolderId(ctx, entityId);
         if (checkGlobalFolderEntityPrivileges(ctx, Collections.singletonList(privilege), folderId)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Pure set test with no directory access. Null inputs give false. Under ALL an empty required
    * collection gives true, while under ATLEAST_ONE it gives false. Example: effective {X, Y},
    * required {X, Z}, ALL stops at Z and returns false, and ATLEAST_ONE returns true on X.
    */
   public static boolean checkPrivileges(
         Collection<AdminPrivilege> effectivePrivileges,
         Collection<AdminPrivilege> requiredPrivileges,
         PrivilegeMatchType matchType) {
      if (effectivePrivileges == null || requiredPrivileges == null) {
         return false;
      }
      switch (matchType) {
         case ALL:
            boolean isAllMatch = true;
            for (AdminPrivilege requiredPrivilege: requiredPrivileges) {
               if (!effectivePrivileges.contains(requiredPrivilege)) {
                  isAllMatch = false;
                  break;
               }
            }
            return isAllMatch;

         case ATLEAST_ONE:
         // Any match type other than ALL, including ATLEAST_ONE, gets any-one semantics.
         default:
            for (AdminPrivilege requiredPrivilege: requiredPrivileges) {
               if (effectivePrivileges.contains(requiredPrivilege)) {
                  return true;
               }
            }
            return false;
      }
   }

   /**
    * Works from the permissions cached on the context rather than querying the permission manager,
    * and returns the DNs of the local folders whose privileges match under the chosen mode.
    */
   public static Set<String> getMyLocalAccessGroupDNs(VDIContext ctx, Collection<AdminPrivilege> privilegesToMatch, PrivilegeMatchType privilegeMatchType) {

      // The cast assumes the context's permissions are a MyPermission; any other type throws
      // ClassCastException.
      MyPermission permissions = (MyPermission)ctx.getMyPermissions();
      Map<String, Set<AdminPrivilege>> folderPrivsMap = permissions.getEffectivePrivileges();

      Set<String> accessGroupDNs = new HashSet<>();
      for (Map.Entry<String, Set<AdminPrivilege>> folderPrivilegesInfo : folderPrivsMap.entrySet()) {
         if (PermissionUtil.checkPrivileges(
               folderPrivilegesInfo.getValue(),
               privilegesToMatch,
               privilegeMatchType)) {
            accessGroupDNs.add(AccessGroupIdX.getDnFromAdamFolderId(folderPrivilegesInfo.getKey()));
         }
      }

      return accessGroupDNs;
   }

   /**
    * Global-folder version of getMyLocalAccessGroupDNs, reading the cached global folder
    * privileges and converting keys with the global id helper.
    */
   public static Set<String> getMyGlobalAccessGroupDNs(VDIContext ctx, Collection<AdminPrivilege> privilegesToMatch, PrivilegeMatchType privilegeMatchType) {

      MyPermission permissions = (MyPermission)ctx.getMyPermissions();
      Map<String, Set<AdminPrivilege>> folderPrivsMap = permissions.getEffectiveGlobalFolderPrivileges();

      Set<String> accessGroupDNs = new HashSet<>();
      for (Map.Entry<String, Set<AdminPrivilege>> folderPrivilegesInfo : folderPrivsMap.entrySet()) {
         if (PermissionUtil.checkPrivileges(
               folderPrivilegesInfo.getValue(),
               privilegesToMatch,
               privilegeMatchType)) {
            accessGroupDNs.add(GlobalAccessGroupIdX.getDnFromAdamFolderId(folderPrivilegesInfo.getKey()));
         }
      }

      return accessGroupDNs;
   }

   /**
    * Returns the local root DN literal when the set holds it in any casing, else null; null input
    * also gives null.
    */
   public static String getRootAccessGroupDN(Set<String> localAccessDNs) {
      if (localAccessDNs == null) {
         return null;
      }

      // The comparison ignores case, but the return value is always the literal's own casing, not
      // the caller's string.
      if (localAccessDNs.stream().filter(dn -> dn.equalsIgnoreCase("OU=Groups,DC=vdi,DC=vmware,DC=int")).count() >= 1) {
            return "OU=Groups,DC=vdi,DC=vmware,DC=int";
      } else {
         return null;
      }
   }

   /**
    * Super admin means holding the ADMINISTRATOR privilege on the root folder "/"; directory
    * errors become an unexpected fault.
    */
   public static boolean isSuperAdmin(VDIContext vdiCtx) {
      try {
         Set<AdminPrivilege> effectiveFolderPrivileges = INTERNAL_PERM_MAN.getEffectivePrivilegesForFolder_internal(
               vdiCtx, "/");
         return effectiveFolderPrivileges.contains(AdminPrivilege.ADMINISTRATOR);
      } catch (ADAMServerException ase) {
         throw FaultUtil.createUnexpectedFault(ase,
               "Error finding effective privileges for the admin.");
      }
   }
}
