/*
 * Identifies a permission given to a user or group for a role on either a local or a global access
 * group. The user or group id is the internal id, and the type hierarchy holds three entries: the
 * role internal id, the access group type name, and the folder's short internal id. The public
 * constructors build that list from typed ids and store the one matching access group id.
 * parseEntityTypeHierarchy turns the three entries back into a RoleIdX and either an
 * AccessGroupIdX or a GlobalAccessGroupIdX.
 */
package com.vmware.vdi.vlsi.server.entity;

import com.vmware.vdi.vlsi.binding.vdi.entity.PermissionId;

import java.util.Arrays;
import java.util.List;

/**
 * Implementation of {@link PermissionX} id binding.
 */
public class PermissionIdX extends LocalEntityIdX implements PermissionId {
   private static final long serialVersionUID = 1L;
   private UserOrGroupIdX userOrGroupId;
   private RoleIdX roleId;
   private boolean isLocalAccessGroup; // false indicates global access group
   /**
    * Exactly one of accessGroupId and globalAccessGroupId is set, matching isLocalAccessGroup; the
    * other stays null.
    */
   private AccessGroupIdX accessGroupId;
   private GlobalAccessGroupIdX globalAccessGroupId;

   /**
    * Access group type.
    */
   public enum AccessGroupType {
      LOCAL, GLOBAL
   }
   
   @Override
   protected String getEntityType() {
      return "Permission";
   }

   /**
    * Builds the hierarchy [roleInternalId, "LOCAL" or "GLOBAL", folderId]. It does not set either
    * access group field, which the public constructors assign right after this call.
    */
   private PermissionIdX(UserOrGroupIdX userOrGroupId, RoleIdX roleId,
                         AccessGroupType accessGroupType, /* accessGroupType identifies the meaning of the folderId */
                         String folderId) {
      super(Arrays.asList(roleId.getInternalId(),
                          accessGroupType.name(),
                          folderId),                           /* folderId is either internalId
                                                                * of local access group, or internalId
                                                                * of the global access group. */
            userOrGroupId.getInternalId());
      this.userOrGroupId = userOrGroupId;
      this.roleId = roleId;
      this.isLocalAccessGroup = accessGroupType == AccessGroupType.LOCAL;
   }
   
   /**
    * Public constructor: allowed to create permission on local access group.
    * @param userOrGroupId
    */
   public PermissionIdX(UserOrGroupIdX userOrGroupId, RoleIdX roleId,
         AccessGroupIdX accessGroupId) {
      // The folder DN is cut to its internal form here, and AccessGroupIdX.toFolderDn expands it
      // again when the hierarchy is parsed.
      this(userOrGroupId, roleId, AccessGroupType.LOCAL, AccessGroupIdX.toInternalId(accessGroupId.getInternalId()));
      this.accessGroupId = accessGroupId;
   }
   
   /**
    * Public constructor: allowed to create permission on global access group.
    * @param userOrGroupId
    */
   public PermissionIdX(UserOrGroupIdX userOrGroupId, RoleIdX roleId,
         GlobalAccessGroupIdX globalAccessGroupId) {
      // Example: a folder DN "OU=Sales,OU=Groups,DC=vdiglobal,DC=vmware,DC=int" is stored as
      // "OU=Sales", and the root DN is stored as "Root". GlobalAccessGroupIdX.toFolderDn maps both
      // back.
      this(userOrGroupId, roleId, AccessGroupType.GLOBAL, GlobalAccessGroupIdX.toInternalId(globalAccessGroupId.getInternalId()));
      this.globalAccessGroupId = globalAccessGroupId;
   }

   public PermissionIdX(PermissionId entityId) {
      super(entityId);
      // The user or group id is rebuilt from the internal id; in this class the role and access
      // group fields are filled only by parseEntityTypeHierarchy.
      this.userOrGroupId = new UserOrGroupIdX(getInternalId());
   }

   public UserOrGroupIdX getUserOrGroupId() {
      return userOrGroupId;
   }
   
   public RoleIdX getRoleId() {
      return roleId;
   }
   
   public boolean isLocalAccessGroup() {
      return isLocalAccessGroup;
   }
   
   public AccessGroupIdX getAccessGroupId() {
      return accessGroupId;
   }
   
   public GlobalAccessGroupIdX getGlobalAccessGroupId() {
      return globalAccessGroupId;
   }
   
   @Override
   protected void parseEntityTypeHierarchy(List<String> typeHierarchy) {
      // Exactly three entries are required, matching the private constructor.
      // AccessGroupType.valueOf throws IllegalArgumentException for any name other than LOCAL or
      // GLOBAL.
      if (typeHierarchy.size() != 3)
         throw new IllegalArgumentException("Malformed entity id hierarchy: " + typeHierarchy);
      this.roleId = new RoleIdX(typeHierarchy.get(0));
      AccessGroupType accessGroupType = AccessGroupType.valueOf(typeHierarchy.get(1));
      if (accessGroupType == AccessGroupType.LOCAL) {
         isLocalAccessGroup = true;
         final String accessGroupDn = AccessGroupIdX.toFolderDn(typeHierarchy.get(2));
         this.accessGroupId = new AccessGroupIdX(accessGroupDn);
      } else {
         final String globalAccessGroupDn = GlobalAccessGroupIdX.toFolderDn(typeHierarchy.get(2));
         this.globalAccessGroupId = new GlobalAccessGroupIdX(globalAccessGroupDn);
      }
   }
}
