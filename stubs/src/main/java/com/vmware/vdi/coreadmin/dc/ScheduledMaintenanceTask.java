// Stand-in for the product's desktop controller tasks (no registry serves it): the desktop controller is a host; written from its callers.
package com.vmware.vdi.coreadmin.dc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A request to the desktop controller to move a machine into or out of maintenance mode. */
public class ScheduledMaintenanceTask {
   private static final List<ScheduledMaintenanceTask> SUBMITTED = new CopyOnWriteArrayList<>();

   private final String vmDn;
   private final String vcDn;
   private final boolean enterMaintenance;

   private ScheduledMaintenanceTask(String vmDn, String vcDn, boolean enterMaintenance) {
      this.vmDn = vmDn;
      this.vcDn = vcDn;
      this.enterMaintenance = enterMaintenance;
   }

   public static class ScheduledMaintenanceTaskException extends Exception {

      public ScheduledMaintenanceTaskException(String message) {
         super(message);
      }
   }

   public static class ScheduledMaintenanceTaskBuilder {

      /** Queues the task for the desktop controller. */
      public static void submit(String vmDn, String vcDn, boolean enterMaintenance)
            throws ScheduledMaintenanceTaskException {
         if (vmDn == null) {
            throw new ScheduledMaintenanceTaskException("No machine given");
         }
         SUBMITTED.add(new ScheduledMaintenanceTask(vmDn, vcDn, enterMaintenance));
      }
   }
}
