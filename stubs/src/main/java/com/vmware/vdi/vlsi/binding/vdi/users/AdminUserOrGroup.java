// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PermissionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface AdminUserOrGroup extends ManagedObject {
   public static class AdminUserOrGroupInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ADUserOrGroup.ADUserOrGroupBase base;
      public UserOrGroupId id;
      public AdminUserOrGroupPermissionData permissionData;

      public ADUserOrGroup.ADUserOrGroupBase getBase() {
         return base;
      }

      public void setBase(ADUserOrGroup.ADUserOrGroupBase base) {
         this.base = base;
      }

      public UserOrGroupId getId() {
         return id;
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

      public GlobalAdminUserOrGroupPrivilegesInfo[] getGlobalPrivilegesInfo() {
         return globalPrivilegesInfo;
      }

      public void setGlobalPrivilegesInfo(GlobalAdminUserOrGroupPrivilegesInfo[] globalPrivilegesInfo) {
         this.globalPrivilegesInfo = globalPrivilegesInfo;
      }

      public Boolean getHelpdeskAdmin() {
         return helpdeskAdmin;
      }

      public void setHelpdeskAdmin(Boolean helpdeskAdmin) {
         this.helpdeskAdmin = helpdeskAdmin;
      }

      public UserOrGroupId getId() {
         return id;
      }

      public void setId(UserOrGroupId id) {
         this.id = id;
      }

      public AdminUserOrGroupPrivilegesInfo[] getPrivilegesInfo() {
         return privilegesInfo;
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

      public AccessGroupId getAccessGroupId() {
         return accessGroupId;
      }

      public void setAccessGroupId(AccessGroupId accessGroupId) {
         this.accessGroupId = accessGroupId;
      }

      public String getAccessGroupName() {
         return accessGroupName;
      }

      public void setAccessGroupName(String accessGroupName) {
         this.accessGroupName = accessGroupName;
      }

      public AccessGroup.AccessGroupSummaryView[] getChildren() {
         return children;
      }

      public void setChildren(AccessGroup.AccessGroupSummaryView[] children) {
         this.children = children;
      }

      public String[] getPrivileges() {
         return privileges;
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

      public AccessGroup.AccessGroupInfo[] getAccessGroups() {
         return accessGroups;
      }

      public void setAccessGroups(AccessGroup.AccessGroupInfo[] accessGroups) {
         this.accessGroups = accessGroups;
      }

      public AdminUserOrGroupView[] getGroupViews() {
         return groupViews;
      }

      public void setGroupViews(AdminUserOrGroupView[] groupViews) {
         this.groupViews = groupViews;
      }

      public UserOrGroupId getId() {
         return id;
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

      public Permission.PermissionInfo[] getPermissions() {
         return permissions;
      }

      public void setPermissions(Permission.PermissionInfo[] permissions) {
         this.permissions = permissions;
      }

      public Role.RoleInfo[] getRoles() {
         return roles;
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

      public GlobalAccessGroup.GlobalAccessGroupSummaryView[] getChildren() {
         return children;
      }

      public void setChildren(GlobalAccessGroup.GlobalAccessGroupSummaryView[] children) {
         this.children = children;
      }

      public GlobalAccessGroupId getGlobalAccessGroupId() {
         return globalAccessGroupId;
      }

      public void setGlobalAccessGroupId(GlobalAccessGroupId globalAccessGroupId) {
         this.globalAccessGroupId = globalAccessGroupId;
      }

      public String getGlobalAccessGroupName() {
         return globalAccessGroupName;
      }

      public void setGlobalAccessGroupName(String globalAccessGroupName) {
         this.globalAccessGroupName = globalAccessGroupName;
      }

      public String[] getPrivileges() {
         return privileges;
      }

      public void setPrivileges(String[] privileges) {
         this.privileges = privileges;
      }
   }
}
