/*
 * Supplies the ServerUtil subclass for SecurityServer info objects, bound to that type by its
 * class literal.
 */
package com.vmware.vdi.vlsi.server.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.SecurityServer;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the SecurityServer data objects onto the directory through their entity definitions.
 */
public class SecurityServerUtil {
   public static class SecurityServerInfoUtil extends ServerUtil<SecurityServer.SecurityServerInfo> {
      public SecurityServerInfoUtil() {
         super(SecurityServer.SecurityServerInfo.class);
      }
   }
}
