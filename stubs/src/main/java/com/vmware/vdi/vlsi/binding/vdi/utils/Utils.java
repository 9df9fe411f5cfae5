// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface Utils extends ManagedObject {
   void getAdContainer(Future<ManagedObjectReference> f);

   void getAdDomain(Future<ManagedObjectReference> f);

   void getAdvancedSettings(Future<ManagedObjectReference> f);

   void getCategoryFolder(Future<ManagedObjectReference> f);

   void getCertificate(Future<ManagedObjectReference> f);

   void getCluster(Future<ManagedObjectReference> f);

   void getImageManagement(Future<ManagedObjectReference> f);

   void getInstantCloneEngineDomainAdministrator(Future<ManagedObjectReference> f);

   void getLogCollectorService(Future<ManagedObjectReference> future);

   void getMessageClient(Future<ManagedObjectReference> f);

   void getResourceSettings(Future<ManagedObjectReference> f);

   void getValidator(Future<ManagedObjectReference> f);

   void getViewComposer(Future<ManagedObjectReference> f);

   void getVirtualCenter(Future<ManagedObjectReference> f);
}
