/*
 * Serves entitled user or group lookups as a managed object. Each of the six operations takes the
 * ViewAPIContext current for the call, builds a new EntitledUserOrGroupManager on it, and hands
 * the manager's result to the supplied Future. Any Throwable is passed to FaultUtil, which places
 * it in that future, so failures reach the caller through the future and are not thrown from these
 * methods. Single-id and array operations differ only in which manager method they call.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class EntitledUserOrGroupServer extends ManagedObjectBase implements
                                                                 EntitledUserOrGroup {

   /**
    * The managed object id and adapter server go straight to ManagedObjectBase.
    */
   public EntitledUserOrGroupServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.vmware.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup#get(com.vmware
    * .vdi.vlsi.binding.vdi.entity.UserOrGroupId,
    * com.vmware.vim.vmomi.core.Future)
    */
   @Override
   public void get(UserOrGroupId entityId,
         Future<EntitledUserOrGroupInfo> f) {
      try {
         // The context is fetched on each call and the manager is not kept, so each request works
         // with the context of its own call.
         ViewAPIContext ctx = ViewAPIContext.get();
         EntitledUserOrGroupManager manager = new EntitledUserOrGroupManager(ctx);
         f.set(manager.get(entityId, true));
      } catch (Throwable t) {
         // Catching Throwable sends errors as well as faults into the future instead of letting
         // them leave the method.
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.vmware.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup#getInfos(com.
    * vmware .vdi.vlsi.binding.vdi.entity.UserOrGroupId[],
    * com.vmware.vim.vmomi.core.Future)
    */
   @Override
   public void getInfos(UserOrGroupId[] entityIds,
         Future<EntitledUserOrGroupInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         EntitledUserOrGroupManager manager = new EntitledUserOrGroupManager(ctx);
         // The whole id array goes to the manager in one call, and the resulting array is set on
         // the future as one value.
         f.set(manager.getInfos(entityIds));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.vmware.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup#getGlobalSummaryView
    * (com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId,
    * com.vmware.vim.vmomi.core.Future)
    */
   @Override
   public void getGlobalSummaryView(UserOrGroupId entityId,
         Future<EntitledUserOrGroupGlobalSummaryView> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         EntitledUserOrGroupManager manager = new EntitledUserOrGroupManager(ctx);
         // Same pattern as get, delivering the global summary view for one id.
         f.set(manager.getGlobalSummaryView(entityId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.vmware.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup#getGlobalSummaryViews
    * (com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId[],
    * com.vmware.vim.vmomi.core.Future)
    */
   @Override
   public void getGlobalSummaryViews(UserOrGroupId[] entityIds,
         Future<EntitledUserOrGroupGlobalSummaryView[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         EntitledUserOrGroupManager manager = new EntitledUserOrGroupManager(ctx);
         // Array form of the global summary lookup, also answered by a single manager call.
         f.set(manager.getGlobalSummaryViews(entityIds));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.vmware.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup#getLocalSummaryView
    * (com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId,
    * com.vmware.vim.vmomi.core.Future)
    */
   @Override
   public void getLocalSummaryView(UserOrGroupId entityId,
         Future<EntitledUserOrGroupLocalSummaryView> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         EntitledUserOrGroupManager manager = new EntitledUserOrGroupManager(ctx);
         // Local summary view for one id, built by the same manager that the query handler relies
         // on.
         f.set(manager.getLocalSummaryView(entityId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * com.vmware.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup#getLocalSummaryViews
    * (com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId[],
    * com.vmware.vim.vmomi.core.Future)
    */
   @Override
   public void getLocalSummaryViews(UserOrGroupId[] entityIds,
         Future<EntitledUserOrGroupLocalSummaryView[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         EntitledUserOrGroupManager manager = new EntitledUserOrGroupManager(ctx);
         // Array form of the local summary lookup; one failing id completes the future with that
         // failure rather than with partial results.
         f.set(manager.getLocalSummaryViews(entityIds));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

}
