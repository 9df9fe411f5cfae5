// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.Future;

public interface Infrastructure extends ManagedObject {
   void getAuditEvent(Future<ManagedObjectReference> f);

   void getCeip(Future<ManagedObjectReference> f);

   void getCertificateSSOConnector(Future<ManagedObjectReference> f);

   void getCertificateSSOEnrollmentServer(Future<ManagedObjectReference> f);

   void getConnectionServer(Future<ManagedObjectReference> f);

   void getDiagOperation(Future<ManagedObjectReference> f);

   void getEventDatabase(Future<ManagedObjectReference> f);

   void getGatewayServer(Future<ManagedObjectReference> f);

   void getGlobalSettings(Future<ManagedObjectReference> f);

   void getGssAPIAuthenticator(Future<ManagedObjectReference> f);

   void getJwtToken(Future<ManagedObjectReference> f);

   void getLicense(Future<ManagedObjectReference> f);

   void getNetworkProxyConfiguration(Future<ManagedObjectReference> f);

   void getRadiusAuthenticator(Future<ManagedObjectReference> f);

   void getRcx(Future<ManagedObjectReference> f);

   void getSamlAuthenticator(Future<ManagedObjectReference> f);

   void getSecurityServer(Future<ManagedObjectReference> f);

   void getSyslog(Future<ManagedObjectReference> f);

   void getUrlRedirection(Future<ManagedObjectReference> f);

   void getVirtualCenter(Future<ManagedObjectReference> f);
}
