// Stand-in for the product's SAML library (no registry serves it): SAML sign-in is a host; written from its callers.
package com.vmware.vdi.common.saml;

public class SamlLdapUtil {

   /** Sharing SAML keys needs the pod's global directory, which this stand-in has not. */
   public static boolean canShareSamlKeys() {
      return false;
   }
}
