/*
 * Serves EntitledUserOrGroup requests. Each method takes the ViewAPIContext of the current call,
 * builds a new EntitledUserOrGroupManager on it, and sets the manager's result on the future. Any
 * Throwable, errors included, goes to FaultUtil.setExceptionInFuture instead of propagating, so
 * callers see every failure through the future. The server keeps no state of its own between
 * calls.
 */
package com.solbevo.vdi.vlsi.server.users;

import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class EntitledUserOrGroupServer extends ManagedObjectBase implements EntitledUserOrGroup {


   /**
    * The managed object ID and the adapter server are passed straight to ManagedObjectBase.
    */
   public EntitledUserOrGroupServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void get(UserOrGroupId entityId, Future<EntitledUserOrGroupInfo> future) {
      try {
         // A new manager is built on every call, so nothing from earlier requests is reused.
         final ViewAPIContext ctx = ViewAPIContext.get();
         EntitledUserOrGroupManager manager = new EntitledUserOrGroupManager(ctx);
         future.set(manager.get(entityId, true));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void getInfos(UserOrGroupId[] entityIds,
         Future<EntitledUserOrGroupInfo[]> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         EntitledUserOrGroupManager manager = new EntitledUserOrGroupManager(ctx);
         future.set(manager.getInfos(entityIds));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void getGlobalSummaryView(UserOrGroupId entityId,
         Future<EntitledUserOrGroupGlobalSummaryView> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         EntitledUserOrGroupManager manager = new EntitledUserOrGroupManager(ctx);
         future.set(manager.getGlobalSummaryView(entityId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void getGlobalSummaryViews(UserOrGroupId[] entityIds,
         Future<EntitledUserOrGroupGlobalSummaryView[]> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         EntitledUserOrGroupManager manager = new EntitledUserOrGroupManager(ctx);
         future.set(manager.getGlobalSummaryViews(entityIds));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void getLocalSummaryView(UserOrGroupId entityId,
         Future<EntitledUserOrGroupLocalSummaryView> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         EntitledUserOrGroupManager manager = new EntitledUserOrGroupManager(ctx);
         future.set(manager.getLocalSummaryView(entityId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void getLocalSummaryViews(UserOrGroupId[] entityIds,
         Future<EntitledUserOrGroupLocalSummaryView[]> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         EntitledUserOrGroupManager manager = new EntitledUserOrGroupManager(ctx);
         future.set(manager.getLocalSummaryViews(entityIds));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }
}
