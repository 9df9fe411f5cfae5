// Stand-in for the licence service (no registry serves it): it always refuses; no key is made or accepted.
package com.vmware.vdi.common.winauth.license;

import java.util.zip.DataFormatException;

import javax.naming.directory.DirContext;

public class SubscriptionLicenseUtils {

   public static void update(DirContext dirContext, String baseDN, String jwsPayload, boolean originator)
         throws InvalidStateException, DataFormatException, InvalidClusterGuidException,
         SignatureVerificationException, KeyUnwrapException, KeyNotFoundException {
      throw new SignatureVerificationException("The subscription license was refused");
   }
}
