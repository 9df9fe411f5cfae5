// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PermissionId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface AccessGroup extends ManagedObject {
   void create(@name("accessGroupBase") AccessGroupBase accessGroupBase, Future<AccessGroupId> f);

   void delete(@name("entityId") AccessGroupId entityId, Future<Void> f);

   void get(@name("entityId") AccessGroupId entityId, Future<AccessGroupInfo> f);

   void list(Future<AccessGroupInfo[]> f);

   public static class AccessGroupBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String description;
      public String name;
      public AccessGroupId parent;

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

      public AccessGroupId getParent() {
         return parent;
      }

      public void setParent(AccessGroupId parent) {
         this.parent = parent;
      }
   }

   public static class AccessGroupData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean isDeletable;
      public PermissionId[] permissions;

      public void setPermissions(PermissionId[] permissions) {
         this.permissions = permissions;
      }
   }

   public static class AccessGroupInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupBase base;
      public AccessGroupInfo[] children;
      public AccessGroupData data;
      public AccessGroupId id;
      public String refId;

      public AccessGroupBase getBase() {
         return base;
      }

      public void setBase(AccessGroupBase base) {
         this.base = base;
      }

      public AccessGroupInfo[] getChildren() {
         return children;
      }

      public void setChildren(AccessGroupInfo[] children) {
         this.children = children;
      }

      public void setData(AccessGroupData data) {
         this.data = data;
      }

      public AccessGroupId getId() {
         return id;
      }

      public void setId(AccessGroupId id) {
         this.id = id;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class AccessGroupSummaryView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupId id;
      public String name;

      public void setId(AccessGroupId id) {
         this.id = id;
      }

      public void setName(String name) {
         this.name = name;
      }
   }
}
