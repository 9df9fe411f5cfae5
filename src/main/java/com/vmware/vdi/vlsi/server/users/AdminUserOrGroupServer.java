/*
 * Answers read-only queries about admin users or groups as a managed object: info or view by id,
 * lists of infos or views, and a login view with or without an id. Each call reads the current
 * ViewAPIContext, builds a new AdminUserOrGroupManager on it and completes the Future with the
 * manager's answer. Any Throwable is routed into the Future by FaultUtil instead of being thrown.
 */
package com.vmware.vdi.vlsi.server.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.AdminUserOrGroup;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class AdminUserOrGroupServer extends ManagedObjectBase implements AdminUserOrGroup {
   public AdminUserOrGroupServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   /**
    * Returns the info form for one id; getView below takes the same id but asks the manager for
    * the view form.
    */
   public void get(UserOrGroupId entityId, Future<AdminUserOrGroupInfo> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         AdminUserOrGroupManager manager = new AdminUserOrGroupManager(ctx);
         f.set(manager.get(entityId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   public void getView(UserOrGroupId entityId, Future<AdminUserOrGroupView> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         AdminUserOrGroupManager manager = new AdminUserOrGroupManager(ctx);
         f.set(manager.getView(entityId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   public void list(Future<AdminUserOrGroupInfo[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         AdminUserOrGroupManager manager = new AdminUserOrGroupManager(ctx);
         f.set(manager.list());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * Each method makes its own manager, so nothing from one request is carried into the next.
    */
   public void listViews(Future<AdminUserOrGroupView[]> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         AdminUserOrGroupManager manager = new AdminUserOrGroupManager(ctx);
         f.set(manager.listViews());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   /**
    * Calls the manager's getLoginView overload that takes no arguments, unlike getLoginViewById
    * below.
    */
   public void getLoginView(Future<AdminUserOrGroupLoginView> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         AdminUserOrGroupManager manager = new AdminUserOrGroupManager(ctx);
         f.set(manager.getLoginView());
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }

   public void getLoginViewById(UserOrGroupId id, Future<AdminUserOrGroupLoginView> f) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         AdminUserOrGroupManager manager = new AdminUserOrGroupManager(ctx);
         // The id goes to the one-argument getLoginView overload, so this method differs from
         // getLoginView only in which overload runs.
         f.set(manager.getLoginView(id));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(f, t);
      }
   }
}
