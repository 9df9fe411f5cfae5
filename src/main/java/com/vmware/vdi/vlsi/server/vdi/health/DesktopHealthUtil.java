/*
 * Supplies the ServerUtil subclass for DesktopHealth info objects; it adds nothing beyond binding
 * the class literal.
 */
package com.vmware.vdi.vlsi.server.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.health.DesktopHealth;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the DesktopHealth data objects onto the directory through their entity definitions.
 */
public class DesktopHealthUtil {
   public static class DesktopHealthInfoUtil extends ServerUtil<DesktopHealth.DesktopHealthInfo> {
      public DesktopHealthInfoUtil() {
         super(DesktopHealth.DesktopHealthInfo.class);
      }
   }
}
