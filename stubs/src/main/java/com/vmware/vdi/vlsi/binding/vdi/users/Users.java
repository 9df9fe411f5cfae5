// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.users;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface Users extends ManagedObject {
   void getAccessGroup(Future<ManagedObjectReference> f);

   void getAdUserOrGroup(Future<ManagedObjectReference> f);

   void getAdminUserOrGroup(Future<ManagedObjectReference> f);

   void getEntitledUserOrGroup(Future<ManagedObjectReference> f);

   void getGatewayAccessUserOrGroup(Future<ManagedObjectReference> f);

   void getGlobalAccessGroup(Future<ManagedObjectReference> f);

   void getGlobalSessionQueryService(Future<ManagedObjectReference> f);

   void getPermission(Future<ManagedObjectReference> f);

   void getPolicies(Future<ManagedObjectReference> f);

   void getPrivilege(Future<ManagedObjectReference> f);

   void getRole(Future<ManagedObjectReference> f);

   void getSecondaryCredentials(Future<ManagedObjectReference> f);

   void getSession(Future<ManagedObjectReference> f);

   void getUnauthenticatedAccessUser(Future<ManagedObjectReference> f);

   void getUserEntitlement(Future<ManagedObjectReference> f);
}
