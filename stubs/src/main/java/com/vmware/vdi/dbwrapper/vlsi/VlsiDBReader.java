// Stand-in for the product's database access library (no registry serves it): the read queries of the event database.
package com.vmware.vdi.dbwrapper.vlsi;

import com.vmware.vdi.dbwrapper.DatabaseConfig;
import com.vmware.vdi.dbwrapper.structure.AbstractRenderer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Each finder binds its values as parameters. The page finders return the executed statement, whose
 * result set the caller reads.
 */
public class VlsiDBReader {
   private final Connection conn;
   private final DatabaseConfig config;

   public VlsiDBReader(Connection conn, DatabaseConfig config) {
      this.conn = conn;
      this.config = config;
   }

   public AbstractRenderer getRenderer() {
      return new AbstractRenderer(config.getServerType());
   }

   public String getEventTableName() {
      return config.getTablePrefix() + "event";
   }

   public String getTimingProfilerTableName() {
      return config.getTablePrefix() + "timing_profiler";
   }

   public ResultSet findTotalEventCount(boolean recent) throws SQLException {
      String table = recent ? getEventTableName() : config.getTablePrefix() + "event_historical";
      return prepare("SELECT COUNT(*) FROM " + table, Collections.emptyList()).executeQuery();
   }

   public PreparedStatement findEventCountFromGivenDate(Date date) throws SQLException {
      PreparedStatement stmt = prepare("SELECT Severity, COUNT(*) AS count FROM " + getEventTableName()
            + " WHERE Time >= ? GROUP BY Severity", Collections.singletonList(new Timestamp(date.getTime())));
      stmt.execute();
      return stmt;
   }

   public PreparedStatement findArgumentEventData(List<Integer> eventIds, int count, int index)
         throws SQLException {
      List<Object> ids = new ArrayList<>(eventIds.subList(index, index + count));
      PreparedStatement stmt = prepare("SELECT EventID, Name, Type, StrValue, IntValue, TimeValue, BooleanValue,"
            + " StrBlobValue FROM " + config.getTablePrefix() + "event_data WHERE EventID IN ("
            + String.join(",", Collections.nCopies(ids.size(), "?")) + ")", ids);
      stmt.execute();
      return stmt;
   }

   public ResultSet findEventCount(String filter, List<Object> parameters, String table) throws SQLException {
      return prepare("SELECT COUNT(*) FROM " + table + where(filter), parameters).executeQuery();
   }

   public PreparedStatement findHelpdeskActivityView(int startIndex, int count, String sortBy,
         boolean descending, String filter, List<Object> parameters) throws SQLException {
      return page(getEventTableName(), startIndex, count, sortBy, descending, filter, parameters);
   }

   public PreparedStatement findAuditEventSummary(int startIndex, int count, String sortBy,
         boolean descending, String filter, List<Object> parameters) throws SQLException {
      return page(getEventTableName(), startIndex, count, sortBy, descending, filter, parameters);
   }

   public PreparedStatement findTimingProfilerView(int startIndex, int count, String sortBy,
         boolean descending, String filter, List<Object> parameters) throws SQLException {
      return page(getTimingProfilerTableName(), startIndex, count, sortBy, descending, filter, parameters);
   }

   public ResultSet findTimingProfilerEventDataBySessionId(String sessionId) throws SQLException {
      return prepare("SELECT * FROM " + getTimingProfilerTableName() + " WHERE SessionId = ? ORDER BY Time DESC",
            Collections.singletonList(sessionId)).executeQuery();
   }

   private PreparedStatement page(String table, int startIndex, int count, String sortBy, boolean descending,
         String filter, List<Object> parameters) throws SQLException {
      String order = (sortBy == null ? "Time" : sortBy) + (descending ? " DESC" : " ASC");
      PreparedStatement stmt = prepare("SELECT * FROM " + table + where(filter) + " ORDER BY " + order
            + ", EventID DESC OFFSET " + Math.max(startIndex, 0) + " ROWS FETCH NEXT " + Math.max(count, 0)
            + " ROWS ONLY", parameters);
      stmt.execute();
      return stmt;
   }

   private static String where(String filter) {
      return filter == null || filter.trim().isEmpty() ? "" : " WHERE " + filter;
   }

   private PreparedStatement prepare(String sql, List<?> parameters) throws SQLException {
      PreparedStatement stmt = conn.prepareStatement(sql);
      stmt.setQueryTimeout(config.getQueryTimeOut());
      for (int i = 0; i < parameters.size(); i++) {
         stmt.setObject(i + 1, parameters.get(i));
      }
      return stmt;
   }
}
