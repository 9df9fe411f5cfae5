/*
 * Serves the get and list health operations for certificate SSO connectors. Each call builds a
 * CertificateSSOConnectorHealthManager from the current ViewAPIContext and places its result in
 * the caller's Future. Any failure is passed to FaultUtil instead of being thrown.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.CertificateSSOConnectorId;
import com.vmware.vdi.vlsi.binding.vdi.health.CertificateSSOConnectorHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Server implementation of CertificateSSOConnectorHealth interface.
 */
public class CertificateSSOConnectorHealthServer extends ManagedObjectBase implements
      CertificateSSOConnectorHealth {
   public CertificateSSOConnectorHealthServer(String moId, AdapterServer creator) {
      super(moId, creator);
   }


   /**
    * A new manager is built on every call, so nothing is cached between requests. Catching
    * Throwable sends even errors into the future, so the caller is answered through the future
    * rather than by an exception.
    */
   @Override
   public void get(CertificateSSOConnectorId id,
                   Future<CertificateSSOConnectorHealthInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         CertificateSSOConnectorHealthManager mgr = new CertificateSSOConnectorHealthManager(ctx);
         f.set(mgr.get(id));
      } catch (Throwable e) {
         FaultUtil.setExceptionInFuture(f, e);
      }
   }


   @Override
   public void list(Future<CertificateSSOConnectorHealthInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         CertificateSSOConnectorHealthManager mgr = new CertificateSSOConnectorHealthManager(ctx);
         f.set(mgr.list());
      } catch (Throwable e) {
         FaultUtil.setExceptionInFuture(f, e);
      }

   }
}
