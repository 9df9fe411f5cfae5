/*
 * Serves security server health get and list as a managed object by delegating to a fresh
 * SecurityServerHealthManager per call. Because both manager methods throw, every call ends with
 * the UnsupportedOperationException passed into the future through FaultUtil; nothing is thrown to
 * the caller.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.SecurityServerId;
import com.vmware.vdi.vlsi.binding.vdi.health.SecurityServerHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class SecurityServerHealthServer extends ManagedObjectBase implements SecurityServerHealth {

   public SecurityServerHealthServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void get(SecurityServerId id, Future<SecurityServerHealthInfo> f) {
      try {
         // The context is still fetched, so any failure it raises is caught the same way.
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
