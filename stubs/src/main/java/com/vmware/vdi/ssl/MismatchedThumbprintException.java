// Stand-in for the product's certificate and SSL library (no registry serves it): written from its callers.
package com.vmware.vdi.ssl;

import java.security.cert.CertificateException;

/** The certificate's thumbprint differs from the one the server was registered with. */
public class MismatchedThumbprintException extends CertificateException {

   public MismatchedThumbprintException(String message, InvalidCertificateException cause) {
      super(message, cause);
   }

   @Override
   public synchronized InvalidCertificateException getCause() {
      return (InvalidCertificateException) super.getCause();
   }
}
