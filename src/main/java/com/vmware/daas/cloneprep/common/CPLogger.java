/*
 * Wraps one log4j Logger per class and passes each call through unchanged, so formatting, levels
 * and output all come from the log4j configuration.
 */
package com.vmware.daas.cloneprep.common;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The service's logger: a thin wrapper over a log4j logger named after the class that logs.
 * Messages take {} placeholders.
 */
public class CPLogger {
   private final Logger logger;

   public CPLogger(final Class<?> clazz) {
      this.logger = LogManager.getLogger(clazz);
   }

   public boolean isDebugEnabled() {
      // Lets callers skip building costly arguments when debug output is off.
      return logger.isDebugEnabled();
   }

   public boolean isTraceEnabled() {
      return logger.isTraceEnabled();
   }

   public void trace(final String message, final Object... args) {
      // log4j fills the {} placeholders only when the level is enabled.
      logger.trace(message, args);
   }

   public void trace(final String message, final Throwable t) {
      // When a single Throwable follows the message, Java picks this overload over the varargs
      // one, so the stack trace is logged.
      logger.trace(message, t);
   }

   public void debug(final String message, final Object... args) {
      logger.debug(message, args);
   }

   public void debug(final String message, final Throwable t) {
      logger.debug(message, t);
   }

   public void debug(final Object message) {
      logger.debug(message);
   }

   public void debug(final Throwable t) {
      // The throwable's toString becomes the message, followed by its stack trace.
      logger.debug(String.valueOf(t), t);
   }

   public void info(final String message, final Object... args) {
      logger.info(message, args);
   }

   public void info(final String message, final Throwable t) {
      logger.info(message, t);
   }

   public void warn(final String message, final Object... args) {
      logger.warn(message, args);
   }

   public void warn(final String message, final Throwable t) {
      logger.warn(message, t);
   }

   public void error(final String message, final Object... args) {
      logger.error(message, args);
   }

   public void error(final String message, final Throwable t) {
      logger.error(message, t);
   }

   public void error(final Throwable t) {
      // Same as debug(Throwable), at error level.
      logger.error(String.valueOf(t), t);
   }

   public void fatal(final String message, final Object... args) {
      logger.fatal(message, args);
   }

   public void fatal(final String message, final Throwable t) {
      logger.fatal(message, t);
   }
}
