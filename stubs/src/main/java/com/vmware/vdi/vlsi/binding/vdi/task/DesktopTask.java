// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.task;

import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopTaskId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface DesktopTask extends ManagedObject {
   void cancel(DesktopTaskId taskId, Future<Void> future);

   void get(DesktopTaskId taskId, Future<DesktopTaskInfo> future);

   void list(DesktopId desktopId, Future<DesktopTaskInfo[]> future);

   void pause(DesktopTaskId taskId, Future<Void> future);

   void resume(@name("taskId") DesktopTaskId taskId, @name("spec") ResumeTaskSpec spec, Future<Void> future);

   public static class DesktopTaskData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int cancelled;
      public String description;
      public int errors;
      public int halted;
      public int remaining;
      public Calendar scheduleTime;
      public String taskType;

      public int getCancelled() {
         return cancelled;
      }

      public void setCancelled(int cancelled) {
         this.cancelled = cancelled;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public int getErrors() {
         return errors;
      }

      public void setErrors(int errors) {
         this.errors = errors;
      }

      public int getHalted() {
         return halted;
      }

      public void setHalted(int halted) {
         this.halted = halted;
      }

      public int getRemaining() {
         return remaining;
      }

      public void setRemaining(int remaining) {
         this.remaining = remaining;
      }

      public void setScheduleTime(Calendar scheduleTime) {
         this.scheduleTime = scheduleTime;
      }

      public void setTaskType(String taskType) {
         this.taskType = taskType;
      }
   }

   public static class DesktopTaskInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DesktopTaskData data;
      public DesktopTaskId id;

      public DesktopTaskData getData() {
         return data;
      }

      public void setData(DesktopTaskData data) {
         this.data = data;
      }

      public void setId(DesktopTaskId id) {
         this.id = id;
      }
   }

   public static class ResumeTaskSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean retryFailedVMs;
      public Boolean stopOnError;
   }
}
