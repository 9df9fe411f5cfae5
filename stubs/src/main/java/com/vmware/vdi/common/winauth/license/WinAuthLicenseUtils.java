// Stand-in for the licence service (no registry serves it): it always refuses; no key is made or accepted.
package com.vmware.vdi.common.winauth.license;

import com.vmware.vdi.common.winauth.WinAuthException;

import javax.naming.directory.DirContext;

public class WinAuthLicenseUtils {

   /** No key is ever stored, so the pod has none. */
   public static LicenseCheckResult checkLicense(DirContext dirContext, String baseDN) throws WinAuthException {
      return new LicenseCheckResult(LicenseCheckResultCode.LICENSECHECK_RESULT_NONE_FOUND,
            LicenseModeUtils.get(dirContext, baseDN));
   }

   public static LicenseCheckResult checkLicense(String licenseKey) {
      return new LicenseCheckResult(LicenseCheckResultCode.LICENSECHECK_RESULT_INVALID_SERIAL,
            LicenseModeUtils.get(null, null));
   }

   public static LicenseCheckResultCode checkLicenseForSet(String licenseKey) {
      return LicenseCheckResultCode.LICENSECHECK_RESULT_INVALID_SERIAL;
   }

   public static void setLicenseKey(DirContext dirContext, String baseDN, String licenseKey)
         throws InvalidStateException {
      throw new InvalidStateException("The license key was refused");
   }

   public static void setLicenseKey(DirContext dirContext, String baseDN, String licenseKey, String version)
         throws InvalidStateException {
      throw new InvalidStateException("The license key was refused");
   }
}
