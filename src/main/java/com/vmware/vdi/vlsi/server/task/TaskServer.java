/*
 * Exposes cancel and get for tasks as a managed object. Each call builds a TaskManager from the
 * current request's ViewAPIContext, delegates to it, and completes the Future. Any Throwable is
 * routed into the Future through FaultUtil instead of being thrown.
 */
package com.vmware.vdi.vlsi.server.task;

import com.vmware.vdi.vlsi.binding.vdi.entity.TaskId;
import com.vmware.vdi.vlsi.binding.vdi.task.Task;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class TaskServer extends ManagedObjectBase implements Task {

   public TaskServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void cancel(TaskId taskId, Future<Void> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         // A new manager per call binds it to this request's context and DAL store.
         TaskManager taskManager = new TaskManager(ctx);
         taskManager.cancel(taskId);
         future.set();
      } catch ( Throwable t ) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void get(TaskId taskId, Future<TaskInfo> future) {
      try {
         ViewAPIContext ctx = ViewAPIContext.get();
         TaskManager taskManager = new TaskManager(ctx);
         // Permission and not-found faults from get surface through the catch below as exceptions
         // set in the Future.
         future.set(taskManager.get(taskId));
      } catch ( Throwable t ) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }
}
