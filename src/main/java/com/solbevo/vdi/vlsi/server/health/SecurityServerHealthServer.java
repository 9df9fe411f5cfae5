/*
 * Exposes get and list for security server health on a managed object, built the same way as the
 * SAML health server. Because the manager throws UnsupportedOperationException on every call,
 * f.set is never reached. Instead the catch block always passes that exception to
 * FaultUtil.setExceptionInFuture, and callers receive it through the future.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.vlsi.binding.vdi.entity.SecurityServerId;
import com.solbevo.vdi.vlsi.binding.vdi.health.SecurityServerHealth;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class SecurityServerHealthServer
    extends
      ManagedObjectBase
    implements
      SecurityServerHealth {

  public SecurityServerHealthServer(String moId, AdapterServer server) {
    super(moId, server);
  }

  @Override
  public void get(SecurityServerId id,
      Future<SecurityServerHealthInfo> f) {
    try {
      // The context is fetched and the manager built on each call, even though the manager ignores
      // both.
      ViewAPIContext ctx = ViewAPIContext.get();
      SecurityServerHealthManager mgr = new SecurityServerHealthManager(ctx);
      f.set(mgr.get(id));
    } catch (Throwable t) {
      FaultUtil.setExceptionInFuture(f, t);
    }
  }

  @Override
  public void list(Future<SecurityServerHealthInfo[]> f) {
    try {
      ViewAPIContext ctx = ViewAPIContext.get();
      SecurityServerHealthManager mgr = new SecurityServerHealthManager(ctx);
      f.set(mgr.list());
    } catch (Throwable t) {
      FaultUtil.setExceptionInFuture(f, t);
    }
  }

}
