// Stand-in for the licence service (no registry serves it): it always refuses; no key is made or accepted.
package com.vmware.vdi.common.winauth.license;

public enum LicenseCheckResultCode {
   LICENSECHECK_RESULT_SUCCESS, LICENSECHECK_RESULT_EXPIRED_SERIAL, LICENSECHECK_RESULT_INVALID_SERIAL,
   LICENSECHECK_RESULT_NONE_FOUND, LICENSECHECK_VMLICENSE_LOAD_FAILURE;
}
