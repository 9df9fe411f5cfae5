// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.vcwrapper;

public class InventoryCustomizationSpec {

   public enum IncompatibleReason {
      NOT_DHCP, NOT_WINDOWS, UNSUPPORTED_OS;
   }
   public Object getName() { return null; }
   public Object getGuestOS() { return null; }
   public String getDescription() { return null; }
   public Object getIncompatibleReasons() { return null; }
}
