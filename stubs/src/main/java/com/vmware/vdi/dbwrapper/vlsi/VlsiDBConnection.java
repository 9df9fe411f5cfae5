// Stand-in for the product's database access library (no registry serves it): a JDBC connection to the event database.
package com.vmware.vdi.dbwrapper.vlsi;

import com.vmware.vdi.dbwrapper.DatabaseConfig;
import com.vmware.vdi.dbwrapper.exceptions.DBConnectionException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class VlsiDBConnection {
   protected final DatabaseConfig config;
   protected Connection conn;
   protected VlsiDBReader reader;

   public VlsiDBConnection(DatabaseConfig config) {
      this.config = config;
   }

   public void connect() throws DBConnectionException {
      try {
         conn = DriverManager.getConnection(config.getJdbcUrl(), config.getUsername(), config.getPassword());
         reader = new VlsiDBReader(conn, config);
      } catch (SQLException e) {
         throw new DBConnectionException("Unable to connect to the event database: " + e.getMessage(), e);
      }
   }

   public boolean checkConnection() {
      try {
         return conn != null && conn.isValid(config.getQueryTimeOut());
      } catch (SQLException e) {
         return false;
      }
   }

   public void close() throws DBConnectionException {
      try {
         if (conn != null) {
            conn.close();
         }
      } catch (SQLException e) {
         throw new DBConnectionException("Unable to close the event database connection", e);
      }
   }
}
