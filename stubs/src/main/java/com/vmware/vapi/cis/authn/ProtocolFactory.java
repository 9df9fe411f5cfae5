// Stand-in for the vapi runtime type (no registry serves it): written from its callers.
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.core.InMemoryApiProvider;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.JsonProtocolConnectionFactory;
import com.vmware.vapi.protocol.ProtocolConnection;

/**
 * Opens connections to a vapi endpoint. The endpoint is the in-memory stand-in of the VC server's
 * vapi service, one per URL, so nothing goes over the network.
 */
public class ProtocolFactory {
   private final JsonProtocolConnectionFactory connectionFactory;

   public ProtocolFactory(JsonProtocolConnectionFactory connectionFactory) {
      this.connectionFactory = connectionFactory;
   }

   /**
    * Here transportConfig and httpConfig are ignored, unlike the real factory, which builds its
    * HTTP client from them.
    */
   public ProtocolConnection getHttpConnection(String url, Object transportConfig, HttpConfiguration httpConfig) {
      if (url == null || url.isEmpty()) {
         throw new IllegalArgumentException("vapi endpoint URL is required");
      }
      InMemoryApiProvider provider = InMemoryApiProvider.forUrl(url);
      return new ProtocolConnection() {
         @Override
         public InMemoryApiProvider getApiProvider() {
            return provider;
         }
      };
   }
}
