// Stand-in for the product's certificate and SSL library (no registry serves it): written from its callers.
package com.vmware.vdi.ssl;

import com.vmware.vdi.commonutils.SslUtils;
import com.vmware.vdi.commonutils.Thumbprint;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * The server a connection on this thread is made to, and how its certificate is to be accepted.
 */
public class CertContext {
   private static final ThreadLocal<CertContext> CURRENT = ThreadLocal.withInitial(CertContext::new);

   private CertContainer certContainer;
   private String hostName;
   private int port;
   private Thumbprint thumbprintOverride;

   /**
    * Receives the certificate the server presented. The VC server stand-in is reached without TLS,
    * so no certificate arrives and no thumbprint is made.
    */
   public static class CertContainer {
      private X509Certificate certificate;

      public Thumbprint generateValidatedThumbprint() throws CertificateEncodingException {
         return certificate == null ? null : SslUtils.generateThumbprint(certificate);
      }
   }

   public static CertContext getThreadLocal() {
      return CURRENT.get();
   }

   public static void removeThreadLocal() {
      CURRENT.remove();
   }

   public void setCertContainer(CertContainer certContainer) {
      this.certContainer = certContainer;
   }

   public void setHostName(String hostName) {
      this.hostName = hostName;
   }

   public void setPort(int port) {
      this.port = port;
   }

   public void setThumbprintOverride(Thumbprint thumbprintOverride) {
      this.thumbprintOverride = thumbprintOverride;
   }
}
