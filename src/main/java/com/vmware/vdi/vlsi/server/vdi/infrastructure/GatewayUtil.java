/*
 * Supplies the ServerUtil subclass for Gateway info objects, built with no arguments.
 */
package com.vmware.vdi.vlsi.server.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.Gateway;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the Gateway data objects onto the directory through their entity definitions.
 */
public class GatewayUtil {
   public static class GatewayInfoUtil extends ServerUtil<Gateway.GatewayInfo> {
      public GatewayInfoUtil() {
         super(Gateway.GatewayInfo.class);
      }
   }
}
