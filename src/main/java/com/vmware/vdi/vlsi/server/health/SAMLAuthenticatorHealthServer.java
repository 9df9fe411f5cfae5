/*
 * Serves SAML authenticator health get and list as a managed object. Each call takes the current
 * ViewAPIContext, builds a fresh manager, and sets the result on the future. Any Throwable,
 * including the entity-not-found fault, is handed to the future through FaultUtil instead of being
 * thrown to the caller.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.health.SAMLAuthenticatorHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class SAMLAuthenticatorHealthServer extends ManagedObjectBase implements SAMLAuthenticatorHealth {

   public SAMLAuthenticatorHealthServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void get(SAMLAuthenticatorId id, Future<SAMLAuthenticatorHealthInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         // A new manager per call binds it to the DALContext of the current request's context.
         SAMLAuthenticatorHealthManager mgr = new SAMLAuthenticatorHealthManager(ctx);
         f.set(mgr.get(id));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void list(Future<SAMLAuthenticatorHealthInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         SAMLAuthenticatorHealthManager mgr = new SAMLAuthenticatorHealthManager(ctx);
         f.set(mgr.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
