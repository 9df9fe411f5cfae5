/*
 * Reads events from an events database over JDBC and turns them into EventSummaryView objects for
 * the API layer. connect must run before any query: it opens the connection through the parent
 * class, stores the reader, and picks a SQL Server or Oracle query builder and query handler,
 * which the query methods then use. getEventList runs the handler's paged query. readEvents
 * gathers rows from every result set into Event maps keyed by EventID, readEventArguments loads
 * their named arguments in batches, and buildEventSummaryViewList renders localized messages and
 * wraps ids and names. The count methods return a single total or per-severity counts; on SQL
 * failure getEventCount throws a fault, getTotalEventCount returns 0, and getEventCountsBySeverity
 * returns null.
 */
package com.vmware.vdi.vlsi.server.infrastructure.events;

import static com.vmware.vdi.events.enums.EventAttribute.*;

import com.vmware.vdi.adamwrapper.objects.EventTemplate;
import com.vmware.vdi.adamwrapper.objects.EventsDatabase;
import com.vmware.vdi.dbwrapper.DatabaseConfig;
import com.vmware.vdi.dbwrapper.DatabaseConfig.DatabaseType;
import com.vmware.vdi.dbwrapper.exceptions.DBConnectionException;
import com.vmware.vdi.dbwrapper.vlsi.VlsiDBConnection;
import com.vmware.vdi.dbwrapper.vlsi.VlsiDBReader;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.Event.EventAttributeRenderer;
import com.vmware.vdi.events.server.forwarders.database.DataTypeRefs;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.EventDatabase.EventData;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.EventDatabase.EventNamesData;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.EventDatabase.EventSummaryView;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.PersistentDiskIdX;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.infrastructure.EventDatabaseManager;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.query.Query.Definition;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for events database access
 */
public class VlsiEventDatabase extends VlsiDBConnection {
   private static final Logger logger = Logger.getLogger(VlsiEventDatabase.class);
   /**
    * Stays null until connect succeeds, and is then set to the SQL builder that matches the server
    * type.
    */
   protected EventDbQuery dbQuery = null;
   /**
    * Created by connect from the live connection and configuration, and committed after each event
    * list or count query.
    */
   protected EventQueryHandler eventQueryHandler = null;

   /**
    * Copies host, port, server type, database name, credentials, table prefix and query timeout
    * into a DatabaseConfig without connecting. The server type is converted by name through
    * toString and valueOf, so a name with no matching DatabaseType constant throws
    * IllegalArgumentException.
    */
   public VlsiEventDatabase(EventsDatabase dbConfig) throws DBConnectionException {
      super(new DatabaseConfig(dbConfig.getHostname(), dbConfig.getPort(), DatabaseType.valueOf(dbConfig.getServerType()
            .toString()),
            dbConfig.getDatabaseName(), dbConfig.getUsername(), dbConfig.getPassword(), dbConfig.getTablePrefix(),
            dbConfig.getQueryTimeOut()));
   }

   /**
    * Returns every attribute value unchanged, so placeholders in a localized template receive the
    * raw stored values.
    */
   private static class VlsiRenderer implements EventAttributeRenderer {

      @Override
      public Object render(String name, Object value) {
         return value;
      }
   }

   /**
    * Has no state, so one shared instance serves every message rendering.
    */
   protected static final VlsiRenderer RENDERER = new VlsiRenderer();
   /**
    * Largest number of event ids sent in one argument query by readEventArguments.
    */
   private static final int ARGUMENT_PAGE_SIZE = 500;

   /**
    * Database reader
    */
   protected VlsiDBReader vlsiDbReader;

