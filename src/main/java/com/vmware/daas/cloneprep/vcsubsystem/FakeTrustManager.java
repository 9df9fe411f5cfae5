package com.vmware.daas.cloneprep.vcsubsystem;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Sets up HTTPS connections to a host's guest file transfer URL: it installs, as the default for
 * HttpsURLConnection, a TLS socket factory that checks the host's certificate against the JVM's
 * trust store. The default host name check stays in place.
 */
public final class FakeTrustManager {

   private FakeTrustManager() {
   }

   public static void setupTrust() throws GeneralSecurityException {
      SSLContext ctx = SSLContext.getInstance("TLS");
      // No trust managers given: the context uses the JVM's default one, over its trust store.
      ctx.init(null, null, null);
      HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
   }
}
