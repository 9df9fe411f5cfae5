/*
 * Reads events from an events database over JDBC and turns them into API summary views. connect
 * uses the configured server type to choose a SQL Server or Oracle query builder and handler.
 * getEventList then has the handler prepare a page query and reads up to numOfEvents base rows
 * into a map keyed by event ID, in row order. It fills in each event's typed arguments in batches
 * of 500 IDs and builds localized summary views. The count methods use either the handler or the
 * reader set in connect, so connect must run first, since dbQuery, eventQueryHandler and
 * vlsiDbReader start out null.
 */
package com.solbevo.vdi.vlsi.server.infrastructure.events;

import com.solbevo.vdi.adamwrapper.objects.EventTemplate;
import com.solbevo.vdi.adamwrapper.objects.EventsDatabase;
import com.solbevo.vdi.dbwrapper.DatabaseConfig;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.vlsi.VlsiDBConnection;
import com.solbevo.vdi.dbwrapper.vlsi.VlsiDBReader;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.server.forwarders.database.DataTypeRefs;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.EventDatabase;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.ApplicationIdX;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.entity.FarmIdX;
import com.solbevo.vdi.vlsi.server.entity.MachineIdX;
import com.solbevo.vdi.vlsi.server.entity.PersistentDiskIdX;
import com.solbevo.vdi.vlsi.server.entity.RDSServerIdX;
import com.solbevo.vdi.vlsi.server.entity.SessionIdX;
import com.solbevo.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.solbevo.vdi.vlsi.server.infrastructure.EventDatabaseManager;
import com.solbevo.vdi.vlsi.server.query.Query;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.Util;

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
 * Extends the shared connection base, which supplies the config, conn and reader fields used
 * below.
 */
public class VlsiEventDatabase extends VlsiDBConnection {

   /**
    * Copies each events-database setting into a DatabaseConfig. The server type is matched by enum
    * constant name, so a name with no DatabaseType constant makes valueOf throw
    * IllegalArgumentException.
    */
   public VlsiEventDatabase(EventsDatabase dbConfig) throws DBConnectionException {
      super(new DatabaseConfig(dbConfig.getHostname(), dbConfig.getPort(), 
                               DatabaseConfig.DatabaseType.valueOf(dbConfig.getServerType().toString()), dbConfig.getDatabaseName(),
                               dbConfig.getUsername(), dbConfig.getPassword(), dbConfig.getTablePrefix(), dbConfig
                                  .getQueryTimeOut(),dbConfig.getDatabaseAuthMode()));
   }
   private static final Logger logger = Logger.getLogger(VlsiEventDatabase.class);
   
   /**
    * Set by connect according to the server type; stays null until connect has run.
    */
   protected EventDbQuery dbQuery = null;
   protected EventQueryHandler eventQueryHandler = null;
   /**
    * Maximum number of event IDs passed to one argument query; readEventArguments works through
    * the ID list in slices of this size.
    */
   private static final int ARGUMENT_PAGE_SIZE = 500;

   /**
    * Returns each attribute value as it is, with no formatting, when a localized message template
    * is rendered.
    */
   private static class VlsiRenderer implements Event.EventAttributeRenderer {
      public Object render(String name, Object value) {
         return value;
      }
   }

   protected static final VlsiRenderer RENDERER = new VlsiRenderer();
   /**
    * The inherited reader cast to its concrete type in connect; the total, severity and argument
    * queries go through it.
    */
   protected VlsiDBReader vlsiDbReader;

   /**
    * The dbconfig parameter is not read; the server type and table prefix come from the inherited
    * config. The base connect runs first so that conn and reader exist before the handlers are
    * built. A DBConnectionException becomes an unexpected fault, and any other server type becomes
    * an invalid-query fault.
    */
   public boolean connect(com.solbevo.vdi.adamwrapper.objects.EventsDatabase dbconfig) {
      
      DatabaseConfig.DatabaseType dbType = config.getServerType();
      try {
         super.connect();
         // Throws ClassCastException if the base class built a reader that is not a VlsiDBReader.
         vlsiDbReader = (VlsiDBReader) reader;
         switch (dbType) {
            case SQLSERVER:
               dbQuery = new EventSqlServerQuery(config.getTablePrefix()); 
               eventQueryHandler = new SQLQueryHandler(conn,config);
               return checkConnection();
            case ORACLE:
               dbQuery = new EventOracleQuery(config.getTablePrefix());
               eventQueryHandler = new OracleQueryHandler(conn,config);
               return checkConnection();
               default:
                  throw FaultUtil.createInvalidQuery("Invalid database type: %s", config.getServerType());
           }
      } catch (DBConnectionException e) {
         throw FaultUtil.createUnexpectedFault("Unable to connect to events database: %s", e.getMessage());
      }
   }

