// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import java.util.Locale;

public class VMOperatingSystemUtils {

   /**
    * The operating system name the agent would report for a VC guest id, such as
    * "windows9_64Guest": Windows guests keep their id, other guests map to "Linux".
    */
   public static String getMachineOSVersionInternal(String guestId) {
      if (guestId == null) {
         return null;
      }
      String id = guestId.toLowerCase(Locale.ROOT);
      return id.startsWith("win") ? guestId : "Linux";
   }
}
