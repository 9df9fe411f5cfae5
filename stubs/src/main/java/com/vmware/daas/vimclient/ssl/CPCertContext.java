// Stand-in for the VC client library's certificate context (no registry serves it): written from its callers.
package com.vmware.daas.vimclient.ssl;

import java.security.cert.X509Certificate;

/**
 * What the last rejected server certificate of this thread looked like, kept for the error report.
 */
public class CPCertContext {

   private static final ThreadLocal<CPCertContext> CONTEXT = ThreadLocal.withInitial(CPCertContext::new);

   private String hostname;
   private String serverCertificateTP;
   private X509Certificate certificate;
   private String thumbprintAlgorithm;

   public static CPCertContext getThreadLocal() {
      return CONTEXT.get();
   }

   public static void removeThreadLocal() {
      CONTEXT.remove();
   }

   public String getHostname() {
      return hostname;
   }

   public void setHostname(String hostname) {
      this.hostname = hostname;
   }

   public String getServerCertificateTP() {
      return serverCertificateTP;
   }

   public void setServerCertificateTP(String serverCertificateTP) {
      this.serverCertificateTP = serverCertificateTP;
   }

   public X509Certificate getCertificate() {
      return certificate;
   }

   public void setCertificate(X509Certificate certificate) {
      this.certificate = certificate;
   }

   public String getThumbprintAlgorithm() {
      return thumbprintAlgorithm;
   }

   public void setThumbprintAlgorithm(String thumbprintAlgorithm) {
      this.thumbprintAlgorithm = thumbprintAlgorithm;
   }
}
