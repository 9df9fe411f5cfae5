/*
 * Carries out single-task cancel and lookup for one request context. The constructor opens the
 * task object store from TaskEntityDefinition with the context's DAL context. Each method first
 * enforces a federated admin privilege, then converts the API TaskId to its internal id through
 * TaskIdX before reading the store. Cancel also checks the stored cancellable flag before handing
 * the task to the shared TaskController. Not-found errors from the store or the controller become
 * entity-not-found faults.
 */
package com.solbevo.vdi.vlsi.server.task;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.common.taskframework.InvalidTaskStateException;
import com.solbevo.vdi.common.taskframework.Task;
import com.solbevo.vdi.common.taskframework.TaskController;
import com.solbevo.vdi.common.taskframework.TaskNotFoundException;
import com.solbevo.vdi.common.taskmanager.TaskControllerImpl;
import com.solbevo.vdi.dal.AttrDefn;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.vlsi.binding.vdi.entity.TaskId;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.TaskIdX;
import com.solbevo.vdi.vlsi.server.federation.FederationUtil;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.vdi.task.TaskUtil;

import java.util.Collection;
import java.util.HashSet;

public class TaskManager {

   /**
    * Static and shared by every instance; the per-request state is only ctx and store.
    */
   private static final TaskController taskController = TaskControllerImpl.getInstance();
   private static final TaskUtil.TaskInfoUtil util = new TaskUtil.TaskInfoUtil();

   private final ViewAPIContext ctx;
   private final DALObjectStore store;

   public TaskManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      this.store = TaskEntityDefinition.TASK_DEFINITION.getObjectStore(ctx.getDALContext());
   }

   public void cancel(TaskId taskId) throws InvalidTaskStateException {
      // Cancelling requires FEDERATED_LDAP_MANAGE, whereas get needs only FEDERATED_LDAP_VIEW.
      FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_MANAGE,
            "Insufficient permissions to cancel a task");
      try {
         final TaskIdX idX = new TaskIdX(taskId);
         // Only the cancellable flag is requested, so the partial object carries just what this
         // check needs.
         final Collection<AttrDefn<?>> attrs = new HashSet<>();
         attrs.add(TaskEntityDefinition.AD_CANCELLABLE);
         final DALObjectStore.DALPartialObject po = store.get(idX.getInternalId(), attrs);
         // A non-cancellable task is rejected as an invalid request before any controller lookup
         // takes place.
         if (!po.get(TaskEntityDefinition.AD_CANCELLABLE)) {
            throw FaultUtil.createInvalidRequest("Task cannot be cancelled");
         }
         // The same internal id keys both the store and the TaskController.
         final Task task = taskController.lookup(idX.getInternalId());
         task.cancel();
      } catch (ObjectNotFound | TaskNotFoundException e) {
         throw FaultUtil.createEntityNotFound(taskId, "Cannot find specified task");
      }
   }

   public com.solbevo.vdi.vlsi.binding.vdi.task.Task.TaskInfo get(TaskId taskId) {
      FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_VIEW,
            "Insufficient permissions to get a task");
      try {
         final TaskIdX idX = new TaskIdX(taskId);
         final DALObjectStore.DALPartialObject po = store.get(idX.getInternalId());
         final com.solbevo.vdi.vlsi.binding.vdi.task.Task.TaskInfo taskInfo =
               new com.solbevo.vdi.vlsi.binding.vdi.task.Task.TaskInfo();
         // The id is set from idX; util.read fills the remaining fields according to
         // TASK_DEFINITION.
         taskInfo.setId(idX);
         util.read(taskInfo, TaskEntityDefinition.TASK_DEFINITION, po);
         return taskInfo;
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(taskId, "Cannot find specified task");
      }
   }

}
