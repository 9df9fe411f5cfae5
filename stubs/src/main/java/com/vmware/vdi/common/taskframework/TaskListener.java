// Stand-in for the product's task framework (no registry serves it): written from its callers.
package com.vmware.vdi.common.taskframework;

public interface TaskListener {

   void taskStateChanged(Task task, Task.State newState);
}
