/*
 * Answers gateway health queries for one gateway or for all of them. Each call reads the current
 * ViewAPIContext, builds a fresh GatewayHealthManager from it, and sets the manager's result on
 * the caller's Future. Any Throwable is handed to FaultUtil so the Future gets a fault instead of
 * a value, and no state is kept between calls.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.vlsi.binding.vdi.entity.GatewayId;
import com.vmware.vdi.vlsi.binding.vdi.health.GatewayHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Implementation of {@link GatewayHealth} MO.
 */
public class GatewayHealthServer extends ManagedObjectBase
   implements GatewayHealth {
   /**
    * Constructor.
    * 
    * @param moId
    *           the managed object id
    * @param server
    */
   public GatewayHealthServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   /**
    * Returns the gateway health information.
    * 
    * @param f
    */
   @Override
   public void get(GatewayId gatewayId, Future<GatewayHealthInfo> f) {
      try {
         // The context is fetched inside the try, so a failure to obtain it also reaches the
         // Future as a fault.
         ViewAPIContext ctx = ViewAPIContext.get();
         GatewayHealthManager gatewayHealthManager = new GatewayHealthManager(
            ctx);
         GatewayHealth.GatewayHealthInfo gatewayInfo = gatewayHealthManager
            .get(gatewayId);
         f.set(gatewayInfo);
      } catch (Throwable t) {
         // Catching Throwable rather than Exception means errors as well as exceptions end up on
         // the Future.
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   public void list(Future<GatewayHealthInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GatewayHealthManager gatewayHealthManager = new GatewayHealthManager(
            ctx);
         // The manager's array is passed on as is, with no filtering here.
         f.set(gatewayHealthManager.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
