/*
 * Converts certificate validation failures into Certificate.CertificateData results. Two entry
 * points locate an InvalidCertificateException, one through the direct cause of an
 * SSLHandshakeException and the other by walking the whole cause chain. Both unwrap
 * mismatched-thumbprint and no-trusted-thumbprint exceptions through their causes, and when
 * nothing is found they throw an unexpected fault coded CERTIFICATE_VALIDATION_FAILED. translate
 * then fills the result with the certificate text, a SHA-1 thumbprint and reason codes from
 * formInvalidReasons. All helpers are static and keep no state.
 */
package com.vmware.vdi.vlsi.server.utils.certificate;

import com.vmware.vdi.commonutils.SslUtils;
import com.vmware.vdi.commonutils.Thumbprint;
import com.vmware.vdi.ssl.InvalidCertificateException;
import com.vmware.vdi.ssl.MismatchedThumbprintException;
import com.vmware.vdi.ssl.NoTrustedThumbprintException;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

public class CertificateManagerUtils {

   private CertificateManagerUtils() {
   }

   /**
    * Parse the invalid certificate exception and form list of invalid reasons
    * @param iCE InvalidCertificateException thrown for untrusted certificates
    * @return list of invalid reasons that we understand
    */
   public static List<String> formInvalidReasons(InvalidCertificateException iCE) {
      // Each flag is checked on its own, so reasons accumulate in this fixed order; a certificate
      // that is both expired and revoked yields [EXPIRED, REVOKED].
      List<String> invalidReasons = new ArrayList<String>();
      if (iCE.isExpired()) {
            invalidReasons.add("EXPIRED");
      }
      if (iCE.isInvalidUsage()) {
            invalidReasons.add("INVALID_USAGE");
      }
      if (iCE.isNameMismatch()) {
            invalidReasons.add("NAME_MISMATCH");
      }
      if (iCE.isNotTrusted()) {
            invalidReasons.add("NOT_TRUSTED");
      }
      if (iCE.isNotYetValid()) {
            invalidReasons.add("NOT_YET_VALID");
      }
      if (iCE.isRevoked()) {
            invalidReasons.add("REVOKED");
      }
      if (iCE.cantCheckRevoked()) {
            invalidReasons.add("CANT_CHECK_REVOKED");
      }
      if (iCE.isWeakCrypto()) {
            invalidReasons.add("WEAK_CRYPTO");
      }

      // With no flag set the list becomes [OTHER], so it is never empty.
      if (0 == invalidReasons.size()) {
            invalidReasons.add("OTHER");
      }
      return invalidReasons;
   }

   private static final Thumbprint.Algorithm SHA_1_THUMBPRINT_ALGORITHM = Thumbprint.Algorithm.SHA_1;

   public static Certificate.CertificateData handleCertificateAxisFault(Exception e) {
      InvalidCertificateException iCertException = null;

      // An SSLHandshakeException is found only if it is e, e's cause, or reached from these
      // through further SSLHandshakeExceptions; one lying deeper under other exception types is
      // missed.
      SSLHandshakeException sslEx = getUnderlyingSSLHandshakeExIfPresent(e);
      if (sslEx != null) {
         // Only the handshake exception's direct cause is examined; a deeper
         // InvalidCertificateException leads to the fault below.
         Throwable cause = sslEx.getCause();
         if (cause instanceof InvalidCertificateException) {
            iCertException = (InvalidCertificateException) cause;
         } else if (cause instanceof MismatchedThumbprintException) {
            MismatchedThumbprintException mTE =
                  (MismatchedThumbprintException) cause;
            // A wrapper whose cause is null leaves iCertException null and ends in the fault
            // below.
            iCertException = mTE.getCause();
         } else if (cause instanceof NoTrustedThumbprintException) {
            NoTrustedThumbprintException nTTE =
                  (NoTrustedThumbprintException) cause;
            iCertException = nTTE.getCause();
         }
      }

      if (iCertException == null) {
         throw FaultUtil.createUnexpectedFaultWithErrorCode(
               ErrorCodes.ERROR_CODES.CERTIFICATE_VALIDATION_FAILED.name(),
               "Unexpected failure during certificate validation.");
      }

      return translate(iCertException);
   }

