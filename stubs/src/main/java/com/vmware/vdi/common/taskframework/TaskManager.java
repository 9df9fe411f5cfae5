// Stand-in for the product's task framework (no registry serves it): written from its callers.
package com.vmware.vdi.common.taskframework;

/**
 * The handle a running task reports its progress and result through.
 */
public interface TaskManager {

   String getId();

   void setProgress(Progress progress) throws TaskNotFoundException;

   void setResult(Result result) throws TaskNotFoundException, TaskValueNotSetException;
}
