// Stand-in for the product's logging facade (no registry serves it): hands each line on to log4j.
package com.vmware.vdi.logger;

import org.apache.logging.log4j.LogManager;

/**
 * Logs through log4j. Messages take "{}" placeholders; a trailing Throwable is logged with its
 * stack trace.
 */
public class Logger {
   private final org.apache.logging.log4j.Logger log;

   protected Logger(String name) {
      this.log = LogManager.getLogger(name);
   }

   public static Logger getLogger(Class<?> clazz) {
      return new Logger(clazz.getName());
   }

   public static Logger getLogger(String name) {
      return new Logger(name);
   }

   public boolean isDebugEnabled() {
      return log.isDebugEnabled();
   }

   public boolean isTraceEnabled() {
      return log.isTraceEnabled();
   }

   public void trace(Object msg) {
      log.trace(text(msg), thrown(msg));
   }

   public void trace(String msg, Object... args) {
      log.trace(msg, args);
   }

   public void debug(Object msg) {
      log.debug(text(msg), thrown(msg));
   }

   public void debug(String msg, Object... args) {
      log.debug(msg, args);
   }

   public void info(Object msg) {
      log.info(text(msg), thrown(msg));
   }

   public void info(String msg, Object... args) {
      log.info(msg, args);
   }

   public void warn(Object msg) {
      log.warn(text(msg), thrown(msg));
   }

   public void warn(String msg, Object... args) {
      log.warn(msg, args);
   }

   public void error(Object msg) {
      log.error(text(msg), thrown(msg));
   }

   public void error(String msg, Object... args) {
      log.error(msg, args);
   }

   private static String text(Object msg) {
      return String.valueOf(msg);
   }

   private static Throwable thrown(Object msg) {
      return msg instanceof Throwable ? (Throwable) msg : null;
   }
}
