/*
 * Base for database-specific handlers that run the event list and event count statements over one
 * JDBC connection. Subclasses provide getEventList, getEventCount and commit, and use the shared
 * helpers to prepare statements with the configured timeout and to close them quietly.
 */
package com.vmware.vdi.vlsi.server.infrastructure.events;

import com.vmware.vdi.dbwrapper.DatabaseConfig;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.server.query.Query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class EventQueryHandler {
   private static final Logger logger = Logger.getLogger(EventQueryHandler.class);

   protected Connection conn;
   private DatabaseConfig config;

   public EventQueryHandler(Connection conn, DatabaseConfig config) {
      this.conn = conn;
      this.config = config;
   }

   protected abstract PreparedStatement getEventList(Query.Definition def, int startIndex,
      int numOfEvents, EventDbQuery dbQuery);

   protected abstract PreparedStatement getEventCount(Query.Definition def, EventDbQuery dbQuery);

   protected abstract void commit();

   /**
    * Every statement prepared here gets the configured query timeout, which JDBC counts in
    * seconds.
    */
   protected PreparedStatement doPrepareStatement(String query) throws SQLException {
      PreparedStatement stmt = conn.prepareStatement(query);
      // Set the database query timeout.
      stmt.setQueryTimeout(config.getQueryTimeOut());
      return stmt;
   }

   /**
    * Accepts null, and logs close failures at debug level without rethrowing, so cleanup never
    * replaces an earlier result or exception.
    */
   protected void closeStatement(PreparedStatement stmt) {
      try {
         if (stmt != null) {
            stmt.close();
         }
      } catch (SQLException e) {
         logger.debug("Failed to close SQL statement:", e);
      }
   }

   protected PreparedStatement doProcessEvents(String query, EventDbQuery dbQuery,
      Query.Definition queryDef) {
      return null;
   }
}
