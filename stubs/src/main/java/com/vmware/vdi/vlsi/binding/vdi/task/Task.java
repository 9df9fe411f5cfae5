// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.task;

import com.vmware.vdi.vlsi.binding.vdi.entity.TaskId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface Task extends ManagedObject {
   void cancel(TaskId taskId, Future<Void> future);

   void get(TaskId taskId, Future<TaskInfo> future);

   public static class Result extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String message;
      public String messageId;
      public MapEntry[] messageValues;
      public String resultCode;
   }

   public static class TaskInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean cancellable;
      public TaskId id;
      public Integer percentageComplete;
      public Result result;
      public String state;
      public String taskCategory;
      public String taskType;

      public void setId(TaskId id) {
         this.id = id;
      }
   }
}
