// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface UserEntitlement extends ManagedObject {
   void create(@name("base") UserEntitlementBase base, Future<UserEntitlementId> f);

   void createUserEntitlements(@name("bases") UserEntitlementBase[] bases, Future<UserEntitlementId[]> f);

   void delete(@name("entityId") UserEntitlementId entityId, Future<Void> f);

   void deleteUserEntitlements(@name("entityIds") UserEntitlementId[] entityIds, Future<Void> f);

   void get(@name("entityId") UserEntitlementId entityId, Future<UserEntitlementInfo> f);

   void getInfos(@name("entityIds") UserEntitlementId[] entityIds, Future<UserEntitlementInfo[]> f);

   public static class UserEntitlementBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public EntityId resource;
      public UserOrGroupId userOrGroup;

      public EntityId getResource() {
         return resource;
      }

      public void setResource(EntityId resource) {
         this.resource = resource;
      }

      public UserOrGroupId getUserOrGroup() {
         return userOrGroup;
      }

      public void setUserOrGroup(UserOrGroupId userOrGroup) {
         this.userOrGroup = userOrGroup;
      }
   }

   public static class UserEntitlementInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public UserEntitlementBase base;
      public UserEntitlementId id;

      public void setBase(UserEntitlementBase base) {
         this.base = base;
      }

      public void setId(UserEntitlementId id) {
         this.id = id;
      }
   }
}
