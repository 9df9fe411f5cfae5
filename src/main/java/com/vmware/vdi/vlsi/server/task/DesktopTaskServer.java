/*
 * Exposes desktop-task operations as a managed object whose calls report their outcome through a
 * Future rather than a return value. Each call reads the ViewAPIContext for the current request,
 * builds a new DesktopTaskManager from it, delegates the work, and then completes the Future. If
 * anything throws, FaultUtil puts the Throwable into that same Future instead. No state is kept
 * between calls, so the methods may be invoked in any order.
 */
package com.vmware.vdi.vlsi.server.task;

import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopTaskId;
import com.vmware.vdi.vlsi.binding.vdi.task.DesktopTask;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class DesktopTaskServer extends ManagedObjectBase implements
      DesktopTask {

   public DesktopTaskServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void cancel(DesktopTaskId taskId, Future<Void> future) {
      // Catching Throwable, not just checked exceptions, ensures every failure, including runtime
      // errors from the manager, reaches the caller through the Future and is not thrown out of
      // this method.
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         // A fresh manager per call keeps it tied to this request's context. Nothing is cached on
         // the server object.
         DesktopTaskManager taskManager = new DesktopTaskManager(ctx);
         taskManager.cancel(taskId);
         // set() with no value marks the void operation as complete. It runs only after cancel
         // returned without throwing.
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void get(DesktopTaskId taskId, Future<DesktopTaskInfo> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         DesktopTaskManager taskManager = new DesktopTaskManager(ctx);
         // Whatever the manager returns is handed to the Future unchanged.
         future.set(taskManager.get(taskId));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void pause(DesktopTaskId taskId, Future<Void> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         DesktopTaskManager taskManager = new DesktopTaskManager(ctx);
         taskManager.pause(taskId);
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void resume(DesktopTaskId taskId, ResumeTaskSpec spec,
         Future<Void> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         DesktopTaskManager taskManager = new DesktopTaskManager(ctx);
         // The resume spec is passed through as received. Any checks on it belong to the manager.
         taskManager.resume(taskId, spec);
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void list(DesktopId desktopId, Future<DesktopTaskInfo[]> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         DesktopTaskManager taskManager = new DesktopTaskManager(ctx);
         // The array from the manager becomes the Future's value as is.
         DesktopTaskInfo[] rv = taskManager.list(desktopId);
         future.set(rv);
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }
}
