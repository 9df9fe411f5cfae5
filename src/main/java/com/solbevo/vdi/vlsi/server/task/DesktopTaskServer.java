/*
 * Exposes the desktop task operations as a managed object that reports results through a Future
 * instead of return values. Each call reads the current ViewAPIContext, builds a fresh
 * DesktopTaskManager around it and delegates the request. It then completes the future with the
 * result, or with nothing for void operations. Any Throwable, including one from the context
 * lookup, is routed into the future through FaultUtil rather than thrown to the caller.
 */
package com.solbevo.vdi.vlsi.server.task;

import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopTaskId;
import com.solbevo.vdi.vlsi.binding.vdi.task.DesktopTask;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class DesktopTaskServer extends ManagedObjectBase implements DesktopTask {

   public DesktopTaskServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void cancel(DesktopTaskId id, Future<Void> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         // A new manager is created on every call, so no state is kept between requests and each
         // one uses the context current at call time.
         final DesktopTaskManager manager = new DesktopTaskManager(ctx);
         manager.cancel(id);
         // future.set() is reached only if the delegate returned without throwing, so the caller
         // sees success only after the cancel was accepted.
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void get(DesktopTaskId id, Future<DesktopTaskInfo> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final DesktopTaskManager manager = new DesktopTaskManager(ctx);
         future.set(manager.get(id));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void pause(DesktopTaskId id, Future<Void> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final DesktopTaskManager manager = new DesktopTaskManager(ctx);
         manager.pause(id);
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void resume(DesktopTaskId id, ResumeTaskSpec resume, Future<Void> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final DesktopTaskManager manager = new DesktopTaskManager(ctx);
         // The resume spec is passed through unchanged.
         manager.resume(id, resume);
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void list(DesktopId id, Future<DesktopTaskInfo[]> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final DesktopTaskManager manager = new DesktopTaskManager(ctx);
         // Unlike the other operations this one is keyed by a DesktopId, not a DesktopTaskId.
         future.set(manager.list(id));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

}
