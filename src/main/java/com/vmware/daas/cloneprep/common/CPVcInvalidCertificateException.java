/*
 * Carries the details of a rejected VC server certificate: the host, the expected and presented
 * thumbprints, the certificate itself and the thumbprint algorithm. It also has the service URL
 * and user from CPVcException and keeps that class's fatal fault type.
 */
package com.vmware.daas.cloneprep.common;

import java.security.cert.X509Certificate;

/**
 * The VC server presented a certificate that does not match the expected thumbprint.
 */
public class CPVcInvalidCertificateException extends CPVcException {
   private static final long serialVersionUID = 1L;

   /**
    * MismatchedThumbprint is the only reason defined.
    */
   public static enum Reason {
      MismatchedThumbprint
   }

   private final Reason reason;
   private final String hostname;
   private final String certificateThumbprint;
   private final String certificateThumbprintFromServer;
   /**
    * Transient, so it is not serialized, and a deserialized exception returns null from
    * getCertificate.
    */
   private final transient X509Certificate certificate;
   private final String thumbprintAlgorithm;

   public CPVcInvalidCertificateException(final String message, final String serviceUrl,
                                          final String userName, final Throwable cause,
                                          final Reason reason, final String hostname,
                                          final String certificateThumbprint,
                                          final String certificateThumbprintFromServer,
                                          final X509Certificate certificate,
                                          final String thumbprintAlgorithm) {
      super(message, serviceUrl, userName, cause);
      this.reason = reason;
      this.hostname = hostname;
      this.certificateThumbprint = certificateThumbprint;
      this.certificateThumbprintFromServer = certificateThumbprintFromServer;
      this.certificate = certificate;
      this.thumbprintAlgorithm = thumbprintAlgorithm;
   }

   public Reason getInvalidCertificateReason() {
      return reason;
   }

   public String getHostname() {
      return hostname;
   }

   /**
    * The thumbprint the connection expected.
    */
   public String getCertificateThumbprint() {
      return certificateThumbprint;
   }

   /**
    * The thumbprint from the server side, to compare with getCertificateThumbprint.
    */
   public String getCertificateThumbprintFromServer() {
      return certificateThumbprintFromServer;
   }

   public X509Certificate getCertificate() {
      return certificate;
   }

   public String getThumbprintAlgorithm() {
      // Names the algorithm both thumbprints were taken with.
      return thumbprintAlgorithm;
   }
}
