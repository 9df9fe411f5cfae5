/*
 * Holds ServerUtil subclasses for the RCX client spec and server info types, each bound through
 * its class literal. The client side and the server side use distinct types.
 */
package com.vmware.vdi.vlsi.server.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.RCX;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the RCX data objects onto the directory through their entity definitions.
 */
public class RCXUtil {
   public static class RCXClientSpecUtil extends ServerUtil<RCX.RCXClientSpec> {
      public RCXClientSpecUtil() {
         super(RCX.RCXClientSpec.class);
      }
   }

   public static class RCXServerInfoUtil extends ServerUtil<RCX.RCXServerInfo> {
      public RCXServerInfoUtil() {
         super(RCX.RCXServerInfo.class);
      }
   }
}
