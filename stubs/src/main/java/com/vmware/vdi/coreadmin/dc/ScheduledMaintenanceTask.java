// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.coreadmin.dc;

public class ScheduledMaintenanceTask {

   public enum ScheduledMaintenanceTaskBuilder {
      ;
   }
   public static class ScheduledMaintenanceTaskException {
   }
}
