/*
 * Holds two timeouts that are read once, when the class loads and builds its single instance, so
 * changing the system properties afterwards has no effect.
 */
package com.vmware.vdi.vlsi.rest.config;

/**
 * Settings of the REST front, shared by the servlet and the authentication filter. Each value is
 * read from the system property of its name at first use, else it takes its default.
 */
public class RestApiConfig {
   private static final RestApiConfig INSTANCE = new RestApiConfig();

   /** Idle time, in seconds, after which a REST session ends. */
   private final int sessionLifetime = Integer.getInteger("rest.sessionLifetime", 1800);

   /** Idle time, in seconds, after which the console ends its session. */
   private final int consoleSessionTimeout = Integer.getInteger("rest.consoleSessionTimeout", 1800);

   private RestApiConfig() {
   }

   public static RestApiConfig instance() {
      return INSTANCE;
   }

   public int getSessionLifetime() {
      return sessionLifetime;
   }

   public int getConsoleSessionTimeout() {
      return consoleSessionTimeout;
   }
}
