/*
 * Groups one ServerUtil subclass for each GlobalEntitlement data object type: base, info and
 * summary view. Every constructor hands the superclass the class literal that matches its own type
 * parameter.
 */
package com.vmware.vdi.vlsi.server.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.federation.GlobalEntitlement;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the GlobalEntitlement data objects onto the directory through their entity definitions.
 */
public class GlobalEntitlementUtil {
   /**
    * Its protocol default lists the same three protocols in the same order as the desktop display
    * protocol default. The two are still separate arrays, so they must be kept in step by hand.
    */
   public static class GlobalEntitlementBaseUtil extends ServerUtil<GlobalEntitlement.GlobalEntitlementBase> {
      /**
       * Protocols a global entitlement supports when its base names none.
       */
      public static final String[] DEFAULT_SUPPORTED_DISPLAY_PROTOCOLS = {"RDP", "PCOIP", "BLAST"};

      public GlobalEntitlementBaseUtil() {
         super(GlobalEntitlement.GlobalEntitlementBase.class);
      }
   }

   public static class GlobalEntitlementInfoUtil extends ServerUtil<GlobalEntitlement.GlobalEntitlementInfo> {
      public GlobalEntitlementInfoUtil() {
         super(GlobalEntitlement.GlobalEntitlementInfo.class);
      }
   }

   public static class GlobalEntitlementSummaryViewUtil extends ServerUtil<GlobalEntitlement.GlobalEntitlementSummaryView> {
      public GlobalEntitlementSummaryViewUtil() {
         super(GlobalEntitlement.GlobalEntitlementSummaryView.class);
      }
   }
}
