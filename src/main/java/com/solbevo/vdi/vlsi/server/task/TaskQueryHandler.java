/*
 * Answers task queries by plugging task-specific steps into DALQueryHandler, which is given the
 * TaskInfo util and TASK_DEFINITION. setup enforces the federated view privilege for the query.
 * buildResult turns each stored partial object into a TaskInfo, taking the id from the object id
 * and reading the other fields through the util, the same way TaskManager.get builds its result.
 */
package com.solbevo.vdi.vlsi.server.task;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.vlsi.binding.vdi.task.Task;
import com.solbevo.vdi.vlsi.server.ServerUtil;
import com.solbevo.vdi.vlsi.server.entity.TaskIdX;
import com.solbevo.vdi.vlsi.server.federation.FederationUtil;
import com.solbevo.vdi.vlsi.server.query.DALQueryHandler;
import com.solbevo.vdi.vlsi.server.vdi.task.TaskUtil;

public class TaskQueryHandler extends DALQueryHandler<Task.TaskInfo> {

   private static final TaskUtil.TaskInfoUtil TASK_INFO_UTIL = new TaskUtil.TaskInfoUtil();

   public TaskQueryHandler() {
      super((ServerUtil) TASK_INFO_UTIL, TaskEntityDefinition.TASK_DEFINITION);
   }

   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults {
      FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_VIEW,
            "Insufficient Privileges to query tasks");
   }

   @Override
   protected Task.TaskInfo buildResult(QueryContext ctx, DALObjectStore.DALPartialObject po) {
      final Task.TaskInfo taskInfo = new Task.TaskInfo();
      taskInfo.id = new TaskIdX(po.getObjectId());
      TASK_INFO_UTIL.read(taskInfo, TaskEntityDefinition.TASK_DEFINITION, po);
      return taskInfo;
   }

}
