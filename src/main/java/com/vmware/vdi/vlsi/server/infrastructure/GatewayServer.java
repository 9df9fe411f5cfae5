/*
 * Exposes the gateway API as managed-object methods that delegate to GatewayManager and complete
 * the caller's Future. Each method takes the current ViewAPIContext, builds a new manager for that
 * request, and sets the result. Any Throwable, including faults from permission checks, goes into
 * the Future through FaultUtil instead of leaving the method.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.GatewayId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.Gateway;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Server implementation for the Gateway related APIs.
 */
public class GatewayServer extends ManagedObjectBase implements Gateway {

   /**
    * The managed-object id and adapter server are passed unchanged to the base class.
    */
   public GatewayServer(final String moId, final AdapterServer server) {
      super(moId, server);
   }


   /**
    *  Registers the gateway.
    */
   @Override
   public void register(final GatewaySpec createSpec, final Future<GatewayId> f) {
      try {
         // The context is fetched on every call, so no manager or caller state is shared between
         // requests.
         final ViewAPIContext ctx = ViewAPIContext.get();
         final GatewayManager gatewayManager = new GatewayManager(ctx);
         final GatewayId entityId = gatewayManager.register(createSpec);
         f.set(entityId);
      } catch (final Throwable t) {
         // Every error is delivered through the Future, so the Future is completed on both success
         // and failure.
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override

   public void get(final GatewayId gatewayId, final Future<GatewayInfo> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final GatewayManager gatewayManager = new GatewayManager(ctx);
         final GatewayInfo gatewayInfo = gatewayManager.get(gatewayId);
         f.set(gatewayInfo);
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * Gets the list of gateways.
    */
   @Override

   public void list(final Future<GatewayInfo[]> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final GatewayManager gatewayManager = new GatewayManager(ctx);
         final GatewayInfo[] gatewayInfo = gatewayManager.list();
         f.set(gatewayInfo);
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /*
    * Unregisters the gateway.
    */
   @Override
   public void unregister(final GatewayId entity, final Future<Void> f) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final GatewayManager gatewayManager = new GatewayManager(ctx);

         // Remove the gateway
         gatewayManager.unregister(entity);
         // A Void future is completed with no value once the removal returns.
         f.set();
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
