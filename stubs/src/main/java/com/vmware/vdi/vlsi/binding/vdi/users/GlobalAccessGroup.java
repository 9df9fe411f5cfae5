// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PermissionId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface GlobalAccessGroup extends ManagedObject {
   void create(@name("base") GlobalAccessGroupBase base, Future<GlobalAccessGroupId> f);

   void delete(@name("entityId") GlobalAccessGroupId entityId, Future<Void> f);

   void get(@name("entityId") GlobalAccessGroupId entityId, Future<GlobalAccessGroupInfo> f);

   void list(Future<GlobalAccessGroupInfo[]> f);

   public static class GlobalAccessGroupBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String description;
      public String name;
      public GlobalAccessGroupId parent;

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

      public GlobalAccessGroupId getParent() {
         return parent;
      }

      public void setParent(GlobalAccessGroupId parent) {
         this.parent = parent;
      }
   }

   public static class GlobalAccessGroupData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean isDeletable;
      public PermissionId[] permissions;

      public void setPermissions(PermissionId[] permissions) {
         this.permissions = permissions;
      }
   }

   public static class GlobalAccessGroupInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GlobalAccessGroupBase base;
      public GlobalAccessGroupData data;
      public GlobalAccessGroupId id;
      public String refId;

      public void setBase(GlobalAccessGroupBase base) {
         this.base = base;
      }

      public void setData(GlobalAccessGroupData data) {
         this.data = data;
      }

      public void setId(GlobalAccessGroupId id) {
         this.id = id;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class GlobalAccessGroupSummaryView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GlobalAccessGroupId id;
      public String name;

      public void setId(GlobalAccessGroupId id) {
         this.id = id;
      }

      public void setName(String name) {
         this.name = name;
      }
   }
}