   /**
    * connect to database
    */
   public boolean connect(EventsDatabase dbconfig) {
      // The type comes from the configuration built in the constructor; the dbconfig argument is
      // not read.
      DatabaseType dbType = config.getServerType();

      try {
         super.connect();
         // The reader the parent sets up on connect must be a VlsiDBReader, or this cast throws
         // ClassCastException.
         vlsiDbReader = (VlsiDBReader) reader;

         switch (dbType) {
         case SQLSERVER:
            dbQuery = new EventSqlServerQuery(config.getTablePrefix());
            eventQueryHandler = new SQLQueryHandler(conn, config);
            break;

         case ORACLE:
            dbQuery = new EventOracleQuery(config.getTablePrefix());
            eventQueryHandler = new OracleQueryHandler(conn, config);
            break;

         default:
            // Any type other than SQL Server or Oracle raises a fault before the connection is
            // checked.
            throw FaultUtil.createInvalidQuery("Invalid database type: %s", config.getServerType());
         }

         // The returned flag comes from checkConnection, not from whether the setup above
         // succeeded.
         return checkConnection();
      } catch (DBConnectionException e) {
         // Connection failures become an unexpected fault that carries the original message.
         throw FaultUtil.createUnexpectedFault("Unable to connect to events database: %s", e.getMessage());
      }
   }

   /**
    * Runs one page of the filtered query: startIndex and numOfEvents go to the handler for paging,
    * and readEvents also stops at numOfEvents rows. The commit and statement close in finally run
    * on both success and failure.
    */
   public List<EventSummaryView> getEventList(Query.Definition queryDef, int startIndex,
                                              int numOfEvents) {
      PreparedStatement stmt = null;
      List<EventSummaryView> results = new ArrayList<EventSummaryView>();
      Map<Integer, Event> events = null;
      try {
         stmt = eventQueryHandler.getEventList(queryDef, startIndex, numOfEvents, dbQuery);
         // The fetch size matches the page, so the driver can fetch the page in one round trip.
         stmt.setFetchSize(numOfEvents);
         stmt.execute();
         // A null result means argument loading failed for some batch, which is reported here as a
         // fault rather than returning partial events.
         events = readEvents(stmt, queryDef, numOfEvents);
         if (events == null) {
            throw FaultUtil.createUnexpectedFault("Failed to get events from database.");
         }
         results = buildEventSummaryViewList(events);
      } catch (SQLException e) {
         logger.error("Failed to get events from database:", e);
         throw FaultUtil.createUnexpectedFault("Failed to get events from database.");
      } finally {
         eventQueryHandler.commit();
         closeStatement(stmt);
      }
      return results;
   }

   /**
    * Returns the row count for the same filter used by getEventList, or 0 when no result set or
    * row comes back.
    */
   public int getEventCount(Query.Definition queryDef) throws SQLException {
      PreparedStatement stmt = null;
      ResultSet resultset = null;
      int count = 0;
      try {
         stmt = eventQueryHandler.getEventCount(queryDef, dbQuery);
         stmt.execute();
         // getMoreResults moves past the first result, so the count has to arrive as the
         // statement's second result; if that is an update count or missing, getResultSet returns
         // null and count stays 0.
         stmt.getMoreResults();

         resultset = stmt.getResultSet();
         if (resultset != null && resultset.next()) {
            count = resultset.getInt(1);
         }
      } catch (SQLException e) {
         logger.error("Failed to get events count from database:", e);
         throw FaultUtil.createUnexpectedFault("Failed to get events count from database.");
      } finally {
         eventQueryHandler.commit();
         closeStatement(stmt);
         // A failure while closing the result set escapes as SQLException, which is why the method
         // declares it.
         if (resultset != null) resultset.close();
      }
      return count;
   }

   /**
    * Method to get the total events count
    */
   public int getTotalEventCount(boolean recent) {
      ResultSet resultSet = null;
      try {
         resultSet = vlsiDbReader.findTotalEventCount(recent);
         return readTotalEventCounts(resultSet);
      } catch (SQLException e) {
         logger.debug("Failed to load event counts where recent events is: " + recent, e);
         return 0;
      } finally {
         // The reader hands back only a result set, so closeResultSet also closes the statement
         // behind it.
         closeResultSet(resultSet);
      }
   }

   /**
    * Returns severity-to-count pairs for events from the given date on, in the order the rows
    * arrive, or null when the query fails.
    */
   public Map<String, Integer> getEventCountsBySeverity(Date date) throws ParseException {
      PreparedStatement stmt = null;
      try {
         stmt = vlsiDbReader.findEventCountFromGivenDate(date);
         return getEventCountsBySeverity(stmt);
      } catch (SQLException e) {
         logger.debug("Failed to load history event counts:", e);
         return null;
      } finally {
         closeStatement(stmt);
      }
   }

