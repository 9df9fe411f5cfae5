/*
 * Supplies the ServerUtil subclass for SecurityServerHealth info objects; the class literal
 * matches the generic type argument.
 */
package com.vmware.vdi.vlsi.server.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.health.SecurityServerHealth;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the SecurityServerHealth data objects onto the directory through their entity definitions.
 */
public class SecurityServerHealthUtil {
   public static class SecurityServerHealthInfoUtil extends ServerUtil<SecurityServerHealth.SecurityServerHealthInfo> {
      public SecurityServerHealthInfoUtil() {
         super(SecurityServerHealth.SecurityServerHealthInfo.class);
      }
   }
}
