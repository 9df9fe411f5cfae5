/*
 * Supplies the ServerUtil subclass for Syslog info objects, built with no arguments.
 */
package com.vmware.vdi.vlsi.server.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.Syslog;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the Syslog data objects onto the directory through their entity definitions.
 */
public class SyslogUtil {
   public static class SyslogInfoUtil extends ServerUtil<Syslog.SyslogInfo> {
      public SyslogInfoUtil() {
         super(Syslog.SyslogInfo.class);
      }
   }
}
