/*
 * Decides whether a guest customization spec asks for the CLONEPREP type. A null spec or null type
 * gives false.
 */
package com.vmware.daas.cloneprep.common.util;

import com.vmware.daas.cloneprep.service.GuestCustomizationSpec;

public class InputSpecUtil {
   public static boolean isClonePrepCustomization(GuestCustomizationSpec guestCustSpec) {
      return guestCustSpec != null && GuestCustomizationSpec.CloneCustomizationType.CLONEPREP.equals(guestCustSpec.custType);
   }
}