   /**
    * Results are read without calling execute, so the reader must return a statement that has
    * already run. The do-while reads the current result set first and then every further one. For
    * rows ("ERROR","3") and ("INFO","10") the map is {ERROR=3, INFO=10}; a repeated severity
    * replaces the earlier count, and a non-numeric count throws NumberFormatException.
    */
   private Map<String, Integer> getEventCountsBySeverity(PreparedStatement stmt) throws SQLException {
      Map<String, Integer> eventCounts = new LinkedHashMap<String, Integer>();
      do {
         try (ResultSet resultset = stmt.getResultSet()) {
            if (resultset != null) {
               while (resultset.next()) {
                  final String severity = resultset.getString(PROP_SEVERITY.name);
                  final String count = resultset.getString("count");
                  eventCounts.put(severity, Integer.parseInt(count));
               }
            }
         }
      } while (stmt.getMoreResults());
      return eventCounts;
   }

   /**
    * Method to read the data for the recent or all event count
    */
   private int readTotalEventCounts(ResultSet resultset) throws SQLException {
      // Only the first column of the first row is read; with no rows the count is 0.
      if (resultset != null && resultset.next()) {
         int columnIndex = 1;
         return resultset.getInt(columnIndex++);
      }
      return 0;
   }

   /**
    * Collects events from every result set, keeping row order and keying each by EventID. A
    * repeated EventID replaces the earlier event but keeps its first position. With numOfEvents 0
    * the map stays empty, and the argument step then succeeds at once.
    */
   protected Map<Integer, Event> readEvents(PreparedStatement stmt, Definition def, int numOfEvents) throws SQLException {
      Map<Integer, Event> events = new LinkedHashMap<Integer, Event>();
      do {
         try (ResultSet resultset = stmt.getResultSet()) {
            if (resultset != null) {
               // The size check stops adding once numOfEvents events are held, across all result
               // sets together.
               while (resultset.next() && events.size() < numOfEvents) {
                  Event event = readEvent(resultset);
                  if (event != null) {
                     int eventId = resultset.getInt("EventID");
                     events.put(eventId, event);
                  }
               }
            }
         }
      } while (stmt.getMoreResults());

      // Get all events first and then their arguments
      if (!readEventArguments(events)) return null;

      return events;
   }

   /**
    * Method to read the event arguments
    */
   public boolean readEventArguments(Map<Integer, Event> events) {
      List<Integer> eventIds = new ArrayList<Integer>(events.size());
      eventIds.addAll(events.keySet());
      int count = ARGUMENT_PAGE_SIZE;
      for (int index = 0; index < eventIds.size(); index += count) {
         // count shrinks only on the last batch, so adding it to index afterward ends the loop.
         if (index + count > eventIds.size()) {
            count = eventIds.size() - index;
         }
         PreparedStatement stmt = null;
         try {
            // The full id list goes to the reader along with count and offset, and the reader
            // selects the batch. The statement comes back already executed.
            stmt = vlsiDbReader.findArgumentEventData(eventIds, count, index);
            readEventArguments(events, stmt);
         } catch (SQLException e) {
            logger.debug("Failed to load event arguments:", e);
            return false;
         } finally {
            closeStatement(stmt);
         }
      }
      return true;
   }

   /**
    * Walks every result set of the statement and adds each row's argument to its event.
    */
   private void readEventArguments(Map<Integer, Event> events, PreparedStatement stmt) throws SQLException {
      do {
         try (ResultSet resultset = stmt.getResultSet()) {
            if (resultset != null) {
               while (resultset.next()) {
                  readEventArgument(events, resultset);
               }
            }
         }
      } while (stmt.getMoreResults());
   }

