// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import java.util.EnumSet;
import java.util.Set;

/** A guest customization specification of the VC server. */
public class InventoryCustomizationSpec {

   public enum IncompatibleReason {
      NOT_DHCP, NOT_WINDOWS, UNSUPPORTED_OS;
   }

   private final String name;
   private final String description;
   private final String guestOS;
   private final Set<IncompatibleReason> incompatibleReasons = EnumSet.noneOf(IncompatibleReason.class);

   public InventoryCustomizationSpec(String name, String description, String guestOS) {
      this.name = name;
      this.description = description;
      this.guestOS = guestOS;
   }

   public String getName() {
      return name;
   }

   public String getDescription() {
      return description;
   }

   public String getGuestOS() {
      return guestOS;
   }

   public Set<IncompatibleReason> getIncompatibleReasons() {
      return incompatibleReasons;
   }
}
