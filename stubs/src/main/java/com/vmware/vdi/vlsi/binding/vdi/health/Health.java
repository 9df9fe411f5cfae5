// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.health;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

/**
 * Declares thirteen getters, each passing a ManagedObjectReference to its Future, one per health
 * area or monitoring service.
 */
public interface Health extends ManagedObject {
   void getAdDomainHealth(Future<ManagedObjectReference> f);

   void getCertificateSSOConnectorHealth(Future<ManagedObjectReference> f);

   void getConnectionServerHealth(Future<ManagedObjectReference> f);

   void getDesktopHealth(Future<ManagedObjectReference> f);

   void getEventDatabaseHealth(Future<ManagedObjectReference> f);

   void getFarmHealth(Future<ManagedObjectReference> f);

   void getGatewayHealth(Future<ManagedObjectReference> f);

   void getMonitoring(Future<ManagedObjectReference> f);

   void getPodHealth(Future<ManagedObjectReference> f);

   void getSamlAuthenticatorHealth(Future<ManagedObjectReference> f);

   void getSecurityServerHealth(Future<ManagedObjectReference> f);

   void getViewComposerHealth(Future<ManagedObjectReference> f);

   void getVirtualCenterHealth(Future<ManagedObjectReference> f);
}
