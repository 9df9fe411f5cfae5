// Stand-in for the admin library's permission (no registry serves it): a role granted to a user or group on an entity.
package com.vmware.vdi.admin.be.roles;

public class AdminPermission {
   private final String userOrGroupSID;
   private final AdminRole role;
   private final AdminEntity entity;

   public AdminPermission(String userOrGroupSID, AdminRole role, AdminEntity entity) {
      this.userOrGroupSID = userOrGroupSID;
      this.role = role;
      this.entity = entity;
   }

   public String getUserOrGroupSID() {
      return userOrGroupSID;
   }

   public AdminRole getRole() {
      return role;
   }

   public AdminEntity getEntity() {
      return entity;
   }
}
