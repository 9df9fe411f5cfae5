// Stand-in for the product's task framework (no registry serves it): written from its callers.
package com.vmware.vdi.common.taskframework;

public class TaskCreationException extends TaskException {

   public TaskCreationException(String message) {
      super(message);
   }
}
