// Stand-in for the product's server common library (no registry serves it): written from its callers.
package com.vmware.vdi.servercommon.commonobjects;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Reads the headers a gateway adds to a request it forwards. Gateways are hosts: this server
 * trusts no gateway, so the headers are left unread.
 */
public class ServletRequestHandler {

   public static void handleGatewayHeaders(HttpServletRequest request, boolean trustGateway) {
   }
}
