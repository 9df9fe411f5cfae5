// Stand-in for the product's task framework (no registry serves it): written from its callers.
package com.vmware.vdi.common.taskframework;

import java.util.Map;

/**
 * A task created by the task controller, run on its executor.
 */
public interface Task {

   enum State {
      OFF_EXECUTOR, ON_EXECUTOR, QUIESCED_ON_EXECUTOR, QUIESCED_OFF_EXECUTOR, CANCELLED, FAILED, FINISHED;

      public static boolean isTerminalState(State state) {
         return state == CANCELLED || state == FAILED || state == FINISHED;
      }
   }

   String getId();

   State getState() throws TaskException;

   Progress getProgress() throws TaskException;

   Result getResult() throws TaskException;

   String getPublicVar(String name) throws TaskException;

   void addPublicVars(Map<String, String> vars) throws TaskException;

   void addListener(TaskListener listener) throws TaskException;

   void removeListener(TaskListener listener) throws TaskException;

   void submit(String schedule) throws TaskException;

   void cancel();
}
