// Stand-in for the product's task framework (no registry serves it): written from its callers.
package com.vmware.vdi.common.taskframework;

public class TaskException extends Exception {

   public TaskException(String message) {
      super(message);
   }
}
