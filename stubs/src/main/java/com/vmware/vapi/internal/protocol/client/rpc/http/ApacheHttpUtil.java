// Stand-in for the vapi runtime type (no registry serves it): written from its callers.
package com.vmware.vapi.internal.protocol.client.rpc.http;

public final class ApacheHttpUtil {
   /** User agent of the vapi client's HTTP requests. */
   public static final String VAPI_USER_AGENT = "vapi-java-client";

   private ApacheHttpUtil() {
   }
}
