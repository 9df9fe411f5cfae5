// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.servercommon.commonobjects;

import jakarta.servlet.http.HttpServletRequest;

public class ServletRequestHandler {

   public static void handleGatewayHeaders(HttpServletRequest arg0, boolean arg1) { }
}
