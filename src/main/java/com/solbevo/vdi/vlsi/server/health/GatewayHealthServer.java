/*
 * Serves gateway health queries. Each call builds a GatewayHealthManager from the context returned
 * by ViewAPIContext.get() and completes the given Future with the result. Any failure is set on
 * that same Future through FaultUtil, so callers see success and error by one path.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.vlsi.binding.vdi.entity.GatewayId;
import com.solbevo.vdi.vlsi.binding.vdi.health.GatewayHealth;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * POJO for GatewayHealth managed type.
 */
public class GatewayHealthServer extends ManagedObjectBase implements GatewayHealth {
   public GatewayHealthServer(String moId, AdapterServer server) {
      super(moId, server);
   }


   @Override
   public void get(GatewayId gatewayId, Future<GatewayHealthInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         // A new manager is built on every call, so this object keeps no health state between
         // requests.
         GatewayHealthManager gatewayHealthManager = new GatewayHealthManager(ctx);
         GatewayHealthInfo gatewayInfo = gatewayHealthManager.get(gatewayId);
         f.set(gatewayInfo);
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void list(Future<GatewayHealthInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         GatewayHealthManager gatewayHealthManager = new GatewayHealthManager(ctx);
         f.set(gatewayHealthManager.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
