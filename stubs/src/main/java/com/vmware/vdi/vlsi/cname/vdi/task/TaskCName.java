// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.task;

import com.vmware.vdi.vlsi.binding.vdi.task.Task;
import com.vmware.vdi.vlsi.cname.CName;

public class TaskCName {
   public static class ResultCName extends CName<Task.Result> {
      public final CName<String> message;
      public final CName<String> messageId;
      public final CName<String> messageValues;
      public final CName<String> resultCode;

      public ResultCName() {
         this("");
      }

      public ResultCName(String prefix) {
         super(prefix);
         this.message = new CName<>(child("message"));
         this.messageId = new CName<>(child("messageId"));
         this.messageValues = new CName<>(child("messageValues"));
         this.resultCode = new CName<>(child("resultCode"));
      }
   }

   public static class TaskInfoCName extends CName<Task.TaskInfo> {
      public final CName<Boolean> cancellable;
      public final CName<Integer> percentageComplete;
      public final ResultCName result;
      public final CName<String> state;
      public final CName<String> taskCategory;
      public final CName<String> taskType;

      public TaskInfoCName() {
         this("");
      }

      public TaskInfoCName(String prefix) {
         super(prefix);
         this.cancellable = new CName<>(child("cancellable"));
         this.percentageComplete = new CName<>(child("percentageComplete"));
         this.result = new ResultCName(child("result"));
         this.state = new CName<>(child("state"));
         this.taskCategory = new CName<>(child("taskCategory"));
         this.taskType = new CName<>(child("taskType"));
      }
   }
}
