/*
 * Binds ServerUtil to Task.TaskInfo by handing its class literal to the superclass; the subclass
 * adds nothing else.
 */
package com.vmware.vdi.vlsi.server.vdi.task;

import com.vmware.vdi.vlsi.binding.vdi.task.Task;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the Task data objects onto the directory through their entity definitions.
 */
public class TaskUtil {
   public static class TaskInfoUtil extends ServerUtil<Task.TaskInfo> {
      public TaskInfoUtil() {
         super(Task.TaskInfo.class);
      }
   }
}
