/*
 * Exposes desktop health over VMOMI: get builds a DesktopHealthManager from the current
 * ViewAPIContext and sets its result on the Future. Privilege and not-found faults, and any other
 * Throwable, are placed on the Future by FaultUtil instead of being thrown.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.health.DesktopHealth;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * VMOMI server for DesktopHealth interface.
 *
 */
public class DesktopHealthServer extends ManagedObjectBase implements DesktopHealth {
   public DesktopHealthServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void get(DesktopId desktopId, Future<DesktopHealthInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         // A new manager per call opens the LDAP and tracker stores with this request's context.
         DesktopHealthManager desktopHealthManager = new DesktopHealthManager(ctx);
         f.set(desktopHealthManager.get(desktopId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
