// Stand-in for the product's certificate and SSL library (no registry serves it): written from its callers.
package com.vmware.vdi.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.EnumSet;
import java.util.Set;

/** A server certificate that failed validation, with the reasons. */
public class InvalidCertificateException extends CertificateException {

   public enum Reason {
      EXPIRED, NOT_YET_VALID, NOT_TRUSTED, NAME_MISMATCH, INVALID_USAGE, REVOKED, CANT_CHECK_REVOKED, WEAK_CRYPTO;
   }

   private final X509Certificate certificate;
   private final Set<Reason> reasons;

   public InvalidCertificateException(String message, X509Certificate certificate, Set<Reason> reasons) {
      super(message);
      this.certificate = certificate;
      this.reasons = EnumSet.copyOf(reasons);
   }

   public X509Certificate getCertificate() {
      return certificate;
   }

   public boolean isExpired() {
      return reasons.contains(Reason.EXPIRED);
   }

   public boolean isNotYetValid() {
      return reasons.contains(Reason.NOT_YET_VALID);
   }

   public boolean isNotTrusted() {
      return reasons.contains(Reason.NOT_TRUSTED);
   }

   public boolean isNameMismatch() {
      return reasons.contains(Reason.NAME_MISMATCH);
   }

   public boolean isInvalidUsage() {
      return reasons.contains(Reason.INVALID_USAGE);
   }

   public boolean isRevoked() {
      return reasons.contains(Reason.REVOKED);
   }

   public boolean cantCheckRevoked() {
      return reasons.contains(Reason.CANT_CHECK_REVOKED);
   }

   public boolean isWeakCrypto() {
      return reasons.contains(Reason.WEAK_CRYPTO);
   }
}
