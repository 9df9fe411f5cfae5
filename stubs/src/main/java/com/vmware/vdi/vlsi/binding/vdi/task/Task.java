// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.task;

import com.vmware.vdi.vlsi.binding.vdi.entity.TaskId;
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
      public String messageValues;
      public String resultCode;

      public String getMessage() {
         return message;
      }

      public void setMessage(String message) {
         this.message = message;
      }

      public String getMessageId() {
         return messageId;
      }

      public void setMessageId(String messageId) {
         this.messageId = messageId;
      }

      public String getMessageValues() {
         return messageValues;
      }

      public void setMessageValues(String messageValues) {
         this.messageValues = messageValues;
      }

      public String getResultCode() {
         return resultCode;
      }

      public void setResultCode(String resultCode) {
         this.resultCode = resultCode;
      }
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

      public Boolean getCancellable() {
         return cancellable;
      }

      public void setCancellable(Boolean cancellable) {
         this.cancellable = cancellable;
      }

      public TaskId getId() {
         return id;
      }

      public void setId(TaskId id) {
         this.id = id;
      }

      public Integer getPercentageComplete() {
         return percentageComplete;
      }

      public void setPercentageComplete(Integer percentageComplete) {
         this.percentageComplete = percentageComplete;
      }

      public Result getResult() {
         return result;
      }

      public void setResult(Result result) {
         this.result = result;
      }

      public String getState() {
         return state;
      }

      public void setState(String state) {
         this.state = state;
      }

      public String getTaskCategory() {
         return taskCategory;
      }

      public void setTaskCategory(String taskCategory) {
         this.taskCategory = taskCategory;
      }

      public String getTaskType() {
         return taskType;
      }

      public void setTaskType(String taskType) {
         this.taskType = taskType;
      }
   }
}
