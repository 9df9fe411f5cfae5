// Stand-in for the VC client library's host name check (no registry serves it): written from its callers.
package com.vmware.daas.vimclient.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * The server is identified by its certificate thumbprint (see SslUtil), not by its host name, so
 * any host name is accepted once the handshake has passed.
 */
public class CPHostnameVerifier implements HostnameVerifier {

   @Override
   public boolean verify(String hostname, SSLSession session) {
      return session != null;
   }
}
