/*
 * Supplies the ServerUtil subclass for FarmHealth info objects, built from its class literal with
 * no arguments.
 */
package com.vmware.vdi.vlsi.server.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.health.FarmHealth;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the FarmHealth data objects onto the directory through their entity definitions.
 */
public class FarmHealthUtil {
   public static class FarmHealthInfoUtil extends ServerUtil<FarmHealth.FarmHealthInfo> {
      public FarmHealthInfoUtil() {
         super(FarmHealth.FarmHealthInfo.class);
      }
   }
}
