/*
 * Serves the AD domain health list call: it builds an ADDomainHealthManager from the current
 * ViewAPIContext and sets its list result on the future. Any Throwable is passed to
 * FaultUtil.setExceptionInFuture instead.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.vlsi.binding.vdi.health.ADDomainHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class ADDomainHealthServer extends ManagedObjectBase implements ADDomainHealth {
   public ADDomainHealthServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   public void list(Future<ADDomainHealthInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         ADDomainHealthManager mgr = new ADDomainHealthManager(ctx);
         f.set(mgr.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }

   }
}
