/*
 * Serves single-desktop health lookups as a managed object: each get builds a DesktopHealthManager
 * from the current request's ViewAPIContext and sets its result on the future, while any
 * Throwable, including the manager's entity-not-found fault, is passed to the future through
 * FaultUtil instead of being thrown.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.health.DesktopHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class DesktopHealthServer extends ManagedObjectBase implements DesktopHealth {

   public DesktopHealthServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void get(DesktopId desktopId, Future<DesktopHealthInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         DesktopHealthManager desktopHealthManager = new DesktopHealthManager(ctx);
         f.set(desktopHealthManager.get(desktopId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
