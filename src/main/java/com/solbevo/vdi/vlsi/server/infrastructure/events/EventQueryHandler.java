/*
 * Base for database-specific event readers that share one JDBC connection; subclasses build the
 * list and count statements and the commit step. Statements are prepared with the configured query
 * timeout and closed without throwing.
 */
package com.solbevo.vdi.vlsi.server.infrastructure.events;

import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.server.query.Query;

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

   protected abstract  PreparedStatement getEventList(Query.Definition def, int startIndex, int numOfEvents, EventDbQuery dbQuery);
   protected abstract PreparedStatement getEventCount(Query.Definition def, EventDbQuery dbQuery);
   protected abstract void commit();

   protected PreparedStatement doPrepareStatement(String query) throws SQLException {
      // If setting the timeout fails, the prepared statement is closed before the exception is
      // rethrown, so it is not left open.
      PreparedStatement stmt = conn.prepareStatement(query);

      try {
         stmt.setQueryTimeout(config.getQueryTimeOut());
      } catch (SQLException e) {
         stmt.close();
         throw e;
      }

      return stmt;
   }

   protected void closeStatement(PreparedStatement stmt) {
      // Accepts null, and a failed close is only logged at debug level, so cleanup never throws.
      if (stmt != null) {
         try {
            stmt.close();
         } catch (SQLException e) {
            logger.debug("Failed to close SQL statement:", e);
         }
      }
   }

   protected PreparedStatement doProcessEvents(String query, EventDbQuery dbQuery, Query.Definition queryDef) {
      return null;
   }

}
