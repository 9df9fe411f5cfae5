// Stand-in for the product's printf-style logger (no registry serves it): formats and hands on to the logger.
package com.vmware.vdi.commonutils;

import com.vmware.vdi.logger.Logger;

public class VDILogger {
   private final Logger log;

   private VDILogger(Class<?> clazz) {
      this.log = Logger.getLogger(clazz);
   }

   public static VDILogger getLogger(Class<?> clazz) {
      return new VDILogger(clazz);
   }

   public void debug(String format, Object... args) {
      if (log.isDebugEnabled()) {
         log.debug(String.format(format.replace("{}", "%s"), args));
      }
   }

   public void warn(String format, Object... args) {
      log.warn(String.format(format.replace("{}", "%s"), args));
   }
}
