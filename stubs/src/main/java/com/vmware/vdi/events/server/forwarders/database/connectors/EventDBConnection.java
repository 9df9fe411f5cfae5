// Stand-in for the event library's database connector (no registry serves it): creates the event tables and writes events through JDBC.
package com.vmware.vdi.events.server.forwarders.database.connectors;

import com.vmware.vdi.adamwrapper.objects.EventsDatabase;
import com.vmware.vdi.dbwrapper.DatabaseConfig;
import com.vmware.vdi.dbwrapper.DatabaseConfig.DatabaseType;
import com.vmware.vdi.dbwrapper.exceptions.DBConnectionException;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.server.forwarders.database.DataTypeRefs;
import com.vmware.vdi.events.server.forwarders.database.DatabaseForwarder;
import com.vmware.vdi.events.server.forwarders.database.connectors.exceptions.EventForwarderException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class EventDBConnection implements AutoCloseable {

   /** Text columns of the event tables, each also an attribute name. */
   public static final List<String> TEXT_COLUMNS = Arrays.asList("EventType", "Severity", "Module",
         "ModuleAndEventText", "Node", "UserSID", "DesktopId", "UserdiskpathId", "ApplicationId", "MachineId",
         "RdsserverId", "FarmId", "SessionId", "ThinappId", "UserDisplay", "DesktopDisplay",
         "ApplicationDisplayName", "MachineName", "FarmDisplayName", "HelpdeskEnduserDisplayName",
         "ThinappDisplay", "HelpdeskKilledProcessName", "HelpdeskKilledApplicationId",
         "HelpdeskKilledApplicationDescription", "HelpdeskKilledProcessId");

   private final DatabaseConfig config;
   private EventsDatabase settings;
   private Connection conn;

   public EventDBConnection(EventsDatabase db) {
      this(new DatabaseConfig(db.getHostname(), db.getPort(), DatabaseType.valueOf(db.getServerType().toString()),
            db.getDatabaseName(), db.getUsername(), db.getPassword(), db.getTablePrefix(), db.getQueryTimeOut()));
      this.settings = db;
   }

   public EventDBConnection(DatabaseConfig config) {
      this.config = config;
   }

   public void connect() throws DBConnectionException {
      try {
         conn = DriverManager.getConnection(config.getJdbcUrl(), config.getUsername(), config.getPassword());
      } catch (SQLException e) {
         throw new DBConnectionException("Unable to connect to the event database: " + e.getMessage(), e);
      }
   }

   /**
    * Creates the event, historical event, argument and timing profiler tables where missing, and
    * makes this database the one events are written to.
    */
   public void prepareStatementsAndCreateTables() throws EventForwarderException {
      String p = config.getTablePrefix();
      StringBuilder text = new StringBuilder();
      for (String column : TEXT_COLUMNS) {
         text.append(", ").append(column).append(" nvarchar(512)");
      }
      String eventColumns = " (EventID int PRIMARY KEY, Time timestamp" + text + ", TimingProfilerTree clob)";
      try (Statement st = conn.createStatement()) {
         st.execute("CREATE TABLE IF NOT EXISTS " + p + "event" + eventColumns);
         st.execute("CREATE TABLE IF NOT EXISTS " + p + "event_historical" + eventColumns);
         st.execute("CREATE TABLE IF NOT EXISTS " + p + "event_data (EventID int, Name nvarchar(512), Type int,"
               + " StrValue nvarchar(512), IntValue int, TimeValue timestamp, BooleanValue boolean,"
               + " StrBlobValue clob)");
         st.execute("CREATE TABLE IF NOT EXISTS " + p + "timing_profiler (EventID int, EventType nvarchar(512),"
               + " Time timestamp, UserSID nvarchar(512), SessionId nvarchar(512), TimingProfilerTree clob,"
               + " Properties clob)");
      } catch (SQLException e) {
         throw new EventForwarderException("Unable to prepare the event database: " + e.getMessage(), e);
      }
      DatabaseForwarder.use(config, settings);
   }

   /**
    * Stores the event in the event and historical tables, every attribute as an argument row, and
    * its timing profile when it has one.
    */
   public void write(Event event) throws SQLException {
      String p = config.getTablePrefix();
      Map<String, Object> values = event.getValues();
      int id;
      try (Statement st = conn.createStatement();
           ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(EventID), 0) + 1 FROM " + p + "event_historical")) {
         rs.next();
         id = rs.getInt(1);
      }
      List<String> columns = new ArrayList<>(Arrays.asList("EventID", "Time"));
      List<Object> params = new ArrayList<>(Arrays.asList(id, values.get("Time")));
      for (String column : TEXT_COLUMNS) {
         if (values.get(column) != null) {
            columns.add(column);
            params.add(String.valueOf(values.get(column)));
         }
      }
      if (values.get("TimingProfilerTree") != null) {
         columns.add("TimingProfilerTree");
         params.add(String.valueOf(values.get("TimingProfilerTree")));
      }
      String marks = String.join(",", java.util.Collections.nCopies(columns.size(), "?"));
      for (String table : new String[] {"event", "event_historical"}) {
         execute("INSERT INTO " + p + table + " (" + String.join(",", columns) + ") VALUES (" + marks + ")", params);
      }
      for (Map.Entry<String, Object> e : values.entrySet()) {
         Object v = e.getValue();
         if (v == null) {
            continue;
         }
         DataTypeRefs type = v instanceof Integer ? DataTypeRefs.INT : v instanceof Boolean ? DataTypeRefs.BOOLEAN
               : v instanceof java.util.Date ? DataTypeRefs.TIMESTAMP
               : String.valueOf(v).length() > 512 ? DataTypeRefs.STRING_BLOB : DataTypeRefs.STRING;
         execute("INSERT INTO " + p + "event_data (EventID, Name, Type, StrValue, IntValue, TimeValue, BooleanValue,"
               + " StrBlobValue) VALUES (?,?,?,?,?,?,?,?)", Arrays.asList(id, e.getKey(), type.ordinal(),
               type == DataTypeRefs.STRING ? v : null, type == DataTypeRefs.INT ? v : null,
               type == DataTypeRefs.TIMESTAMP ? new Timestamp(((java.util.Date) v).getTime()) : null,
               type == DataTypeRefs.BOOLEAN ? v : null, type == DataTypeRefs.STRING_BLOB ? v : null));
      }
      if (values.get("TimingProfilerTree") != null) {
         execute("INSERT INTO " + p + "timing_profiler (EventID, EventType, Time, UserSID, SessionId,"
               + " TimingProfilerTree, Properties) VALUES (?,?,?,?,?,?,?)", Arrays.asList(id, values.get("EventType"),
               values.get("Time"), values.get("UserSID"), values.get("SessionId"), values.get("TimingProfilerTree"),
               values.get("Properties")));
      }
   }

   private void execute(String sql, List<Object> params) throws SQLException {
      try (PreparedStatement st = conn.prepareStatement(sql)) {
         for (int i = 0; i < params.size(); i++) {
            st.setObject(i + 1, params.get(i));
         }
         st.executeUpdate();
      }
   }

   @Override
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
