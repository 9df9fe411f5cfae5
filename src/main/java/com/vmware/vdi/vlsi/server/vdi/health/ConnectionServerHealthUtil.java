/*
 * Supplies the ServerUtil subclass for ConnectionServerHealth info objects. It fixes its type
 * twice, as the generic argument and as the class literal, and the two must agree.
 */
package com.vmware.vdi.vlsi.server.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.health.ConnectionServerHealth;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the ConnectionServerHealth data objects onto the directory through their entity definitions.
 */
public class ConnectionServerHealthUtil {
   public static class ConnectionServerHealthInfoUtil extends ServerUtil<ConnectionServerHealth.ConnectionServerHealthInfo> {
      public ConnectionServerHealthInfoUtil() {
         super(ConnectionServerHealth.ConnectionServerHealthInfo.class);
      }
   }
}
