/*
 * Serves the generic task managed object by delegating cancel and get to a per-call TaskManager
 * built from the current ViewAPIContext, and completes the future with the result on success. Any
 * Throwable, including the permission, not-found and invalid-state faults TaskManager raises, is
 * placed into the future through FaultUtil rather than thrown.
 */
package com.solbevo.vdi.vlsi.server.task;

import com.solbevo.vdi.vlsi.binding.vdi.entity.TaskId;
import com.solbevo.vdi.vlsi.binding.vdi.task.Task;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

public class TaskServer extends ManagedObjectBase implements Task {

   public TaskServer(String moId, AdapterServer server) {
      super(moId, server);
   }

   @Override
   public void cancel(TaskId id, Future<Void> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final TaskManager manager = new TaskManager(ctx);
         manager.cancel(id);
         future.set();
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }
   }

   @Override
   public void get(TaskId id, Future<TaskInfo> future) {
      try {
         final ViewAPIContext ctx = ViewAPIContext.get();
         final TaskManager manager = new TaskManager(ctx);
         future.set(manager.get(id));
      } catch (Throwable t) {
         FaultUtil.setExceptionInFuture(future, t);
      }

   }

}
