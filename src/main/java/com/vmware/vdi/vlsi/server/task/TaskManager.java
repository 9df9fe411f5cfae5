/*
 * Carries out single-task cancel and get for one request context. Each call first enforces an
 * admin privilege. It then reads task attributes through a DAL store opened from
 * TaskEntityDefinition. The task controller and the TaskInfo reader are static and shared by all
 * instances. The store is opened once per instance from the context's DAL context. For cancel, the
 * DAL check must pass before the controller is asked to cancel the task.
 */
package com.vmware.vdi.vlsi.server.task;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.common.taskframework.InvalidTaskStateException;
import com.vmware.vdi.common.taskframework.Task;
import com.vmware.vdi.common.taskframework.TaskController;
import com.vmware.vdi.common.taskframework.TaskNotFoundException;
import com.vmware.vdi.common.taskmanager.TaskControllerImpl;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.vlsi.binding.vdi.entity.TaskId;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.TaskIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.vdi.task.TaskUtil;

import java.util.Collection;
import java.util.HashSet;

public class TaskManager {

   /**
    * Process-wide controller from getInstance(), used only to look up and cancel live tasks.
    */
   private static final TaskController taskController = TaskControllerImpl.getInstance();
   private static final TaskUtil.TaskInfoUtil util = new TaskUtil.TaskInfoUtil();

   private final ViewAPIContext ctx;
   private final DALObjectStore store;

   public TaskManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      // Opens the store once per manager, so it follows the DAL context of the request that built
      // it.
      this.store = TaskEntityDefinition.TASK_DEFINITION.getObjectStore(ctx.getDALContext());
   }

   public void cancel(TaskId taskId) throws InvalidTaskStateException {
      // Cancel needs the manage privilege, while get needs only view. The check runs before any
      // lookup.
      FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_MANAGE,
         "Insufficient permissions to cancel a task");
      try {
         TaskIdX taskIdX = new TaskIdX(taskId);   
         
         // Only the cancellable attribute is fetched, which is all this check needs.
         Collection<AttrDefn<?>> attrs = new HashSet<AttrDefn<?>>();
         attrs.add(TaskEntityDefinition.AD_CANCELLABLE);
         DALObjectStore.DALPartialObject po =  store.get(taskIdX.getInternalId(), attrs);
         // A task whose cancellable flag reads false is rejected as an invalid request before the
         // controller is touched.
         if ((Boolean)po.get(TaskEntityDefinition.AD_CANCELLABLE) == false) {
            throw FaultUtil.createInvalidRequest("Task cannot be cancelled");
         }
         // The lookup comes after the DAL read, so the task can vanish in between. That case is
         // caught below as TaskNotFoundException.
         Task task = taskController.lookup(taskIdX.getInternalId());
         task.cancel();
      } catch (ObjectNotFound e) {
         // store.get throws ObjectNotFound when no task has this id. It is reported as an
         // entity-not-found fault.
         throw FaultUtil.createEntityNotFound(taskId, "Cannot find specified task");
      } catch (TaskNotFoundException e) {
         // Task was removed when we were trying to cancel it
         throw FaultUtil.createEntityNotFound(taskId, "Cannot find specified task");
      }
   }

   public com.vmware.vdi.vlsi.binding.vdi.task.Task.TaskInfo get(TaskId taskId) {
      FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_VIEW,
         "Insufficient permissions to get a task");
      try {
         TaskIdX taskIdX = new TaskIdX(taskId);   
         
         // Fetches the full attribute set from TASK_DEFINITION, not a partial list as in cancel.
         DALObjectStore.DALPartialObject po = store.get(taskIdX.getInternalId());
         com.vmware.vdi.vlsi.binding.vdi.task.Task.TaskInfo taskInfo = new com.vmware.vdi.vlsi.binding.vdi.task.Task.TaskInfo();
         // The id is set from the caller's TaskIdX. The reader then fills the remaining fields
         // from the partial object.
         taskInfo.setId(taskIdX);
         util.read(taskInfo, TaskEntityDefinition.TASK_DEFINITION, po);
         return taskInfo;
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(taskId, "Cannot find specified task");
      }
   }

}