   // Walks the cause chain for the first certificate validation failure.
   public static Certificate.CertificateData handleBouncyCastleTLSException(Throwable e) {
      // The search starts at e's cause, so e itself is never tested, even if it is an
      // InvalidCertificateException.
      Throwable cause = e.getCause();
      InvalidCertificateException iCertException = null;
      // The first match in the chain wins; for a wrapper its cause is used even when that cause is
      // null, and the loop stops either way.
      while (cause != null) {
         if (cause instanceof InvalidCertificateException) {
            iCertException = (InvalidCertificateException) cause;
            break;
         } else if (cause instanceof MismatchedThumbprintException) {
            MismatchedThumbprintException mTE =
                  (MismatchedThumbprintException) cause;
            iCertException = mTE.getCause();
            break;
         } else if (cause instanceof NoTrustedThumbprintException) {
            NoTrustedThumbprintException nTTE =
                  (NoTrustedThumbprintException) cause;
            iCertException = nTTE.getCause();
            break;
         }
         cause = cause.getCause();
      }

      if (iCertException == null) {
         throw FaultUtil.createUnexpectedFaultWithErrorCode(
               ErrorCodes.ERROR_CODES.CERTIFICATE_VALIDATION_FAILED.name(),
               "Unexpected failure during certificate validation");
      }

      return translate(iCertException);
   }

   /*
    * Returns the innermost SSLHandshakeException of a chain of
    * SSLHandshakeExceptions that starts at the given exception or at its
    * direct cause, otherwise returns null.
    *
    * @param t Throwable top level exception
    * @return SSLHandshakeException retrieved from Throwable
    */
   private static SSLHandshakeException getUnderlyingSSLHandshakeExIfPresent(Throwable t) {
      // t must be non-null, since getCause is called on it at once.
      Throwable nestedException = t;
      while (nestedException.getCause() instanceof SSLHandshakeException) {
         nestedException = nestedException.getCause();
      }
      return (nestedException instanceof SSLHandshakeException)
            ? (SSLHandshakeException) nestedException : null;
   }

   public static Certificate.CertificateData translate(
         InvalidCertificateException iCertException) {
      Certificate.CertificateData certData = new Certificate.CertificateData();

      // certData is returned in every case; without a certificate, only the invalid reasons are
      // set.
      X509Certificate certificate = iCertException.getCertificate();
      if (certificate != null) {
         Thumbprint shaThumbprint = null;
         try {
            // If encoding fails here or during the thumbprint, the catch skips the remaining
            // steps, so the thumbprint is absent while the reasons are still filled in.
            extractPEMCertificate(certData, certificate);
            shaThumbprint = SslUtils.generateThumbprint(
                  certificate,
                  SHA_1_THUMBPRINT_ALGORITHM,
                  " ");
            Certificate.CertificateThumbprint certThumbprint = new Certificate.CertificateThumbprint();
            certThumbprint.setSslCertThumbprint(shaThumbprint.getThumbprint());
            // The algorithm's digest field is stored as the thumbprint algorithm name.
            certThumbprint.setSslCertThumbprintAlgorithm(SHA_1_THUMBPRINT_ALGORITHM.digest);
            certData.setThumbprint(certThumbprint);
         } catch (CertificateEncodingException ignored) {
         }
      }
      List<String> invalidReasons = formInvalidReasons(iCertException);
      certData.setInvalidReasons(invalidReasons
            .toArray(new String[invalidReasons.size()]));
      return certData;
   }

   private static void extractPEMCertificate(Certificate.CertificateData certData,
         X509Certificate certificate) throws CertificateEncodingException {
      // The value from the one-argument generateThumbprint is stored as the certificate text and
      // labelled DER_BASE64_PEM.
      Thumbprint tp =
            SslUtils.generateThumbprint(certificate);
      certData.setCertificate(tp.getThumbprint());
      certData
            .setCertificateEncoding("DER_BASE64_PEM");
   }

}
