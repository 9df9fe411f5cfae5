// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PermissionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RoleId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface Permission extends ManagedObject {
   void create(@name("base") PermissionBase base, Future<PermissionId> f);

   void createPermissions(@name("bases") PermissionBase[] bases, Future<PermissionId[]> f);

   void delete(@name("entityId") PermissionId entityId, Future<Void> f);

   void deletePermissions(@name("entityIds") PermissionId[] entityIds, Future<Void> f);

   void get(@name("entityId") PermissionId entityId, Future<PermissionInfo> f);

   void getInfos(@name("entityIds") PermissionId[] entityIds, Future<PermissionInfo[]> f);

   void list(Future<PermissionInfo[]> f);

   public static class PermissionBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupId accessGroup;
      public GlobalAccessGroupId globalAccessGroup;
      public RoleId role;
      public UserOrGroupId userOrGroup;

      public AccessGroupId getAccessGroup() {
         return accessGroup;
      }

      public void setAccessGroup(AccessGroupId accessGroup) {
         this.accessGroup = accessGroup;
      }

      public GlobalAccessGroupId getGlobalAccessGroup() {
         return globalAccessGroup;
      }

      public void setGlobalAccessGroup(GlobalAccessGroupId globalAccessGroup) {
         this.globalAccessGroup = globalAccessGroup;
      }

      public RoleId getRole() {
         return role;
      }

      public void setRole(RoleId role) {
         this.role = role;
      }

      public UserOrGroupId getUserOrGroup() {
         return userOrGroup;
      }

      public void setUserOrGroup(UserOrGroupId userOrGroup) {
         this.userOrGroup = userOrGroup;
      }
   }

   public static class PermissionInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PermissionBase base;
      public PermissionId id;
      public PermissionNamesData namesData;
      public String refId;

      public void setBase(PermissionBase base) {
         this.base = base;
      }

      public void setId(PermissionId id) {
         this.id = id;
      }

      public void setNamesData(PermissionNamesData namesData) {
         this.namesData = namesData;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class PermissionNamesData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String accessGroupName;
      public String globalAccessGroupName;
      public String roleName;
      public String userOrGroupName;

      public void setAccessGroupName(String accessGroupName) {
         this.accessGroupName = accessGroupName;
      }

      public void setGlobalAccessGroupName(String globalAccessGroupName) {
         this.globalAccessGroupName = globalAccessGroupName;
      }

      public void setRoleName(String roleName) {
         this.roleName = roleName;
      }

      public void setUserOrGroupName(String userOrGroupName) {
         this.userOrGroupName = userOrGroupName;
      }
   }
}
