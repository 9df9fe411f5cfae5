// Stand-in for the product's task framework (no registry serves it): written from its callers.
package com.vmware.vdi.common.taskframework;

import java.util.Collection;
import java.util.Map;

public interface TaskController {

   void registerTaskImplFactory(String factoryName, TaskImplFactory factory) throws TaskImplException;

   Task create(String factoryName, TaskSpecifier specifier, Map<String, String> initialParams)
         throws TaskCreationException;

   Task lookup(String taskId) throws TaskNotFoundException;

   /** The tasks the controller holds: running ones and finished ones not yet dropped. */
   Collection<Task> getTasks();
}
