/*
 * Serves the AdvancedSettings managed-object API by delegating each call to one
 * AdvancedSettingsManager built from the handlers given at construction. Each method fetches the
 * caller's ViewAPIContext and runs the manager call. It then completes the future with the result,
 * or with no value for set. Any Throwable is put into the future as a fault instead of propagating
 * to the caller.
 */
package com.solbevo.vdi.vlsi.server.utils.advanced;

import com.solbevo.vdi.vlsi.binding.vdi.EntityId;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.binding.vdi.utils.AdvancedSettings;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class AdvancedSettingsServer extends ManagedObjectBase implements AdvancedSettings {
   private final AdvancedSettingsManager manager;

   public AdvancedSettingsServer(String moId, AdapterServer adapterServer, AdvancedSettingsHandler... handlers) {
      super(moId, adapterServer);
      // Handler registration happens once, here; duplicate entity id types are logged by the
      // manager, not rejected.
      this.manager = new AdvancedSettingsManager(handlers);
   }

   @Override
   public void get(EntityId entityId, String[] keys, Future<MapEntry[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         f.set(this.manager.get(ctx, entityId, keys));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
   @Override
   public void set(EntityId entityId, MapEntry[] values, Future<Void> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         this.manager.set(ctx, entityId, values);
         // The future is completed only after the manager call returns, so a failed update reaches
         // the client as a fault rather than as success.
         f.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void perform(EntityId entityId, String operationName, MapEntry[] parameters, Future<Object> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         f.set(this.manager.perform(ctx, entityId, operationName, parameters));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
