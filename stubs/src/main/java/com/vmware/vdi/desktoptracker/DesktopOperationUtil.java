// Stand-in for the product's desktop tracker (no registry serves it): a cache of what the pod's agents report; written from its callers.
package com.vmware.vdi.desktoptracker;

import com.vmware.vdi.sessionclientapi.DesktopOperationType;
import com.vmware.vdi.sessionclientapi.OperationFailedException;

public class DesktopOperationUtil {

   /** Sends the operation to the machine's agent; no agent is reachable from this stand-in. */
   public static void executeOperation(DesktopOperationType operation, String vmDn) throws OperationFailedException {
      throw new OperationFailedException("No agent is reachable to " + operation.name() + " " + vmDn);
   }
}
