// Stand-in for the licence service (no registry serves it): it always refuses; no key is made or accepted.
package com.vmware.vdi.common.winauth.license;

import java.util.zip.DataFormatException;

import javax.naming.directory.DirContext;

public class SubscriptionLicenseDataKeyUtils {

   public static void addKeyBlob(DirContext dirContext, String baseDN, String keyPayload)
         throws DataFormatException, KeyUnwrapException {
      throw new KeyUnwrapException("The subscription license data key was refused");
   }
}
