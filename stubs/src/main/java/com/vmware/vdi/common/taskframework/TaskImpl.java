// Stand-in for the product's task framework (no registry serves it): written from its callers.
package com.vmware.vdi.common.taskframework;

import java.util.Map;

/**
 * The work of a task: initialized with the task's parameters, then run once on the executor.
 */
public interface TaskImpl extends Runnable {

   Map<String, String> initialize(Map<String, String> initialParams) throws TaskCreationException;

   void setTaskManager(TaskManager manager);

   void cancel();

   int getTaskLoad();

   void requestFinish();
}
