// Stand-in for the product's common utilities (no registry serves it): written from its callers.
package com.vmware.vdi.commonutils;

import java.security.Provider;
import java.security.Security;

public class JCA {

   /** Whether the first security provider is a FIPS-validated one. */
   public static boolean isFips() {
      Provider[] providers = Security.getProviders();
      return providers.length > 0 && providers[0].getName().toUpperCase().contains("FIPS");
   }
}
