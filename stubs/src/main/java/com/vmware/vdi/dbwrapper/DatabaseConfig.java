// Stand-in for the product's database access library (no registry serves it): connection settings of the event database.
package com.vmware.vdi.dbwrapper;

/**
 * Settings of one event database. The connection is handed on to the in-process H2 engine, run in
 * the compatibility mode of the configured server type.
 */
public class DatabaseConfig {

   public enum DatabaseType {
      SQLSERVER, ORACLE, MYSQL, POSTGRESQL;
   }

   private final String hostname;
   private final int port;
   private final DatabaseType serverType;
   private final String databaseName;
   private final String username;
   private final String password;
   private final String tablePrefix;
   private final int queryTimeOut;

   public DatabaseConfig(String hostname, int port, DatabaseType serverType, String databaseName,
         String username, String password, String tablePrefix, int queryTimeOut) {
      this.hostname = hostname;
      this.port = port;
      this.serverType = serverType;
      this.databaseName = databaseName;
      this.username = username;
      this.password = password;
      this.tablePrefix = tablePrefix == null ? "" : tablePrefix;
      this.queryTimeOut = queryTimeOut;
   }

   public String getHostname() {
      return hostname;
   }

   public int getPort() {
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

   public int getQueryTimeOut() {
      return queryTimeOut;
   }

   /**
    * One in-process database per server, port and database name, kept while the program runs.
    */
   public String getJdbcUrl() {
      String mode = serverType == DatabaseType.SQLSERVER ? "MSSQLServer"
            : serverType == DatabaseType.ORACLE ? "Oracle"
            : serverType == DatabaseType.MYSQL ? "MySQL" : "PostgreSQL";
      return "jdbc:h2:mem:" + hostname + "_" + port + "_" + databaseName + ";MODE=" + mode
            + ";DB_CLOSE_DELAY=-1";
   }
}
