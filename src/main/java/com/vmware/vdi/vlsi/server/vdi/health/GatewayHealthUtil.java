/*
 * Supplies the ServerUtil subclass for GatewayHealth info objects; building one needs no
 * arguments.
 */
package com.vmware.vdi.vlsi.server.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.health.GatewayHealth;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the GatewayHealth data objects onto the directory through their entity definitions.
 */
public class GatewayHealthUtil {
   public static class GatewayHealthInfoUtil extends ServerUtil<GatewayHealth.GatewayHealthInfo> {
      public GatewayHealthInfoUtil() {
         super(GatewayHealth.GatewayHealthInfo.class);
      }
   }
}
