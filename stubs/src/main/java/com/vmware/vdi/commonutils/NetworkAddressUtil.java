// Stand-in for the product's common utilities (no registry serves it): written from its callers.
package com.vmware.vdi.commonutils;

import com.google.common.net.InetAddresses;

import java.net.URI;
import java.net.URISyntaxException;

/** Builds and takes apart network addresses, writing IPv6 hosts in brackets. */
public class NetworkAddressUtil {
   private static final int FIRST_EPHEMERAL_PORT = 49152;

   public static boolean isIPv4Address(String host) {
      return host != null && InetAddresses.isInetAddress(host) && host.indexOf(':') < 0;
   }

   public static boolean isIPv6Address(String host) {
      String bare = host != null && host.startsWith("[") && host.endsWith("]")
            ? host.substring(1, host.length() - 1) : host;
      return bare != null && InetAddresses.isInetAddress(bare) && bare.indexOf(':') >= 0;
   }

   public static boolean isIPv4Only() {
      return Boolean.getBoolean("java.net.preferIPv4Stack");
   }

   public static int getPortFromString(String port, int defaultPort) {
      try {
         return port == null ? defaultPort : Integer.parseInt(port.trim());
      } catch (NumberFormatException e) {
         return defaultPort;
      }
   }

   public static boolean checkPortRange(int port, boolean allowEphemeralPorts) {
      return port > 0 && port <= 65535 && (allowEphemeralPorts || port < FIRST_EPHEMERAL_PORT);
   }

   public static String buildSocketAddressString(String host, int port) {
      return hostForUri(host) + ":" + port;
   }

   public static String buildURIString(String scheme, String host, int port) {
      return buildURIString(scheme, host, port, null);
   }

   public static String buildURIString(String scheme, String host, int port, String path) {
      return scheme + "://" + hostForUri(host) + (port > 0 ? ":" + port : "") + (path == null ? "" : path);
   }

   /** The URI of an address that may lack a scheme; https is assumed then. */
   public static URI getURIWithScheme(String address) throws URISyntaxException {
      return getURIWithOptionalScheme(address, "https");
   }

   public static URI getURIWithOptionalScheme(String address, String defaultScheme) throws URISyntaxException {
      URI uri = new URI(address.contains("://") ? address : defaultScheme + "://" + address);
      if (uri.getHost() == null) {
         throw new URISyntaxException(address, "No host in address");
      }
      return uri;
   }

   /** The URI of a host[:port] address that has no scheme of its own. */
   public static URI getURIWithoutScheme(String address, String placeholderScheme) throws URISyntaxException {
      URI uri = new URI(placeholderScheme + "://" + address);
      if (uri.getHost() == null) {
         throw new URISyntaxException(address, "No host in address");
      }
      return uri;
   }

   public static String getHostStringFromURI(URI uri) {
      String host = uri.getHost();
      return host != null && host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
   }

   private static String hostForUri(String host) {
      return isIPv6Address(host) && !host.startsWith("[") ? "[" + host + "]" : host;
   }
}
