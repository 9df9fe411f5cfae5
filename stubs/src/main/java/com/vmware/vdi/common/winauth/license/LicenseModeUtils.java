// Stand-in for the licence service (no registry serves it): it always refuses; no key is made or accepted.
package com.vmware.vdi.common.winauth.license;

import javax.naming.directory.DirContext;

/**
 * The licence mode of the pod. Switching the mode changes which keys would be looked for; it
 * grants nothing, since the service refuses every key.
 */
public class LicenseModeUtils {

   public enum LicenseMode {
      DEFAULT, PERPETUAL_ONLY, SUBSCRIPTION;
   }

   private static volatile LicenseMode mode = LicenseMode.DEFAULT;

   public static LicenseMode get(DirContext dirContext, String baseDN) {
      return mode;
   }

   public static void switchMode(DirContext dirContext, String baseDN, LicenseMode toMode)
         throws InvalidStateException {
      if (toMode == mode) {
         throw new InvalidStateException("License mode is already " + toMode);
      }
      mode = toMode;
   }
}
