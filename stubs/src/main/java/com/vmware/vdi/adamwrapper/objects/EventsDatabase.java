// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

/**
 * The event database settings.
 */
public class EventsDatabase {
   public enum DatabaseType {
      SQLSERVER, ORACLE, MYSQL, POSTGRESQL
   }

   public enum EventLongevity {
      ONE_WEEK, TWO_WEEKS, THREE_WEEKS, ONE_MONTH, TWO_MONTHS, THREE_MONTHS, SIX_MONTHS
   }

   private final String id;
   private final String rootPassword;
   private final String virtualSchema;
   private final String hostname;
   private final Integer port;
   private final DatabaseType serverType;
   private final String databaseName;
   private final String username;
   private final String password;
   private final String tablePrefix;
   private final EventLongevity longevity;
   private final Integer queryTimeOut;
   private final Integer timingProfilerLongevity;

   public EventsDatabase(String id, String rootPassword, String virtualSchema, String hostname, Integer port,
                         DatabaseType serverType, String databaseName, String username, String password,
                         String tablePrefix, EventLongevity longevity, Integer queryTimeOut,
                         Integer timingProfilerLongevity) {
      this.id = id;
      this.rootPassword = rootPassword;
      this.virtualSchema = virtualSchema;
      this.hostname = hostname;
      this.port = port;
      this.serverType = serverType;
      this.databaseName = databaseName;
      this.username = username;
      this.password = password;
      this.tablePrefix = tablePrefix;
      this.longevity = longevity;
      this.queryTimeOut = queryTimeOut;
      this.timingProfilerLongevity = timingProfilerLongevity;
   }

   public String getId() {
      return id;
   }

   public String getHostname() {
      return hostname;
   }

   public Integer getPort() {
      return port;
   }

   public DatabaseType getServerType() {
      return serverType;
   }

   public String getDatabaseName() {
      return databaseName;
   }

   public String getUsername() {
      return username;
   }

   public String getPassword() {
      return password;
   }

   public String getTablePrefix() {
      return tablePrefix;
   }

   public Integer getQueryTimeOut() {
      return queryTimeOut;
   }
}
