/*
 * Exposes get, set and perform on an entity's advanced settings, each passing ViewAPIContext.get()
 * and its arguments to one AdvancedSettingsManager built from the handler list at construction.
 * Results and any Throwable go back through the Future each method receives, so no exception
 * leaves these methods.
 */
package com.vmware.vdi.vlsi.server.utils.advanced;

import com.vmware.vdi.vlsi.binding.vdi.EntityId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.AdvancedSettings;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

/**
 * Implementation of AdvancedSettings VMODL entity
 */
public class AdvancedSettingsServer extends ManagedObjectBase implements AdvancedSettings
{
   private final AdvancedSettingsManager manager;

   /**
    * Initialize the AdvancedSettings server
    *
    * @param moId
    *           Managed object id
    * @param adapterServer
    *           Adapter server reference
    * @param handlerList
    *           List of handlers to use
    */
   public AdvancedSettingsServer(
            final String moId,
            final AdapterServer adapterServer,
            final AdvancedSettingsHandler... handlerList)
   {
      super(moId, adapterServer);
      // If two handlers share a type, the manager only logs it and the later one in the list
      // replaces the earlier.
      manager = new AdvancedSettingsManager(handlerList);
   }

   @Override
   public void get(final EntityId entityId, final String[] names, final Future<MapEntry[]> f)
   {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         // The privilege check and handler lookup happen in the manager, so a missing privilege or
         // unknown id type arrives here as a thrown fault and is set on the future.
         f.set(manager.get(ctx, entityId, names));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void set(final EntityId entityId, final MapEntry[] values, final Future<Void> f)
   {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         manager.set(ctx, entityId, values);
         // Set returns nothing, so the no-argument set() only signals completion.
         f.set();
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   @Override
   public void perform(
            final EntityId entityId,
            final String operationName,
            final MapEntry[] parameters,
            final Future<Object> f)
   {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         f.set(manager.perform(ctx, entityId, operationName, parameters));
      } catch (final Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
