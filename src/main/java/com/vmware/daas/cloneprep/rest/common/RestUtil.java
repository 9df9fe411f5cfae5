/*
 * Builds a service's base URI from a host, a port and a TLS flag.
 */
package com.vmware.daas.cloneprep.rest.common;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

public final class RestUtil {

   private RestUtil() {
   }

   public static URI getBaseUri(final String address, final int port, final boolean isSSL) {
      return UriBuilder.fromUri((isSSL ? "https" : "http") + "://" + address + "/").port(port).build();
   }
}
