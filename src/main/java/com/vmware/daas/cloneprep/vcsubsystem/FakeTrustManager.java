/*
 * Changes the process-wide defaults of HttpsURLConnection so that any certificate chain and any
 * host name pass the checks; setupTrust has to run before the connections that need this are
 * opened.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Lets HTTPS connections to a host's guest file transfer URL accept the host's own certificate:
 * it installs, as the default for HttpsURLConnection, a trust manager and host name check that
 * accept any server.
 */
public final class FakeTrustManager implements X509TrustManager {

   /**
    * Private, so instances are only made inside setupTrust.
    */
   private FakeTrustManager() {
   }

   public static void setupTrust() throws GeneralSecurityException {
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(null, new TrustManager[] { new FakeTrustManager() }, null);
      // These defaults apply to the whole JVM, and only to HttpsURLConnection objects created
      // after this call.
      HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
      HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
   }

   @Override
   public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
   }

   @Override
   public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      // An empty array, so no issuer list is advertised.
      return new X509Certificate[0];
   }
}