   /**
    * Compares the stored type code with DataTypeRefs ordinals, so the codes in the table depend on
    * the order of that enum. Rows for ids not in the map are skipped with a debug log, unknown
    * types are ignored, and a repeated name replaces the earlier value.
    */
   private void readEventArgument(Map<Integer, Event> events, ResultSet resultset) throws SQLException {
      int eventId = resultset.getInt("EventID");
      String name = resultset.getString("Name");
      int type = resultset.getInt("Type");

      Event event = events.get(eventId);
      if (event == null) {
         logger.debug("Can't find event object for ID: " + eventId);
         return;
      }

      if (type == DataTypeRefs.INT.ordinal()) {
         // For a SQL NULL, getInt gives 0 and getBoolean gives false, so the INT and BOOLEAN cases
         // never store null.
         event.put(name, new Integer(resultset.getInt("IntValue")));
      } else if (type == DataTypeRefs.STRING.ordinal()) {
         event.put(name, resultset.getString("StrValue"));
      } else if (type == DataTypeRefs.TIMESTAMP.ordinal()) {
         event.put(name, resultset.getTimestamp("TimeValue"));
      } else if (type == DataTypeRefs.BOOLEAN.ordinal()) {
         event.put(name, new Boolean(resultset.getBoolean("BooleanValue")));
      } else if (type == DataTypeRefs.BINARY_BLOB.ordinal()) {
         // Binary blob arguments are read from the StrValue column as text.
         event.put(name, resultset.getString("StrValue"));
      } else if (type == DataTypeRefs.STRING_BLOB.ordinal()) {
         event.put(name, resultset.getString("StrBlobValue"));
      } else {
         logger.debug("Unknown event data type: " + type);
      }
   }

   /**
    * Method to read the event data from the result set
    */
   protected Event readEvent(ResultSet resultset) throws SQLException {
      // Copies the fixed columns into a new event by attribute name, so every named column must be
      // in the query or getString throws SQLException. EventID is stored under the plain key
      // "EventID", which buildEventSummaryView reads back and unboxes. PROP_USERDISKPATH_NAME is
      // not among the columns copied here.
      Event event = new Event();

      event.put("EventID", Integer.valueOf(resultset.getInt("EventID")));
      event.put(PROP_TYPE, resultset.getString(PROP_TYPE.name));
      event.put(PROP_SEVERITY, resultset.getString(PROP_SEVERITY.name));
      event.put(PROP_TIME, resultset.getTimestamp(PROP_TIME.name));
      event.put(PROP_MODULE, resultset.getString(PROP_MODULE.name));
      event.put(PROP_EVENT_TEXT, resultset.getString(PROP_EVENT_TEXT.name));
      event.put(PROP_NODE, resultset.getString(PROP_NODE.name));
      event.put(PROP_USER_SID, resultset.getString(PROP_USER_SID.name));
      event.put(PROP_DESKTOP_ID, resultset.getString(PROP_DESKTOP_ID.name));
      event.put(PROP_APPLICATION_ID, resultset.getString(PROP_APPLICATION_ID.name));
      event.put(PROP_MACHINE_ID, resultset.getString(PROP_MACHINE_ID.name));
      event.put(PROP_RDSSERVER_ID, resultset.getString(PROP_RDSSERVER_ID.name));
      event.put(PROP_FARM_ID, resultset.getString(PROP_FARM_ID.name));
      event.put(PROP_SESSION_ID, resultset.getString(PROP_SESSION_ID.name));
      event.put(PROP_USERDISKPATH_ID, resultset.getString(PROP_USERDISKPATH_ID.name));
      
      event.put(PROP_USER_DISPLAY, resultset.getString(PROP_USER_DISPLAY.name));
      event.put(PROP_DESKTOP_DISPLAY, resultset.getString(PROP_DESKTOP_DISPLAY.name));
      event.put(PROP_APPLICATION_DISPLAY_NAME, resultset.getString(PROP_APPLICATION_DISPLAY_NAME.name));
      event.put(PROP_MACHINE_NAME, resultset.getString(PROP_MACHINE_NAME.name));
      event.put(PROP_FARM_DISPLAY_NAME, resultset.getString(PROP_FARM_DISPLAY_NAME.name));
      event.put(PROP_HELPDESK_ENDUSER_DISPLAY_NAME, resultset.getString(PROP_HELPDESK_ENDUSER_DISPLAY_NAME.name));
      event.put(PROP_THINAPP_DISPLAY, resultset.getString(PROP_THINAPP_DISPLAY.name));
      event.put(PROP_HELPDESK_KILLED_PROCESS_ID, resultset.getString(PROP_HELPDESK_KILLED_PROCESS_ID.name));
      event.put(PROP_HELPDESK_KILLED_PROCESS_NAME, resultset.getString(PROP_HELPDESK_KILLED_PROCESS_NAME.name));
      event.put(TIMING_PROFILER_TREE, resultset.getString(TIMING_PROFILER_TREE.name));
      event.put(PROP_HELPDESK_KILLED_APPLICATION_ID, resultset.getString(PROP_HELPDESK_KILLED_APPLICATION_ID.name));
      event.put(PROP_HELPDESK_KILLED_APPLICATION_DESCRIPTION, resultset.getString(PROP_HELPDESK_KILLED_APPLICATION_DESCRIPTION.name));

      return event;
   }

