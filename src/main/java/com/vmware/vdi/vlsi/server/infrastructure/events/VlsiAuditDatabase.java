/*
 * Reads audit and timing-profiler records from the events database and maps them to API view
 * objects: audit summaries, helpdesk activity entries, timing-profiler entries, plus counts and
 * single logon segments. connect must run first, because it sets up vlsiDbReader and dbQuery,
 * which every query method uses. Each list query sets the entity type on dbQuery, turns the same
 * filter into a SQL fragment and an ordered parameter list, gets a statement or result set from
 * vlsiDbReader, then maps rows. readEvent builds one generic Event per row, and argument parsing
 * is left to callers that explicitly invoke the superclass version. SQL failures are rethrown as
 * unexpected faults carrying error codes.
 */
package com.vmware.vdi.vlsi.server.infrastructure.events;

import com.vmware.vdi.adamwrapper.objects.EventTemplate;
import com.vmware.vdi.adamwrapper.objects.EventsDatabase;
import com.vmware.vdi.dbwrapper.TimingProfilerTableEnum;
import com.vmware.vdi.dbwrapper.exceptions.DBConnectionException;
import com.vmware.vdi.dbwrapper.vlsi.VlsiDBReader;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.ldapcontextpool.CommonConfigCache;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.AuditEvent;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.infrastructure.EventDatabaseManager;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class VlsiAuditDatabase extends VlsiEventDatabase {
   
   protected static final Logger logger = Logger.getLogger(VlsiAuditDatabase.class);

   /**
    * Hands the database settings to the superclass; a connection failure surfaces here as
    * DBConnectionException.
    */
   public VlsiAuditDatabase(EventsDatabase dbConfig) throws DBConnectionException {
      super(dbConfig);
   }
   
   @Override
   public boolean connect(EventsDatabase dbconfig) {
      try {
         super.connect();
         vlsiDbReader = (VlsiDBReader) reader;
         dbQuery = new AuditEventQuery(config.getTablePrefix(),vlsiDbReader.getRenderer());
         return checkConnection();
      } catch (DBConnectionException e) {
         throw FaultUtil.createUnexpectedFaultWithErrorCode(
               ErrorCodes.ERROR_CODES.DATABASE_CONNECTION_FAILED.name(),
               "Unable to connect to events database: %s", new Object[]{e});
      }
   }

   @Override
   public int getEventCount(Query.Definition queryDef) throws SQLException {
      ResultSet resultset = null;
      int count = 0;
      try {
         // Must come first, so later dbQuery calls, including the type check in readEvent, see
         // this request's entity type.
         dbQuery.setQueryTypeName(queryDef.queryEntityType);
         String table = vlsiDbReader.getEventTableName();
         // Timing-profiler queries count rows in their own table. Every other entity type counts
         // rows in the main event table.
         if (VmodlTypeMap.Factory.getTypeMap()
               .getVmodlType(AuditEvent.TimingProfilerView.class).getTypeName().equals(queryDef.queryEntityType)) {
            table = vlsiDbReader.getTimingProfilerTableName();
         }
         String filter = null;
         if (queryDef.filter != null) {
            filter = dbQuery.applyFilterToQuery(queryDef.filter, true);
         }
         // Filled from the same filter as the SQL fragment, so the placeholder order and the value
         // order match.
         List<Object> parameterList = new ArrayList<Object>();
         dbQuery.getQueryParameterValuesFromFilter(queryDef.filter, true, parameterList);
         resultset = vlsiDbReader.findEventCount(filter, parameterList, table);
         if (resultset != null && resultset.next()) {
            count = resultset.getInt(1);
         }
      } catch (SQLException e) {
         logger.error("Failed to get events count from database:", e);
         throw FaultUtil.createUnexpectedFault("Failed to get events count from database.", new Object[0]);
      }  finally {
         if (resultset != null) {
            resultset.close();
         }
      }
      return count;
   }

   @Override
   protected Event readEvent(ResultSet resultset) throws SQLException {
      Event event = new Event();

      // Audit event attributes

      event.put("EventID", Integer.valueOf(resultset.getInt("EventID")));

      event.put(EventAttribute.PROP_TYPE, resultset.getString(EventAttribute.PROP_TYPE.name));

      event.put(EventAttribute.PROP_SEVERITY,
            resultset.getString(EventAttribute.PROP_SEVERITY.name));

      event.put(EventAttribute.PROP_TIME, resultset.getTimestamp(EventAttribute.PROP_TIME.name));

      event.put(EventAttribute.PROP_MODULE,
            resultset.getString(EventAttribute.PROP_MODULE.name));

      event.put(EventAttribute.PROP_EVENT_TEXT,
            resultset.getString(EventAttribute.PROP_EVENT_TEXT.name));
      
      event.put(EventAttribute.PROP_NODE,
            resultset.getString(EventAttribute.PROP_NODE.name));
      
      event.put(EventAttribute.PROP_USER_SID,
            resultset.getString(EventAttribute.PROP_USER_SID.name));

      event.put(EventAttribute.PROP_DESKTOP_ID,
            resultset.getString(EventAttribute.PROP_DESKTOP_ID.name));

      event.put(EventAttribute.PROP_APPLICATION_ID,
            resultset.getString(EventAttribute.PROP_APPLICATION_ID.name));

      event.put(EventAttribute.PROP_MACHINE_ID,
            resultset.getString(EventAttribute.PROP_MACHINE_ID.name));

      event.put(EventAttribute.PROP_SESSION_ID,
            resultset.getString(EventAttribute.PROP_SESSION_ID.name));

      event.put(EventAttribute.PROP_USERDISKPATH_ID,
            resultset.getString(EventAttribute.PROP_USERDISKPATH_ID.name));

      event.put(EventAttribute.PROP_THINAPP_ID,
            resultset.getString(EventAttribute.PROP_THINAPP_ID.name));
      
      // AuditEventSummaryView
      if(VmodlTypeMap.Factory.getTypeMap()
            .getVmodlType(AuditEvent.AuditEventSummaryView.class).getTypeName().equals(dbQuery.queryTypeName)) {
         event.put(EventAttribute.PROP_USER_DISPLAY,
               resultset.getString(EventAttribute.PROP_USER_DISPLAY.name));
      }

      return event;
   }

   @Override
   public boolean readEventArguments(Map<Integer, Event> events) {
      // Event arguments are not parsed here; use loadEventArguments to parse them explicitly.
      return true;
   }

   // Parses event arguments explicitly
   public boolean loadEventArguments(Map<Integer, Event> events){
      // Calls the superclass directly to get the parsing that the override above suppresses.
      return super.readEventArguments(events);
   }
   /**
    * Returns one page of helpdesk activity: up to numOfEvents events starting at startIndex,
    * sorted by time unless the query names a sort field. Arguments are always parsed, because
    * buildHelpdeskActivityView renders localized messages from them. Exceptions other than SQL
    * ones propagate unchanged, and the statement is always closed.
    */
   public List<AuditEvent.HelpdeskActivityView> getHelpdeskActivityList(Query.Definition queryDef,
         int startIndex, int numOfEvents) {

      PreparedStatement stmt = null;
      Map<Integer, Event> events = null;
      List<AuditEvent.HelpdeskActivityView> results = null;
      try {
         dbQuery.setQueryTypeName(queryDef.queryEntityType);

         // filter
         String filter = null;
         if (queryDef.filter != null){
            filter = dbQuery.applyFilterToQuery(queryDef.filter,true);
         }

         // With no sort field given, results are ordered by event time. Otherwise the API field
         // name is translated to its column name.
         String sortByAttribute;
         if (queryDef.sortBy == null) {
             sortByAttribute = EventAttribute.PROP_TIME.name;
         } else {
             sortByAttribute = dbQuery.getEventAttribute(queryDef.sortBy);
         }

         List<Object> parameterList = new ArrayList<Object>();
         dbQuery.getQueryParameterValuesFromFilter(queryDef.filter, true, parameterList);
         
         stmt = vlsiDbReader.findHelpdeskActivityView(startIndex, numOfEvents,
               sortByAttribute, queryDef.sortDescending, filter, parameterList);

         events = readEvents(stmt, queryDef, numOfEvents);

         // Uses the superclass version, since this class's own readEventArguments does nothing.
         super.readEventArguments(events);

         results = buildHelpdeskActivityView(events);
      } catch (SQLTimeoutException e) {
         logger.error("SQL Timeout Execption while getting Helpdesk events: ", new Object[]{e.getMessage()});
         throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.SQL_TIMEOUT_EXCEPTION.name(), "DB server taking long to respond.", new Object[0]);
      } catch (SQLException e) {
         logger.error("Failed to get events from database:", e);
         throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.SQL_EXCEPTION.name(), "Failed to get events from database.", new Object[0]);
      } finally {
         closeStatement(stmt);
      }
      return results;
   }
   
   /**
    * Returns one page of audit summaries. Unlike the helpdesk path, any exception that is not a
    * SQL one is also turned into a generic fault here.
    */
   public List<AuditEvent.AuditEventSummaryView> getAuditEventSummaryList(Query.Definition queryDef,
         int startIndex, int numOfEvents) {

      PreparedStatement stmt = null;
      List<AuditEvent.AuditEventSummaryView> results = new ArrayList<AuditEvent.AuditEventSummaryView>();
      Map<Integer, Event> events = null;

      // locale stays null when there is no request context.
      ViewAPIContext ctx = ViewAPIContext.get();
      String locale = null;
      if (ctx != null) {
         locale = ctx.getLocale();
      }
      try {
         dbQuery.setQueryTypeName(queryDef.queryEntityType);

         // filter
         String filter = null;
         if (queryDef.filter != null){
            filter = dbQuery.applyFilterToQuery(queryDef.filter,true);
         }

         String sortByAttribute;
         if (queryDef.sortBy == null) {
             sortByAttribute = EventAttribute.PROP_TIME.name;
         } else {
             sortByAttribute = dbQuery.getEventAttribute(queryDef.sortBy);
         }

         // Copies the sort flag unchanged. It is true only when the query asks for descending
         // order.
         boolean isDescOrderSort = false;
         if (queryDef.sortDescending) {
            isDescOrderSort = true;
         }
         List<Object> parameterList = new ArrayList<Object>();
         dbQuery.getQueryParameterValuesFromFilter(queryDef.filter, true, parameterList);
         
         stmt = vlsiDbReader.findAuditEventSummary(startIndex, numOfEvents,
               sortByAttribute, isDescOrderSort, filter, parameterList);

         events = readEvents(stmt, queryDef, numOfEvents);
         EventTemplate eventTemplate = null;
         // Arguments are parsed and a template loaded only when the locale is not "en", compared
         // case-insensitively. A null locale also takes this branch, and so does a regional tag:
         // "en-US" does not equal "en". For an "en" locale, tmpl stays null and each summary keeps
         // the stored event text.
         if (!"en".equalsIgnoreCase(locale)) {
            // Parsing Event Arguments
            super.readEventArguments(events);
            EventDatabaseManager dbMgr = new EventDatabaseManager(ctx);
            eventTemplate = dbMgr.getTemplateByLocale(locale);
         }
         // The lambda can only capture an effectively final variable, so the possibly reassigned
         // template is copied here.
         final EventTemplate tmpl = eventTemplate;
         results = events.entrySet().stream()
            .map(record -> mapToAuditEventSummaryView(record, tmpl))
            .collect(Collectors.toList());
      } catch (SQLTimeoutException e) {
         logger.error("SQL Timeout Execption while getting Audit events: ", new Object[]{e.getMessage()});
         throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.SQL_TIMEOUT_EXCEPTION.name(), "DB server taking long to respond.", new Object[0]);
      } catch (SQLException e) {
         logger.error("Failed to get events from database:", e);
         throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.SQL_EXCEPTION.name(), "Failed to get events from database.", new Object[0]);
      } catch (Exception e) {
         logger.error("Failed to get events from database:", e);
         throw FaultUtil.createUnexpectedFault("Unknown Exception", new Object[0]);
      } finally {
         closeStatement(stmt);
      }
      return results;
   }
   
   /**
    * Defaults the locale to "en" when there is no context, and always looks up a template, even
    * for "en". A context-less call therefore still asks the manager for the "en" template.
    */
   private List<AuditEvent.HelpdeskActivityView> buildHelpdeskActivityView(Map<Integer, Event> events) {
      ViewAPIContext ctx = ViewAPIContext.get();
      String locale = "en";
      if (ctx != null) {
         locale = ctx.getLocale();
      }

      EventDatabaseManager dbMgr = new EventDatabaseManager(ctx);
      EventTemplate template = dbMgr.getTemplateByLocale(locale);

      List<AuditEvent.HelpdeskActivityView> results =  events.entrySet().stream()
         .map(n -> mapToHelpdeskActivityView(n, template))
         .collect(Collectors.toList());
      return results;
   }
   
   /**
    * Maps one event to a helpdesk activity entry. Unboxing EventID needs the value readEvent
    * always stores.
    */
   private static AuditEvent.HelpdeskActivityView mapToHelpdeskActivityView(Map.Entry<Integer, Event> entrySet, EventTemplate template) {
      AuditEvent.HelpdeskActivityView helpdeskActivityView = new AuditEvent.HelpdeskActivityView();
      Event event = entrySet.getValue();
      int eventId = (Integer) event.get("EventID");
      String type = (String) event.get(EventAttribute.PROP_TYPE);
      String message = (String) event.get(EventAttribute.PROP_EVENT_TEXT);
      helpdeskActivityView.setEventId(eventId);
      helpdeskActivityView.setTime(Util.toCalendar((Date) event.get(EventAttribute.PROP_TIME)));
      // The stored text is kept unless a template exists and has a message for this event type. In
      // that case the message is rendered from the event's parsed arguments.
      if (template != null) {
         String messageTemplate = (String) template.getIdsToMessages().get(type);
         if (messageTemplate != null) {
            message = event.renderLocalizedMessage(messageTemplate, RENDERER);
         }
      }
      helpdeskActivityView.setMessage(message);

      helpdeskActivityView.setEventType((String) event.get(EventAttribute.PROP_TYPE));
      helpdeskActivityView.setUserDisplayName((String) event.get(EventAttribute.PROP_USER_DISPLAY));
      // readEvent does not set these display and process attributes, so they are null unless
      // another step put them on the event.
      helpdeskActivityView.setDesktopDisplayName((String) event.get(EventAttribute.PROP_DESKTOP_DISPLAY));
      helpdeskActivityView.setApplicationDisplayName((String) event.get(EventAttribute.PROP_APPLICATION_DISPLAY_NAME));
      helpdeskActivityView.setMachineName((String) event.get(EventAttribute.PROP_MACHINE_NAME));
      helpdeskActivityView.setFarmDisplayName((String) event.get(EventAttribute.PROP_FARM_DISPLAY_NAME));
      helpdeskActivityView.setThinappDisplayName((String) event.get(EventAttribute.PROP_THINAPP_DISPLAY));
      helpdeskActivityView.setProcessName((String) event.get(EventAttribute.PROP_HELPDESK_KILLED_PROCESS_NAME));
      // A user id is attached only when a SID was stored, so rows without a user have no id
      // object.
      String sid = (String) event.get(EventAttribute.PROP_USER_SID);
      if (sid != null) {
         helpdeskActivityView.setUserId(new UserOrGroupIdX(sid));
      }
      return helpdeskActivityView;
   }
   
   /**
    * Maps one event to an audit summary. Each identifier is wrapped in its id type only when
    * present, so a missing column leaves the matching field unset rather than holding an empty id.
    */
   private static AuditEvent.AuditEventSummaryView mapToAuditEventSummaryView(Map.Entry<Integer, Event> entrySet, EventTemplate eventTemplate) {
      AuditEvent.AuditEventSummaryView auditEventSummaryView = new AuditEvent.AuditEventSummaryView();
      Event event = entrySet.getValue();
      int eventId = (Integer) event.get("EventID");
      //Desktop Id
      String desktopId = (String) event.get(EventAttribute.PROP_DESKTOP_ID);
      //Application Id
      String applicationId = (String) event.get(EventAttribute.PROP_APPLICATION_ID);
      //Machine Id
      String machineId = (String) event.get(EventAttribute.PROP_MACHINE_ID);
      //Session Id
      String sessionId = (String) event.get(EventAttribute.PROP_SESSION_ID);
      //Persistent DiskPath Id
      String persistentDiskId = (String) event.get(EventAttribute.PROP_USERDISKPATH_ID);
      //User Id
      String sid = (String) event.get(EventAttribute.PROP_USER_SID);

      String type = (String) event.get(EventAttribute.PROP_TYPE);
      String message = (String) event.get(EventAttribute.PROP_EVENT_TEXT);

      // eventTemplate is null for "en" requests, so the message is then the stored event text.
      // Otherwise, an event type absent from the template also falls back to the stored text.
      if (eventTemplate != null) {
         String messageTemplate = (String) eventTemplate.getIdsToMessages().get(type);
         if (messageTemplate != null) {
            message = event.renderLocalizedMessage(messageTemplate, RENDERER);
         }
      }
      auditEventSummaryView.setMessage(message);
      auditEventSummaryView.setEventId(eventId);
      //Event Type
      auditEventSummaryView.setEventType(type);
      //Severity
      auditEventSummaryView.setSeverity((String) event.get(EventAttribute.PROP_SEVERITY));
      //Module
      auditEventSummaryView.setModule((String) event.get(EventAttribute.PROP_MODULE));
      //Time
      auditEventSummaryView.setTime(Util.toCalendar((Date) event.get(EventAttribute.PROP_TIME)));
      //Machine Dns Name
      auditEventSummaryView.setMachineDnsName((String) event.get(EventAttribute.PROP_NODE));
      // User Id
      if(sid != null) {
        auditEventSummaryView.setUserId(new UserOrGroupIdX(sid));
      }
      //Desktop Id
      if(desktopId != null) {
         auditEventSummaryView.setDesktopId(new DesktopIdX(desktopId));
      }
      //Application Id
      if(applicationId != null) {
         auditEventSummaryView.setApplicationId(new ApplicationIdX(applicationId));
      }
      //Machine Id
      if(machineId != null) {
         auditEventSummaryView.setMachineId(new MachineIdX(machineId));
      }
      //Session Id
      if(sessionId != null) {
         // The session id is built with only the session string; its first argument is passed as
         // null.
         auditEventSummaryView.setSessionId(new SessionIdX(null, sessionId));
      }
      //User Display Name
      auditEventSummaryView.setUserDisplayName((String) event.get(EventAttribute.PROP_USER_DISPLAY));
      //Persistent DiskPath Ref Id
      if(persistentDiskId != null && CommonConfigCache.getInstance().isPersistentDiskFeatureEnabled()) {
         auditEventSummaryView.setPersistentDiskRefId(persistentDiskId);
      }
      // Set even when null, unlike the wrapped userId above.
      auditEventSummaryView.setUserSid(sid);
      return auditEventSummaryView;
   }
   
   /**
    * Returns the timing-profiler tree text for a session from the first matching row, or null when
    * there is none. A SQL error is wrapped in DBConnectionException, with the session id and the
    * driver message joined with no separator. A failure while closing the result set is only
    * logged, so it cannot hide the return value or the original exception.
    */
   public String getLogonSegment(String sessionId) throws DBConnectionException {
      ResultSet resultSet = null;
      try {
         resultSet = vlsiDbReader.findTimingProfilerEventDataBySessionId(sessionId);
         if (resultSet != null && resultSet.next()) {
            return resultSet.getString(TimingProfilerTableEnum.TIMING_PROFILER_TREE.value());
         }
         return null;
      } catch (SQLException e) {
         throw new DBConnectionException("Could not get timing profiler data for Session: " + sessionId + e.getMessage(), e);
      } finally {
         if (resultSet != null) {
            try {
               resultSet.close();
            } catch (SQLException e) {
               logger.error("Failed to close resultset: ", e);
            }
         }
      }
   }

   /**
    * Returns one page of timing-profiler views. The default sort is the profiler time column, and
    * a requested sort field is translated through the timing-profiler attribute mapping rather
    * than the event one.
    */
   public List<AuditEvent.TimingProfilerView> getTimingProfilerList(Query.Definition queryDef,
         int startIndex, int numOfEvents) {

      PreparedStatement stmt = null;
      List<AuditEvent.TimingProfilerView> timingProfilerViews = null;

      try {
         dbQuery.setQueryTypeName(queryDef.queryEntityType);

         // filter
         String filter = null;
         if (queryDef.filter != null){
            filter = dbQuery.applyFilterToQuery(queryDef.filter,true);
         }

         String sortByAttribute;
         if (queryDef.sortBy == null) {
             sortByAttribute = TimingProfilerTableEnum.TIME.value();
         } else {
             sortByAttribute = dbQuery.getTimingprofilerAttribute(queryDef.sortBy);
         }

         List<Object> parameterList = new ArrayList<Object>();
         dbQuery.getQueryParameterValuesFromFilter(queryDef.filter, true, parameterList);

         stmt = vlsiDbReader.findTimingProfilerView(startIndex, numOfEvents,
               sortByAttribute, queryDef.sortDescending, filter,
                                                   parameterList);

         // Walk every result set returned by the statement
         do {
            // try-with-resources closes each result set before the statement advances to the next
            // one.
            try (ResultSet resultset = stmt.getResultSet()) {
               timingProfilerViews = new ArrayList<>();
               if (resultset != null) {
                  // next() is evaluated before the size check, so reading stops once numOfEvents
                  // views are collected. With numOfEvents 0, no view is ever added.
                  while (resultset.next() && timingProfilerViews.size() < numOfEvents) {
                        AuditEvent.TimingProfilerView view = new AuditEvent.TimingProfilerView();
                        view.setEventId(resultset.getInt(TimingProfilerTableEnum.EVENT_ID.value()));
                        view.setTime(Util.toCalendar(resultset.getTimestamp(TimingProfilerTableEnum.TIME.value())));

                        view.setEventType(resultset.getString(TimingProfilerTableEnum.EVENT_TYPE.value()));

                        String sid = resultset.getString(TimingProfilerTableEnum.USER_SID.value());
                        if (sid != null) {
                           view.setUserId(new UserOrGroupIdX(sid));
                        }
                        String sessionId = resultset.getString(TimingProfilerTableEnum.SESSION_ID.value());
                        if (sessionId != null) {
                           view.setSessionId(new SessionIdX(null, sessionId));
                        }
                        view.setLogonTiming(resultset.getString(TimingProfilerTableEnum.TIMING_PROFILER_TREE.value()));

                        view.setProperties(resultset.getString(TimingProfilerTableEnum.PROPTERIES.value()));

                        timingProfilerViews.add(view);
                     }
               }
            }
         } while (stmt.getMoreResults());

      } catch (SQLTimeoutException e) {
         logger.error("SQL Timeout Execption while getting Timing Profiler data: ", new Object[]{e.getMessage()});
         throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.SQL_TIMEOUT_EXCEPTION.name(), "DB server taking long to respond.", new Object[0]);
      } catch (SQLException e) {
         logger.error("Failed to get Timing Profiler data from database:", e);
         throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.SQL_EXCEPTION.name(), "Failed to get Timing Profiler data from database.", new Object[0]);
      } finally {
         closeStatement(stmt);
      }
      return timingProfilerViews;
   }

}
