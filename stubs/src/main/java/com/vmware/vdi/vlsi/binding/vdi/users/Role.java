// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.PermissionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RoleId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface Role extends ManagedObject {
   void create(@name("base") RoleBase base, Future<RoleId> f);

   void delete(@name("entityId") RoleId entityId, Future<Void> f);

   void get(@name("entityId") RoleId entityId, Future<RoleInfo> f);

   void list(Future<RoleInfo[]> f);

   void update(@name("entityId") RoleId entityId, @name("updates") MapEntry[] updates, Future<Void> f);

   public static class RoleBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String description;
      public String name;
      public String[] privileges;

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String[] getPrivileges() {
         return privileges;
      }

      public void setPrivileges(String[] privileges) {
         this.privileges = privileges;
      }
   }

   public static class RoleData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean appliesToAccessGroup;
      public Boolean appliesToGlobalAccessGroup;
      public Boolean builtin;
      public PermissionId[] permissions;
      public String type;

      public Boolean getAppliesToAccessGroup() {
         return appliesToAccessGroup;
      }

      public void setAppliesToAccessGroup(Boolean appliesToAccessGroup) {
         this.appliesToAccessGroup = appliesToAccessGroup;
      }

      public Boolean getAppliesToGlobalAccessGroup() {
         return appliesToGlobalAccessGroup;
      }

      public void setAppliesToGlobalAccessGroup(Boolean appliesToGlobalAccessGroup) {
         this.appliesToGlobalAccessGroup = appliesToGlobalAccessGroup;
      }

      public Boolean isBuiltin() {
         return builtin;
      }

      public void setBuiltin(Boolean builtin) {
         this.builtin = builtin;
      }

      public PermissionId[] getPermissions() {
         return permissions;
      }

      public void setPermissions(PermissionId[] permissions) {
         this.permissions = permissions;
      }

      public void setType(String type) {
         this.type = type;
      }
   }

   public static class RoleInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public RoleBase base;
      public RoleData data;
      public RoleId id;
      public String refId;

      public RoleBase getBase() {
         return base;
      }

      public void setBase(RoleBase base) {
         this.base = base;
      }

      public RoleData getData() {
         return data;
      }

      public void setData(RoleData data) {
         this.data = data;
      }

      public RoleId getId() {
         return id;
      }

      public void setId(RoleId id) {
         this.id = id;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }
}
