/*
 * Answers task queries by running them over the DAL store described by TaskEntityDefinition. setup
 * checks for the view privilege before any results are produced. buildResult turns each matching
 * partial object into a TaskInfo, using the same reader as TaskManager.get.
 */
package com.vmware.vdi.vlsi.server.task;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.vlsi.binding.vdi.task.Task;
import com.vmware.vdi.vlsi.server.entity.TaskIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.query.DALQueryHandler;
import com.vmware.vdi.vlsi.server.vdi.task.TaskUtil;

public class TaskQueryHandler extends DALQueryHandler<Task.TaskInfo> {
   private static final TaskUtil.TaskInfoUtil TASK_INFO_UTIL = new TaskUtil.TaskInfoUtil();
   
   public TaskQueryHandler() {
      super(TASK_INFO_UTIL, TaskEntityDefinition.TASK_DEFINITION);
   }
   
   @Override
   protected void setup(QueryContext ctx) throws NoPossibleResults {
      // Runs once per query before any result is built, so a caller without view privilege gets no
      // task data.
      FederationUtil.enforcePermission(ctx, null, AdminPrivilege.FEDERATED_LDAP_VIEW,
         "Insufficient Privileges to query tasks");
   }
   
   @Override
   protected Task.TaskInfo buildResult(QueryContext ctx, DALObjectStore.DALPartialObject po) {
      Task.TaskInfo taskInfo = new Task.TaskInfo();
      // The id comes from the stored object's id, not from the query input.
      taskInfo.id = new TaskIdX(po.getObjectId());
      TASK_INFO_UTIL.read(taskInfo, TaskEntityDefinition.TASK_DEFINITION, po);
      
      return taskInfo;
   }

}
