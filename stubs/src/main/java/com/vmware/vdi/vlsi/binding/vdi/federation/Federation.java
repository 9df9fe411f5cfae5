// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.federation;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface Federation extends ManagedObject {
   void getGlobalApplicationEntitlement(Future<ManagedObjectReference> f);

   void getGlobalEntitlement(Future<ManagedObjectReference> f);

   void getPod(Future<ManagedObjectReference> f);

   void getPodAssignment(Future<ManagedObjectReference> f);

   void getPodEndpoint(Future<ManagedObjectReference> f);

   void getPodFederation(Future<ManagedObjectReference> f);

   void getSite(Future<ManagedObjectReference> f);

   void getUserHomeSite(Future<ManagedObjectReference> f);
}
