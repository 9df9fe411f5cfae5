package com.vmware.daas.cloneprep.vcsubsystem;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Sets up HTTPS connections to a host's guest file transfer URL: it installs, as the default for
 * HttpsURLConnection, a trust manager that checks the host's certificate against the JVM's trust
 * store. The default host name check stays in place.
 */
public final class FakeTrustManager implements X509TrustManager {

   private final X509TrustManager trustStore;

   private FakeTrustManager(X509TrustManager trustStore) {
      this.trustStore = trustStore;
   }

   public static void setupTrust() throws GeneralSecurityException {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(null, new TrustManager[] { new FakeTrustManager((X509TrustManager) factory.getTrustManagers()[0]) },
            null);
      HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
   }

   @Override
   public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
      trustStore.checkClientTrusted(chain, authType);
   }

   @Override
   public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
      trustStore.checkServerTrusted(chain, authType);
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return trustStore.getAcceptedIssuers();
   }
}
