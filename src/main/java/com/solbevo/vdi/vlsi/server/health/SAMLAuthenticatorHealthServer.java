/*
 * Exposes SAML authenticator health through get and list on a managed object. Each call builds a
 * new manager from the current ViewAPIContext and completes the future with the result. Any
 * Throwable, including the manager's entity-not-found fault, is routed into the future through
 * FaultUtil instead of propagating.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId;
import com.solbevo.vdi.vlsi.binding.vdi.health.SAMLAuthenticatorHealth;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class SAMLAuthenticatorHealthServer extends ManagedObjectBase
    implements
      SAMLAuthenticatorHealth {

  public SAMLAuthenticatorHealthServer(String moId, AdapterServer server) {
    super(moId, server);
  }

  @Override
  public void get(SAMLAuthenticatorId id,
      Future<SAMLAuthenticatorHealthInfo> f) {
    try {
      // The context is fetched per call rather than stored, so each request uses the caller's own
      // context.
      ViewAPIContext ctx = ViewAPIContext.get();
      SAMLAuthenticatorHealthManager mgr =
          new SAMLAuthenticatorHealthManager(ctx);
      f.set(mgr.get(id));
    } catch (Throwable t) {
      FaultUtil.setExceptionInFuture(f, t);
    }

  }

  @Override
  public void list(Future<SAMLAuthenticatorHealthInfo[]> f) {
    try {
      ViewAPIContext ctx = ViewAPIContext.get();
      SAMLAuthenticatorHealthManager mgr =
          new SAMLAuthenticatorHealthManager(ctx);
      f.set(mgr.list());
    } catch (Throwable t) {
      FaultUtil.setExceptionInFuture(f, t);
    }
  }

}
