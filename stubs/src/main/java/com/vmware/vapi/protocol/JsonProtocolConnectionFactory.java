// Stand-in for the vapi runtime type (no registry serves it): written from its callers.
package com.vmware.vapi.protocol;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Connection factory of the JSON protocol; holds the HTTP client that connections would use.
 */
public class JsonProtocolConnectionFactory {
   private CloseableHttpClient httpSyncClient;

   public void setHttpSyncClient(CloseableHttpClient httpSyncClient) {
      this.httpSyncClient = httpSyncClient;
   }
}
