// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.sessionclientapi;

public class DesktopOperationType {
   public static final String RESET = "RESET";
   public static final String RESTART = "RESTART";

   public Object name() { return null; }
}
