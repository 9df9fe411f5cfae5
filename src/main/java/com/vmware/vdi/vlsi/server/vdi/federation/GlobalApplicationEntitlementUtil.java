/*
 * Groups one ServerUtil subclass per GlobalApplicationEntitlement data object type. Each fixes the
 * type parameter and passes the matching class literal up, so the two must always name the same
 * type.
 */
package com.vmware.vdi.vlsi.server.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalApplicationEntitlement;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the GlobalApplicationEntitlement data objects onto the directory through their entity definitions.
 */
public class GlobalApplicationEntitlementUtil {
   /**
    * Its protocol default has two entries and, unlike the global entitlement and desktop defaults,
    * leaves out RDP. Each of these arrays is a separate object, so editing one leaves the others
    * as they are.
    */
   public static class GlobalApplicationEntitlementBaseUtil extends ServerUtil<GlobalApplicationEntitlement.GlobalApplicationEntitlementBase> {
      /**
       * Protocols a global application entitlement supports when its base names none.
       */
      public static final String[] DEFAULT_SUPPORTED_DISPLAY_PROTOCOLS = {"PCOIP", "BLAST"};

      public GlobalApplicationEntitlementBaseUtil() {
         super(GlobalApplicationEntitlement.GlobalApplicationEntitlementBase.class);
      }
   }

   public static class GlobalApplicationEntitlementInfoUtil extends ServerUtil<GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo> {
      public GlobalApplicationEntitlementInfoUtil() {
         super(GlobalApplicationEntitlement.GlobalApplicationEntitlementInfo.class);
      }
   }
}
