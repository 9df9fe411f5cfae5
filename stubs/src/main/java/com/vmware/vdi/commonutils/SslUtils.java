// Stand-in for the product's common utilities (no registry serves it): written from its callers.
package com.vmware.vdi.commonutils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class SslUtils {

   /** No certificate store is managed by this server. */
   public static boolean isNoManagedCertificate() {
      return true;
   }

   public static Thumbprint generateThumbprint(X509Certificate certificate) throws CertificateEncodingException {
      return generateThumbprint(certificate, Thumbprint.Algorithm.SHA_256, ":");
   }

   /** The hex digest of the certificate's encoding, bytes joined by the separator. */
   public static Thumbprint generateThumbprint(X509Certificate certificate, Thumbprint.Algorithm algorithm,
         String separator) throws CertificateEncodingException {
      byte[] digest;
      try {
         digest = MessageDigest.getInstance(algorithm.digest).digest(certificate.getEncoded());
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException("No " + algorithm.digest + " digest", e);
      }
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
         if (sb.length() > 0) {
            sb.append(separator);
         }
         sb.append(String.format("%02X", b));
      }
      return new Thumbprint(algorithm, sb.toString());
   }
}
