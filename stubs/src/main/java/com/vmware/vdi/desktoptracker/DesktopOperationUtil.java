// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.desktoptracker;

import com.vmware.vdi.sessionclientapi.DesktopOperationType;

public class DesktopOperationUtil {

   public static void executeOperation(DesktopOperationType arg0, String arg1) { }
}
