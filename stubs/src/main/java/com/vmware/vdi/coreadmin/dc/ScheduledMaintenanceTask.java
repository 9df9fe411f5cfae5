// Stand-in for the product's desktop controller tasks (no registry serves it): the desktop controller is a host; written from its callers.
package com.vmware.vdi.coreadmin.dc;

import com.vmware.vdi.adamwrapper.objects.VM;
import com.vmware.vdi.dal.ldap.LDAPObjectStore;

import java.util.List;
import java.util.Map;

/** A request to the desktop controller to move a machine into or out of maintenance mode. */
public class ScheduledMaintenanceTask {

   public static class ScheduledMaintenanceTaskException extends Exception {

      public ScheduledMaintenanceTaskException(String message) {
         super(message);
      }
   }

   public static class ScheduledMaintenanceTaskBuilder {

      /**
       * Carries the task out as the desktop controller does: the machine's entry takes the state of
       * a machine an administrator put in maintenance mode, or on leaving it that of a ready machine.
       */
      public static void submit(String vmDn, String vcDn, boolean enterMaintenance)
            throws ScheduledMaintenanceTaskException {
         if (vmDn == null || LDAPObjectStore.readEntry(vmDn) == null) {
            throw new ScheduledMaintenanceTaskException("No machine " + vmDn);
         }
         VM.VmState state = enterMaintenance ? VM.VmState.MAINTENANCE_ADMIN : VM.VmState.READY;
         LDAPObjectStore.writeEntry(vmDn, null, Map.of("pae-VmState", List.<Object>of(state.name())), false);
      }
   }
}