   /**
    * Gets one page of events. For example, startIndex 100 and numOfEvents 50 give the handler's
    * page statement, a fetch size of 50 and a read capped at 50 events. The commit and the
    * statement close run in finally, so they also happen when reading fails and a fault is thrown.
    */
   public List<com.solbevo.vdi.vlsi.binding.vdi.infrastructure.EventDatabase.EventSummaryView> getEventList(Query.Definition queryDef, int startIndex, int numOfEvents) {
      PreparedStatement stmt = null;
      List<EventDatabase.EventSummaryView> results = new ArrayList<EventDatabase.EventSummaryView>();
      Map<Integer, Event> events = null;

      try {
         stmt = eventQueryHandler.getEventList(queryDef, startIndex, numOfEvents, dbQuery);
         // Sets the JDBC fetch-size hint to the page size, so the driver can bring the page back
         // in as few round trips as it allows.
         stmt.setFetchSize(numOfEvents);
         stmt.execute();
         events = readEvents(stmt, queryDef, numOfEvents);
         // readEvents returns null only when loading the event arguments failed.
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
    * Any SQLException from the query becomes an unexpected fault. The declared SQLException can
    * therefore come only from closing the result set in finally. Returns 0 when there is no result
    * set or no row.
    */
   public int getEventCount(Query.Definition queryDef) throws SQLException {
      PreparedStatement stmt = null;
      ResultSet resultset = null;
      int count = 0;
      try {
         stmt = eventQueryHandler.getEventCount(queryDef, dbQuery);
         stmt.execute();
         // getMoreResults moves past the first result, so the count is read from the statement's
         // second result. If no second result exists, getResultSet returns null and the count
         // stays 0.
         stmt.getMoreResults();
         resultset = stmt.getResultSet();
         if (resultset != null) {
            if (resultset.next()) {
               count = resultset.getInt(1);
            }
         }
      } catch (SQLException e) {
         logger.error("Failed to get events count from database:", e);
         throw FaultUtil.createUnexpectedFault("Failed to get events count from database.");
      } finally {
         eventQueryHandler.commit();
         closeStatement(stmt);
         if (resultset != null) {
            resultset.close();
         }
      }
      return count;

   }

   /**
    * Method to get Total Event Count, either of recent events only or of all
    * events. Returns 0 when the count can't be loaded.
    */
   public int getTotalEventCount(boolean recent) {
      ResultSet resultSet = null;
      try {
         // The reader returns only a result set, so the finally block closes the statement through
         // resultSet.getStatement(). Otherwise the statement would stay open.
         resultSet = vlsiDbReader.findTotalEventCount(recent);
         return readTotalEventCounts(resultSet);
      } catch (SQLException e) {
         logger.debug("Failed to load event counts where recent events is: " + recent, e);
         return 0;
      } finally {
         if (resultSet != null) {
            try {
               Statement stmt = resultSet.getStatement();
               resultSet.close();
               if (stmt != null) {
                  stmt.close();
               }
            } catch (SQLException e) {
               logger.debug("Failed to close SQL statement:", e);
            }
         }
      }
   }

   /**
    * Method to count the events since the given date, per severity, and
    * return them as key-value pairs in a map, or null when they can't be loaded.
    */
   public Map<String, Integer> getEventCountsBySeverity(Date date) throws ParseException {

      PreparedStatement stmt = null;
      try {
         // No execute call is made here. The private overload reads whatever results the statement
         // already holds, so a statement that was never executed gives an empty map. A
         // NumberFormatException from parsing a count is not caught here.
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
    * Walks every result the statement holds, and each row maps its severity column to its count
    * column. For example, rows (s1, "3") and (s2, "10") give {s1=3, s2=10}, kept in first-seen
    * order. A repeated severity overwrites the earlier count. A count that is not numeric throws
    * NumberFormatException.
    */
   private Map<String, Integer> getEventCountsBySeverity(PreparedStatement stmt) throws SQLException {
      Map<String, Integer> eventCounts = new LinkedHashMap<String, Integer>();
      do {
         // Try-with-resources closes each result set before getMoreResults moves to the next
         // result.
         try (ResultSet resultset = stmt.getResultSet();) {
            if (resultset != null) {
               while (resultset.next()) {
                  String severity = resultset.getString(EventAttribute.PROP_SEVERITY.name);
                  String count = resultset.getString("count");
                  eventCounts.put(severity, Integer.parseInt(count));
               }
            }
         }

      } while (stmt.getMoreResults());
      return eventCounts;
   }

   /**
    * Returns the first column of the first row. columnIndex++ is a post-increment, so column 1 is
    * read. Returns 0 for a null or empty result.
    */
   private int readTotalEventCounts(ResultSet resultset) throws SQLException {
      if (resultset != null) {
         if (resultset.next()) {
            int columnIndex = 1;
            return resultset.getInt(columnIndex++);
         }
      }
      return 0;
   }

   /**
    * Read the events from the prepared statement into an ordered map, allow
    * only the first 'numOfEvents' events to be processed.
    */
   protected Map<Integer, Event> readEvents(PreparedStatement stmt, Query.Definition def, int numOfEvents) throws SQLException {

      // The LinkedHashMap keeps rows in query order, which becomes the order of the summary list.
      // A repeated EventID replaces the stored event but keeps its first position.
      Map<Integer, Event> events = new LinkedHashMap<Integer, Event>();
      do {
    	  try (ResultSet resultset = stmt.getResultSet();) {
 
      if (resultset != null) {
         while (resultset.next()) {
        	 // Once the map holds numOfEvents entries, the inner loop stops. The do-while still
        	 // moves through any further results, and each of those breaks on its first row. With
        	 // numOfEvents 0, no row is read. Rows for which readEvent returns null are skipped
        	 // and do not count toward the limit.
        	 if (events.size() < numOfEvents) {
            Event event = readEvent(resultset);
            if (event != null) {
               int eventId = resultset.getInt("EventID");
               events.put(eventId, event);
            }
         } else {
            break;
         }
      }
   		}
        } 
  	} while (stmt.getMoreResults()) ;

      // Arguments are written into the same Event objects. A failure in any batch makes the whole
      // read return null, not partly filled events.
      if (!readEventArguments(events)) {
         return null;
      }
      return events;
   }

   /**
    * Read the arguments for multiple events in a series of paginated queries.
    */
   public boolean readEventArguments(Map<Integer, Event> events) {
      // IDs are copied in map order, so each batch covers a contiguous run of the listing. An
      // empty map runs no query and returns true.
      List<Integer> eventIds = new ArrayList<Integer>(events.size());
      eventIds.addAll(events.keySet());

      int count = ARGUMENT_PAGE_SIZE;

      // For example, with 1200 IDs the batches are index 0 count 500, index 500 count 500, and
      // index 1000 count 200 (since 1000 + 500 > 1200). The loop then stops at 1200. count shrinks
      // only on the last batch, so the step size is unaffected.
      for (int index = 0; index < eventIds.size(); index += count) {
         // handle last page with eventIds.size() possibly not an even
         // multiple of ARGUMENT_PAGE_SIZE
         if (index + count > eventIds.size()) {
            count = eventIds.size() - index;
         }
         PreparedStatement stmt = null;
         try {
            stmt = vlsiDbReader.findArgumentEventData(eventIds, count, index);
            readEventArguments(events, stmt);
         } catch (SQLException e) {
            logger.debug("Failed to load event arguments:", e);
            // Returns at the first failed batch. Arguments from earlier batches stay on their
            // events, but the caller discards the whole map.
            return false;
         } finally {
        	 closeStatement(stmt);
         }
      }

      return true;
   }

   /**
    * Like the severity reader, this does not execute the statement. It reads every result the
    * statement already holds and hands each row to readEventArgument.
    */
   private void readEventArguments(Map<Integer, Event> events, PreparedStatement stmt) throws SQLException {
      do {
    	  try (ResultSet resultset = stmt.getResultSet();) {
    	 
         if (resultset != null) {
            while (resultset.next()) {
               readEventArgument(events, resultset);
            }
         }
    	  }
      } while (stmt.getMoreResults());
   }

   /**
    * An argument row whose EventID is not in the map is logged and skipped, so a batch cannot add
    * events.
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

      // The Type column is compared with DataTypeRefs ordinals, so stored type numbers depend on
      // that enum's declaration order. Per JDBC, a SQL NULL in IntValue reads as 0 and in
      // BooleanValue reads as false, so those arguments are never null.
      if (type == DataTypeRefs.INT.ordinal()) {
         Integer num = new Integer(resultset.getInt("IntValue"));
         event.put(name, num);

      } else if (type == DataTypeRefs.STRING.ordinal()) {
         event.put(name, resultset.getString("StrValue"));

      } else if (type == DataTypeRefs.TIMESTAMP.ordinal()) {
         event.put(name, resultset.getTimestamp("TimeValue"));

      } else if (type == DataTypeRefs.BOOLEAN.ordinal()) {
         Boolean bool = new Boolean(resultset.getBoolean("BooleanValue"));
         event.put(name, bool);

      } else if (type == DataTypeRefs.BINARY_BLOB.ordinal()) {
         event.put(name, resultset.getString("StrValue"));

      } else if (type == DataTypeRefs.STRING_BLOB.ordinal()) {
         event.put(name, resultset.getString("StrBlobValue"));
      } else {
         // An unknown type code adds nothing to the event, and reading continues with the next
         // row.
         logger.debug("Unknown event data type: " + type);
      }
   }

   /** Read basic event attributes and return them in an Event object */
   protected Event readEvent(ResultSet resultset) throws SQLException {
      // Each column is looked up by its attribute's name, so every one must be in the event
      // query's result set, or JDBC throws SQLException. EventID is stored under the literal key
      // "EventID" as an Integer, which buildEventSummaryView casts back.
      Event event = new Event();

      event.put("EventID", resultset.getInt("EventID"));
      event.put(EventAttribute.PROP_TYPE, resultset.getString(EventAttribute.PROP_TYPE.name));
      event.put(EventAttribute.PROP_SEVERITY, resultset.getString(EventAttribute.PROP_SEVERITY.name));
      event.put(EventAttribute.PROP_TIME, resultset.getTimestamp(EventAttribute.PROP_TIME.name));
      event.put(EventAttribute.PROP_MODULE, resultset.getString(EventAttribute.PROP_MODULE.name));
      event.put(EventAttribute.PROP_EVENT_TEXT, resultset.getString(EventAttribute.PROP_EVENT_TEXT.name));
      event.put(EventAttribute.PROP_NODE, resultset.getString(EventAttribute.PROP_NODE.name));
      event.put(EventAttribute.PROP_USER_SID, resultset.getString(EventAttribute.PROP_USER_SID.name));
      event.put(EventAttribute.PROP_DESKTOP_ID, resultset.getString(EventAttribute.PROP_DESKTOP_ID.name));
      event.put(EventAttribute.PROP_APPLICATION_ID, resultset.getString(EventAttribute.PROP_APPLICATION_ID.name));
      event.put(EventAttribute.PROP_MACHINE_ID, resultset.getString(EventAttribute.PROP_MACHINE_ID.name));
      event.put(EventAttribute.PROP_RDSSERVER_ID, resultset.getString(EventAttribute.PROP_RDSSERVER_ID.name));
      event.put(EventAttribute.PROP_FARM_ID, resultset.getString(EventAttribute.PROP_FARM_ID.name));
      event.put(EventAttribute.PROP_SESSION_ID, resultset.getString(EventAttribute.PROP_SESSION_ID.name));
      event.put(EventAttribute.PROP_USERDISKPATH_ID, resultset.getString(EventAttribute.PROP_USERDISKPATH_ID.name));
      
      event.put(EventAttribute.PROP_USER_DISPLAY, resultset.getString(EventAttribute.PROP_USER_DISPLAY.name));
      event.put(EventAttribute.PROP_DESKTOP_DISPLAY, resultset.getString(EventAttribute.PROP_DESKTOP_DISPLAY.name));
      event.put(EventAttribute.PROP_APPLICATION_DISPLAY_NAME, resultset.getString(EventAttribute.PROP_APPLICATION_DISPLAY_NAME.name));
      event.put(EventAttribute.PROP_MACHINE_NAME, resultset.getString(EventAttribute.PROP_MACHINE_NAME.name));
      event.put(EventAttribute.PROP_FARM_DISPLAY_NAME, resultset.getString(EventAttribute.PROP_FARM_DISPLAY_NAME.name));
      event.put(EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME, resultset.getString(EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME.name));
      event.put(EventAttribute.PROP_THINAPP_DISPLAY, resultset.getString(EventAttribute.PROP_THINAPP_DISPLAY.name));
      // The killed-process ID is read as a string. Arguments may store it as an Integer, so
      // buildEventSummaryView accepts both forms.
      event.put(EventAttribute.PROP_HELPDESK_KILLED_PROCESS_ID, resultset.getString(EventAttribute.PROP_HELPDESK_KILLED_PROCESS_ID.name));
      event.put(EventAttribute.PROP_HELPDESK_KILLED_PROCESS_NAME, resultset.getString(EventAttribute.PROP_HELPDESK_KILLED_PROCESS_NAME.name));
      event.put(EventAttribute.TIMING_PROFILER_TREE, resultset.getString(EventAttribute.TIMING_PROFILER_TREE.name));
      event.put(EventAttribute.PROP_HELPDESK_KILLED_APPLICATION_ID, resultset.getString(EventAttribute.PROP_HELPDESK_KILLED_APPLICATION_ID.name));
      event.put(EventAttribute.PROP_HELPDESK_KILLED_APPLICATION_DESCRIPTION, resultset.getString(EventAttribute.PROP_HELPDESK_KILLED_APPLICATION_DESCRIPTION.name));


      return event;
   }

   /** Every event is turned into a summary view, with its message localized for the caller's locale */
   protected List<EventDatabase.EventSummaryView> buildEventSummaryViewList(Map<Integer, Event> events) {
      List<EventDatabase.EventSummaryView> summaryViews = new ArrayList<EventDatabase.EventSummaryView>(events.size());
      // Falls back to "en" when there is no API context. The context, possibly null, is still
      // passed to the manager.
      ViewAPIContext ctx = ViewAPIContext.get();
      String locale = "en";
      if (ctx != null) {
         locale = ctx.getLocale();
      }
      // handling of locales

      EventDatabaseManager dbMgr = new EventDatabaseManager(ctx);
      // The template is looked up once per page and shared by every event in it. The views keep
      // the map's iteration order.
      EventTemplate template = dbMgr.getTemplateByLocale(locale);

      for (Event event : events.values()) {
         EventDatabase.EventSummaryView adminevent = buildEventSummaryView(event, template);
         summaryViews.add(adminevent);
      }

      return summaryViews;
   }

   private EventDatabase.EventSummaryView buildEventSummaryView(Event event, EventTemplate template) {

      // Each cast relies on the types stored by readEvent and readEventArgument. A missing EventID
      // fails when unboxed, and a Timestamp passes the Date cast.
      int eventId = (Integer) event.get("EventID");
      String type = (String) event.get(EventAttribute.PROP_TYPE);
      String severity = (String) event.get(EventAttribute.PROP_SEVERITY);
      Date time = (Date) event.get(EventAttribute.PROP_TIME);
      String module = (String) event.get(EventAttribute.PROP_MODULE);
      String message = (String) event.get(EventAttribute.PROP_EVENT_TEXT);
      String node = (String) event.get(EventAttribute.PROP_NODE);
      String sid = (String) event.get(EventAttribute.PROP_USER_SID);
      String desktopId = (String) event.get(EventAttribute.PROP_DESKTOP_ID);
      String applicationId = (String) event.get(EventAttribute.PROP_APPLICATION_ID);
      String machineId = (String) event.get(EventAttribute.PROP_MACHINE_ID);
      String rdsServerId = (String) event.get(EventAttribute.PROP_RDSSERVER_ID);
      String farmId = (String) event.get(EventAttribute.PROP_FARM_ID);
      String sessionId = (String) event.get(EventAttribute.PROP_SESSION_ID);
      String persistentDiskId = (String) event.get(EventAttribute.PROP_USERDISKPATH_ID);
      String persistentDiskName = (String) event.get(EventAttribute.PROP_USERDISKPATH_NAME);
      String userDisplayName = (String) event.get(EventAttribute.PROP_USER_DISPLAY);
      String desktopDisplayName = (String) event.get(EventAttribute.PROP_DESKTOP_DISPLAY);
      String applicationDisplayName = (String) event.get(EventAttribute.PROP_APPLICATION_DISPLAY_NAME);
      String machineName = (String) event.get(EventAttribute.PROP_MACHINE_NAME);
      String farmDisplayName = (String) event.get(EventAttribute.PROP_FARM_DISPLAY_NAME);
      String endUserDisplaName = (String) event.get(EventAttribute.PROP_HELPDESK_ENDUSER_DISPLAY_NAME);
      String thinappDisplayName = (String) event.get(EventAttribute.PROP_THINAPP_DISPLAY);
      // Uses an Integer as it is and otherwise parses its string form: "4312" gives 4312, an
      // absent value gives 0, and a non-numeric string throws NumberFormatException.
      int processId=0;
      Object id = event.get(EventAttribute.PROP_HELPDESK_KILLED_PROCESS_ID);
      if(id != null){
      processId = (id instanceof Integer) ? (Integer) id : Integer.parseInt(id.toString());
      }
      String processName = (String) event.get(EventAttribute.PROP_HELPDESK_KILLED_PROCESS_NAME);
      String timingProfilerTree = (String) event.get(EventAttribute.TIMING_PROFILER_TREE);
      String remoteApplicationId = (String) event.get(EventAttribute.PROP_HELPDESK_KILLED_APPLICATION_ID);
      String remoteApplicationDescription = (String) event.get(EventAttribute.PROP_HELPDESK_KILLED_APPLICATION_DESCRIPTION);
      
      EventDatabase.EventData data = new EventDatabase.EventData();
      data.setEventType(type);
      data.setSeverity(severity);
      data.setTime(Util.toCalendar(time));
      data.setModule(module);
      data.setNode(node);
	  data.setLogonTiming(timingProfilerTree);

      // With a template, the message comes from the template text for the event type, filled from
      // the event's attributes by RENDERER. The stored event text is used only when no template
      // was found.
      if (template != null) {
         String localizedMessage = event.renderLocalizedMessage((String) template.getIdsToMessages().get(type), RENDERER);
         data.setMessage(localizedMessage);
      } else {
         data.setMessage(message);
      }

      // ID objects are created only for non-null values, so absent IDs stay unset on the
      // EventData.
      if (sid != null)
         data.setUserId(new UserOrGroupIdX(sid));
      if (desktopId != null)
         data.setDesktopId(new DesktopIdX(desktopId));
      if (machineId != null)
         data.setMachineId(new MachineIdX(machineId));
      if (applicationId != null)
         data.setApplicationId(new ApplicationIdX(applicationId));
      if (farmId != null)
         data.setFarmId(new FarmIdX(farmId));
      if (rdsServerId != null)
         data.setRdsServerId(new RDSServerIdX(rdsServerId));
      if (sessionId != null)
         data.setSessionId(new SessionIdX(null, sessionId));
      if (persistentDiskId != null)
         data.setPersistentDiskId(new PersistentDiskIdX(persistentDiskId));
      
      // The names data stores the raw IDs with no null checks: desktop, application and farm IDs
      // go in as names, and the machine ID goes in as its GUID.
      EventDatabase.EventNamesData namesData = new EventDatabase.EventNamesData();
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

      EventDatabase.EventSummaryView view = new EventDatabase.EventSummaryView();
      view.setEventId(eventId);
      view.setData(data);
      view.setNamesData(namesData);

      return view;
   }
   
   /**
    * Accepts null, and close failures are only logged at debug. That way, cleanup in the finally
    * blocks does not replace the exception or result already under way.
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
}
