// Stand-in for the product's task framework (no registry serves it): written from its callers.
package com.vmware.vdi.common.taskframework;

/**
 * How long a finished task is kept, and how long it may run.
 */
public class TaskSpecifier {
   private final long timeoutMilliseconds;
   private final long runTimeoutMilliseconds;

   public TaskSpecifier(long timeoutMilliseconds, long runTimeoutMilliseconds) {
      this.timeoutMilliseconds = timeoutMilliseconds;
      this.runTimeoutMilliseconds = runTimeoutMilliseconds;
   }

   public long getTimeoutMilliseconds() {
      return timeoutMilliseconds;
   }

   public long getRunTimeoutMilliseconds() {
      return runTimeoutMilliseconds;
   }
}
