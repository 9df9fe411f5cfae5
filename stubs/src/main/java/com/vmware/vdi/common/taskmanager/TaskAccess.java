// Stand-in for the product's task framework (no registry serves it): written from its callers.
package com.vmware.vdi.common.taskmanager;

import com.vmware.vdi.common.taskframework.TaskController;

public class TaskAccess {

   public static TaskController getTaskController() {
      return TaskControllerImpl.getInstance();
   }
}
