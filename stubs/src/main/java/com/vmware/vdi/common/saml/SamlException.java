// Stand-in for the product's SAML library (no registry serves it): SAML sign-in is a host; written from its callers.
package com.vmware.vdi.common.saml;

public class SamlException extends Exception {

   public SamlException(String message) {
      super(message);
   }
}
