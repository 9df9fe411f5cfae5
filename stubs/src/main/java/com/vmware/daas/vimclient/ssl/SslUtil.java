// Stand-in for the VC client library's TLS settings (no registry serves it): written from its callers.
package com.vmware.daas.vimclient.ssl;

import com.vmware.daas.vimclient.VimClientConfig;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.EnumMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Holds the protocols and cipher suites of each side, and builds socket factories that trust a
 * server only when its certificate has the thumbprint the configuration names.
 */
public class SslUtil {

   public enum sslRole {
      CLIENT,
      SERVER
   }

   private static final Map<sslRole, String[]> cipherSuites = new EnumMap<>(sslRole.class);
   private static final Map<sslRole, String[]> secureProtocols = new EnumMap<>(sslRole.class);
   private static final Map<sslRole, String> preferredProtocols = new EnumMap<>(sslRole.class);

   public static synchronized void setCipherSuites(sslRole role, String[] suites) {
      cipherSuites.put(role, suites);
   }

   public static synchronized String[] getCipherSuites(sslRole role) {
      return cipherSuites.get(role);
   }

   public static synchronized void setSecureProtocols(sslRole role, String[] protocols) {
      secureProtocols.put(role, protocols);
   }

   public static synchronized String[] getSecureProtocols(sslRole role) {
      return secureProtocols.get(role);
   }

   public static synchronized void setPreferredProtocol(sslRole role, String protocol) {
      preferredProtocols.put(role, protocol);
   }

   public static synchronized String getPreferredProtocol(sslRole role) {
      return preferredProtocols.get(role);
   }

   /**
    * A client socket factory for the server of the given configuration, using the client
    * protocols and cipher suites set above.
    */
   public static SSLSocketFactory getSslSocketFactory(VimClientConfig config) {
      try {
         String protocol = getPreferredProtocol(sslRole.CLIENT);
         SSLContext context = SSLContext.getInstance(protocol != null ? protocol : "TLS");
         context.init(null, new TrustManager[] { new ThumbprintTrustManager(config) }, null);
         SSLParameters params = context.getDefaultSSLParameters();
         if (getSecureProtocols(sslRole.CLIENT) != null) {
            params.setProtocols(getSecureProtocols(sslRole.CLIENT));
         }
         if (getCipherSuites(sslRole.CLIENT) != null) {
            params.setCipherSuites(getCipherSuites(sslRole.CLIENT));
         }
         return new ParamSocketFactory(context.getSocketFactory(), params);
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Cannot set up TLS for " + config.getServiceUrl(), e);
      }
   }

   /**
    * Hex thumbprint of a certificate, colon separated, upper case.
    */
   public static String thumbprint(X509Certificate cert, String algorithm) throws GeneralSecurityException {
      String name = algorithm == null ? "SHA-1" : algorithm.toUpperCase().replaceAll("^SHA-?(\\d+)$", "SHA-$1");
      byte[] digest = MessageDigest.getInstance(name).digest(cert.getEncoded());
      StringBuilder sb = new StringBuilder();
      for (byte b : digest) {
         sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
      }
      return sb.toString();
   }

   private static final class ThumbprintTrustManager extends X509ExtendedTrustManager {
      private final VimClientConfig config;

      ThumbprintTrustManager(VimClientConfig config) {
         this.config = config;
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
         check(chain, null);
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
         check(chain, socket == null ? null : socket.getInetAddress().getHostName());
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
         check(chain, engine == null ? null : engine.getPeerHost());
      }

      private void check(X509Certificate[] chain, String host) throws CertificateException {
         String expected = config.getCertificateThumbprint();
         String actual;
         try {
            actual = thumbprint(chain[0], config.getThumbprintAlgorithm());
         } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
         }
         if (expected == null || !actual.replace(":", "").equalsIgnoreCase(expected.replace(":", ""))) {
            CPCertContext context = CPCertContext.getThreadLocal();
            context.setHostname(host);
            context.setServerCertificateTP(actual);
            context.setCertificate(chain[0]);
            context.setThumbprintAlgorithm(config.getThumbprintAlgorithm());
            throw new CertificateException("Server certificate thumbprint " + actual + " does not match " + expected);
         }
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
         throw new CertificateException("Client certificates are not accepted");
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
            throws CertificateException {
         checkClientTrusted(chain, authType);
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
            throws CertificateException {
         checkClientTrusted(chain, authType);
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
         return new X509Certificate[0];
      }
   }

   /**
    * Applies the chosen protocols and cipher suites to every socket it makes.
    */
   private static final class ParamSocketFactory extends SSLSocketFactory {
      private final SSLSocketFactory delegate;
      private final SSLParameters params;

      ParamSocketFactory(SSLSocketFactory delegate, SSLParameters params) {
         this.delegate = delegate;
         this.params = params;
      }

      private Socket apply(Socket socket) {
         if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setSSLParameters(params);
         }
         return socket;
      }

      @Override
      public String[] getDefaultCipherSuites() {
         return params.getCipherSuites();
      }

      @Override
      public String[] getSupportedCipherSuites() {
         return delegate.getSupportedCipherSuites();
      }

      @Override
      public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws java.io.IOException {
         return apply(delegate.createSocket(s, host, port, autoClose));
      }

      @Override
      public Socket createSocket() throws java.io.IOException {
         return apply(delegate.createSocket());
      }

      @Override
      public Socket createSocket(String host, int port) throws java.io.IOException {
         return apply(delegate.createSocket(host, port));
      }

      @Override
      public Socket createSocket(String host, int port, java.net.InetAddress localHost, int localPort)
            throws java.io.IOException {
         return apply(delegate.createSocket(host, port, localHost, localPort));
      }

      @Override
      public Socket createSocket(java.net.InetAddress host, int port) throws java.io.IOException {
         return apply(delegate.createSocket(host, port));
      }

      @Override
      public Socket createSocket(java.net.InetAddress address, int port, java.net.InetAddress localAddress,
            int localPort) throws java.io.IOException {
         return apply(delegate.createSocket(address, port, localAddress, localPort));
      }
   }
}