   /**
    * Method to build the event summary view based on the result set
    */
   protected List<EventSummaryView> buildEventSummaryViewList(Map<Integer, Event> events) {
      // Loads one template for the caller's locale, or "en" when there is no API context, and uses
      // it for every event in the map. The list keeps the map's order.
      List<EventSummaryView> summaryViews = new ArrayList<EventSummaryView>(events.size());
      

      // Load the templates for the specific locale
      ViewAPIContext ctx = ViewAPIContext.get();
      String locale = "en";
      if (ctx != null) locale = ctx.getLocale();

      // The manager is built even when ctx is null.
      EventDatabaseManager dbMgr = new EventDatabaseManager(ctx);
      EventTemplate template = dbMgr.getTemplateByLocale(locale);
            
      for (Event event : events.values()) {
         EventSummaryView adminevent = buildEventSummaryView(event, template);
         summaryViews.add(adminevent);
      }
      return summaryViews;
   }

   /**
    * EventID must be present, because unboxing a null would throw NullPointerException. The killed
    * process id is trimmed and parsed, so " 1234 " becomes 1234, a missing value becomes 0, and
    * non-numeric text throws NumberFormatException.
    */
   private EventSummaryView buildEventSummaryView(Event event, EventTemplate template) {
      int eventId = (Integer) event.get("EventID");
      String type = (String) event.get(PROP_TYPE);
      String severity = (String) event.get(PROP_SEVERITY);
      Date time = (Date) event.get(PROP_TIME);
      String module = (String) event.get(PROP_MODULE);
      String message = (String) event.get(PROP_EVENT_TEXT);
      String node = (String) event.get(PROP_NODE);
      String sid = (String) event.get(PROP_USER_SID);
      String desktopId = (String) event.get(PROP_DESKTOP_ID);
      String applicationId = (String) event.get(PROP_APPLICATION_ID);
      String machineId = (String) event.get(PROP_MACHINE_ID);
      String rdsServerId = (String) event.get(PROP_RDSSERVER_ID);
      String farmId = (String) event.get(PROP_FARM_ID);
      String sessionId = (String) event.get(PROP_SESSION_ID);
      String persistentDiskId = (String) event.get(PROP_USERDISKPATH_ID);
      String persistentDiskName = (String) event.get(PROP_USERDISKPATH_NAME);
      
      String userDisplayName = (String) event.get(PROP_USER_DISPLAY);
      String desktopDisplayName = (String) event.get(PROP_DESKTOP_DISPLAY);
      String applicationDisplayName = (String) event.get(PROP_APPLICATION_DISPLAY_NAME);
      String machineName = (String) event.get(PROP_MACHINE_NAME);
      String farmDisplayName = (String) event.get(PROP_FARM_DISPLAY_NAME);
      String endUserDisplaName = (String) event.get(PROP_HELPDESK_ENDUSER_DISPLAY_NAME);
      String thinappDisplayName = (String) event.get(PROP_THINAPP_DISPLAY);
      int processId = 0;
      Object id = event.get(PROP_HELPDESK_KILLED_PROCESS_ID);
      if ( id != null ) {
         processId = Integer.parseInt(id.toString().trim());
      }
      String processName = (String) event.get(PROP_HELPDESK_KILLED_PROCESS_NAME);
      String timingProfilerTree = (String) event.get(TIMING_PROFILER_TREE);
      String remoteApplicationId = (String) event.get(PROP_HELPDESK_KILLED_APPLICATION_ID);
      String remoteApplicationDescription = (String) event.get(PROP_HELPDESK_KILLED_APPLICATION_DESCRIPTION);

      EventData data = new EventData();
      data.setEventType(type);
      data.setSeverity(severity);
      data.setTime(Util.toCalendar(time));
      data.setModule(module);
      data.setNode(node);
      data.setLogonTiming(timingProfilerTree);

      if (template != null) {
         // The template text is looked up by event type, and RENDERER fills its placeholders with
         // the raw values. Without a template the stored event text is used instead.
         String localizedMessage = event.renderLocalizedMessage((String) template.getIdsToMessages().get(type), RENDERER);
         data.setMessage(localizedMessage);
      } else {
         data.setMessage(message);
      }

      // Id wrappers are created only for non-null values, so fields for ids the event lacks stay
      // unset.
      if (sid != null) {
         data.setUserId(new UserOrGroupIdX(sid));
      }

      if (desktopId != null) {
         data.setDesktopId(new DesktopIdX(desktopId));
      }
      
      if (machineId != null) {
         data.setMachineId(new MachineIdX(machineId));
      }

      if (applicationId != null) {
         data.setApplicationId(new ApplicationIdX(applicationId));
      }

      if (farmId != null) {
         data.setFarmId(new FarmIdX(farmId));
      }
   
      if (rdsServerId != null) {
         data.setRdsServerId(new RDSServerIdX(rdsServerId));
      }
      
      if (sessionId != null) {
         // The session id wrapper is built with null as its first argument and the stored session
         // id as its second.
         data.setSessionId(new SessionIdX(null, sessionId));
      }
      
      if (persistentDiskId != null) {
         data.setPersistentDiskId(new PersistentDiskIdX(persistentDiskId));
      }

      // The raw id strings double as names here: desktopId, applicationId and farmId fill the name
      // fields, and machineId fills the machine GUID. Any of them may be null.
      EventNamesData namesData = new EventNamesData();
      namesData.setUserSid(sid);
      namesData.setUserDisplayName(userDisplayName);
      namesData.setDesktopName(desktopId);
      namesData.setDesktopDisplayName(desktopDisplayName);
      namesData.setApplicationName(applicationId);
      namesData.setApplicationDisplayName(applicationDisplayName);
      namesData.setMachineName(machineName);
      namesData.setMachineGuid(machineId);
      namesData.setFarmName(farmId);
      namesData.setFarmDisplayName(farmDisplayName);
      namesData.setEndUserDisplayName(endUserDisplaName);
      namesData.setThinappDisplayName(thinappDisplayName);
      namesData.setProcessId(processId);
      namesData.setProcessName(processName);
      namesData.setRemoteApplicationId(remoteApplicationId);
      namesData.setRemoteApplicationDescription(remoteApplicationDescription);
      namesData.setPersistentDiskName(persistentDiskName);

      EventSummaryView view = new EventSummaryView();
      view.setEventId(eventId);
      view.setData(data);
      view.setNamesData(namesData);

      return view;
   }

   /**
    * Accepts null. Close errors are logged at debug and swallowed, so cleanup in finally blocks
    * cannot hide the exception already in flight.
    */
   protected void closeStatement(PreparedStatement stmt) {
      if (stmt != null) {
         try {
            stmt.close();
         } catch (SQLException e) {
            logger.debug("Failed to close SQL statement:", e);
         }
      }
   }

   /**
    * The statement is taken before the result set closes, so both are closed even though the
    * caller only holds the result set.
    */
   private void closeResultSet(ResultSet resultSet) {
      if (resultSet != null) {
         try {
            Statement stmt = resultSet.getStatement();
            resultSet.close();
            if (stmt != null) {
               stmt.close();
            }
         } catch (SQLException e) {
            logger.debug("Failed to close SQL result set:", e);
         }
      }
   }
}
