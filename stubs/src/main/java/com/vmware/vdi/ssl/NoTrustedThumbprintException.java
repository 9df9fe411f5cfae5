// Stand-in for the product's certificate and SSL library (no registry serves it): written from its callers.
package com.vmware.vdi.ssl;

import java.security.cert.CertificateException;

/** The certificate is not trusted and no thumbprint was given to accept it. */
public class NoTrustedThumbprintException extends CertificateException {

   public NoTrustedThumbprintException(String message, InvalidCertificateException cause) {
      super(message, cause);
   }

   @Override
   public synchronized InvalidCertificateException getCause() {
      return (InvalidCertificateException) super.getCause();
   }
}
