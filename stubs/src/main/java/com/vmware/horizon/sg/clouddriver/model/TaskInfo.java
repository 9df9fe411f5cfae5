// Stand-in for the cloud-driver model type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.clouddriver.model;

/** A provider task: its id, status, message and, once done, its data. */
public class TaskInfo {
   public enum Status {
      IN_PROGRESS, SUCCESS, ERROR
   }

   public String id;
   public Status status;
   public String message;
   public Object data;

   public TaskInfo(String id, Status status, String message, Object data) {
      this.id = id;
      this.status = status;
      this.message = message;
      this.data = data;
   }

   public Object getData() {
      return data;
   }

   @Override
   public String toString() {
      return "TaskInfo[id=" + id + ", status=" + status + ", message=" + message + "]";
   }
}
