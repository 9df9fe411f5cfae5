// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface Service extends ManagedObject {
   void getAuthenticationManager(Future<ManagedObjectReference> f);

   void getDesktopTask(Future<ManagedObjectReference> f);

   void getFederation(Future<ManagedObjectReference> f);

   void getHealth(Future<ManagedObjectReference> f);

   void getHelpdesk(Future<ManagedObjectReference> f);

   void getInfrastructure(Future<ManagedObjectReference> f);

   void getQueryService(Future<ManagedObjectReference> f);

   void getResources(Future<ManagedObjectReference> f);

   void getTask(Future<ManagedObjectReference> f);

   void getUsers(Future<ManagedObjectReference> f);

   void getUtils(Future<ManagedObjectReference> f);
}
