// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PermissionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface AdminUserOrGroup extends ManagedObject {
   void get(@name("entityId") UserOrGroupId entityId, Future<AdminUserOrGroupInfo> f);

   void getLoginView(Future<AdminUserOrGroupLoginView> f);

   void getLoginViewById(@name("id") UserOrGroupId id, Future<AdminUserOrGroupLoginView> f);

   void getView(@name("entityId") UserOrGroupId entityId, Future<AdminUserOrGroupView> f);

   void list(Future<AdminUserOrGroupInfo[]> f);

   void listViews(Future<AdminUserOrGroupView[]> f);

   public static class AdminUserOrGroupInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ADUserOrGroup.ADUserOrGroupBase base;
      public UserOrGroupId id;
      public AdminUserOrGroupPermissionData permissionData;

      public void setBase(ADUserOrGroup.ADUserOrGroupBase base) {
         this.base = base;
      }

      public void setId(UserOrGroupId id) {
         this.id = id;
      }

      public AdminUserOrGroupPermissionData getPermissionData() {
         return permissionData;
      }

      public void setPermissionData(AdminUserOrGroupPermissionData permissionData) {
         this.permissionData = permissionData;
      }
   }

   public static class AdminUserOrGroupLoginView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GlobalAdminUserOrGroupPrivilegesInfo[] globalPrivilegesInfo;
      public Boolean helpdeskAdmin;
      public UserOrGroupId id;
      public AdminUserOrGroupPrivilegesInfo[] privilegesInfo;

      public void setGlobalPrivilegesInfo(GlobalAdminUserOrGroupPrivilegesInfo[] globalPrivilegesInfo) {
         this.globalPrivilegesInfo = globalPrivilegesInfo;
      }

      public void setHelpdeskAdmin(Boolean helpdeskAdmin) {
         this.helpdeskAdmin = helpdeskAdmin;
      }

      public void setId(UserOrGroupId id) {
         this.id = id;
      }

      public void setPrivilegesInfo(AdminUserOrGroupPrivilegesInfo[] privilegesInfo) {
         this.privilegesInfo = privilegesInfo;
      }
   }

   public static class AdminUserOrGroupPermissionData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PermissionId[] permissions;

      public PermissionId[] getPermissions() {
         return permissions;
      }

      public void setPermissions(PermissionId[] permissions) {
         this.permissions = permissions;
      }
   }

   public static class AdminUserOrGroupPrivilegesInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupId accessGroupId;
      public String accessGroupName;
      public AccessGroup.AccessGroupSummaryView[] children;
      public String[] privileges;

      public void setAccessGroupId(AccessGroupId accessGroupId) {
         this.accessGroupId = accessGroupId;
      }

      public void setAccessGroupName(String accessGroupName) {
         this.accessGroupName = accessGroupName;
      }

      public void setChildren(AccessGroup.AccessGroupSummaryView[] children) {
         this.children = children;
      }

      public void setPrivileges(String[] privileges) {
         this.privileges = privileges;
      }
   }

   public static class AdminUserOrGroupView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroup.AccessGroupInfo[] accessGroups;
      public AdminUserOrGroupView[] groupViews;
      public UserOrGroupId id;
      public AdminUserOrGroupInfo info;
      public Permission.PermissionInfo[] permissions;
      public Role.RoleInfo[] roles;

      public void setAccessGroups(AccessGroup.AccessGroupInfo[] accessGroups) {
         this.accessGroups = accessGroups;
      }

      public void setGroupViews(AdminUserOrGroupView[] groupViews) {
         this.groupViews = groupViews;
      }

      public void setId(UserOrGroupId id) {
         this.id = id;
      }

      public AdminUserOrGroupInfo getInfo() {
         return info;
      }

      public void setInfo(AdminUserOrGroupInfo info) {
         this.info = info;
      }

      public void setPermissions(Permission.PermissionInfo[] permissions) {
         this.permissions = permissions;
      }

      public void setRoles(Role.RoleInfo[] roles) {
         this.roles = roles;
      }
   }

   public static class GlobalAdminUserOrGroupPrivilegesInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GlobalAccessGroup.GlobalAccessGroupSummaryView[] children;
      public GlobalAccessGroupId globalAccessGroupId;
      public String globalAccessGroupName;
      public String[] privileges;

      public void setChildren(GlobalAccessGroup.GlobalAccessGroupSummaryView[] children) {
         this.children = children;
      }

      public void setGlobalAccessGroupId(GlobalAccessGroupId globalAccessGroupId) {
         this.globalAccessGroupId = globalAccessGroupId;
      }

      public void setGlobalAccessGroupName(String globalAccessGroupName) {
         this.globalAccessGroupName = globalAccessGroupName;
      }

      public void setPrivileges(String[] privileges) {
         this.privileges = privileges;
      }
   }
}
