/*
 * Reads audit events, helpdesk activity and timing profiler records from the events database and
 * turns them into API view objects. The connect step stores a VlsiDBReader and builds the
 * AuditEventQuery kept in dbQuery. The paged list methods and getEventCount first record the
 * requested entity type on dbQuery, turn the query filter into SQL text plus a parameter list,
 * then ask vlsiDbReader for a statement or result set and map its rows. readEvent and the mappers
 * share the Event maps built by the parent, and readEvent depends on the type name stored on
 * dbQuery by the calling method. Event messages are localized through a per-locale EventTemplate,
 * and the stored event text is used when no template entry matches.
 */
package com.solbevo.vdi.vlsi.server.infrastructure.events;

import com.solbevo.vdi.adamwrapper.objects.EventTemplate;
import com.solbevo.vdi.adamwrapper.objects.EventsDatabase;
import com.solbevo.vdi.dbwrapper.TimingProfilerTableEnum;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.dbwrapper.vlsi.VlsiDBReader;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.AuditEvent.AuditEventSummaryView;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.AuditEvent.HelpdeskActivityView;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.AuditEvent.TimingProfilerView;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.ApplicationIdX;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.entity.MachineIdX;
import com.solbevo.vdi.vlsi.server.entity.SessionIdX;
import com.solbevo.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.solbevo.vdi.vlsi.server.infrastructure.EventDatabaseManager;
import com.solbevo.vdi.vlsi.server.query.Query.Definition;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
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

/**
 * Event database for audit data; it relies on the parent for the shared reader, config, dbQuery,
 * readEvents, closeStatement and argument loading.
 */
public class VlsiAuditDatabase extends VlsiEventDatabase{

   protected static final Logger logger = Logger.getLogger(VlsiAuditDatabase.class);

    /**
     * Delegates all setup to the parent and propagates its DBConnectionException.
     */
    public VlsiAuditDatabase(EventsDatabase dbConfig) throws DBConnectionException {
        super(dbConfig);
    }

    /**
     * Connects through the parent's no-argument connect and uses the parent's stored config, not
     * the passed dbconfig. Returns true only when checkConnection succeeds, otherwise false. A
     * DBConnectionException is rethrown as an unchecked fault carrying the
     * DATABASE_CONNECTION_FAILED code.
     */
    @Override
    public boolean connect(EventsDatabase dbconfig) {
        try {
            super.connect();
            // The cast is needed because the query methods below call finders that exist only on
            // VlsiDBReader; a reader of another type would fail here with ClassCastException.
            this.vlsiDbReader = (VlsiDBReader) reader;
            // Built after the reader is set, since the query object takes the reader's renderer
            // together with the configured table prefix.
            dbQuery = new AuditEventQuery(config.getTablePrefix(), vlsiDbReader.getRenderer());
            if (checkConnection()) {
                return true;
            }
        } catch (DBConnectionException e) {
            throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.DATABASE_CONNECTION_FAILED.name(), "Unable to connect to events database: %s", e);
        }
        return false;
    }

    @Override
    public int getEventCount(Definition queryDef) throws SQLException {
        ResultSet resultset = null;
        int count = 0;
        try {
            dbQuery.setQueryTypeName(queryDef.queryEntityType);
            String table = vlsiDbReader.getEventTableName();
            // The count runs against the timing profiler table only when the entity type equals
            // the VMODL type name of TimingProfilerView; every other type counts the event table.
            if (VmodlTypeMap.Factory.getTypeMap().getVmodlType(TimingProfilerView.class).getTypeName().equals(queryDef.queryEntityType)) {
                table =  vlsiDbReader.getTimingProfilerTableName();
            }
            String filter = null;
            if (queryDef.filter != null) {
                filter = dbQuery.applyFilterToQuery(queryDef.filter, true);
            }
            List<Object> parameterList = new ArrayList<>();
            // Parameter values are gathered even when the filter is null, so the reader always
            // receives a non-null list, possibly empty.
            dbQuery.getQueryParameterValuesFromFilter(queryDef.filter, true, parameterList);
            resultset = vlsiDbReader.findEventCount(filter, parameterList, table);
            if (resultset != null) {
                if (resultset.next()) {
                    count = resultset.getInt(1);
                }
            }
        } catch (SQLException e) {
            logger.error("Failed to get events count from database:", e);
            throw FaultUtil.createUnexpectedFault("Failed to get events count from database.");
        } finally {
            if (resultset != null) {
                resultset.close();
            }
        }
        return count;
    }

    @Override
    protected Event readEvent(ResultSet resultset) throws SQLException {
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
        event.put(EventAttribute.PROP_SESSION_ID, resultset.getString(EventAttribute.PROP_SESSION_ID.name));
        event.put(EventAttribute.PROP_USERDISKPATH_ID, resultset.getString(EventAttribute.PROP_USERDISKPATH_ID.name));
        event.put(EventAttribute.PROP_THINAPP_ID, resultset.getString(EventAttribute.PROP_THINAPP_ID.name));
        if (VmodlTypeMap.Factory.getTypeMap().getVmodlType(AuditEventSummaryView.class).getTypeName().equals(dbQuery.queryTypeName)) {
            event.put(EventAttribute.PROP_USER_DISPLAY, resultset.getString(EventAttribute.PROP_USER_DISPLAY.name));
        }

        return event;
    }

    @Override
    public boolean readEventArguments(Map<Integer, Event> events) {
        return true; // Arguments are loaded through loadEventArguments instead
    }

    /**
     * Public route to the parent's argument loading, which the override above hides.
     */
    public boolean loadEventArguments(Map<Integer, Event> events) {
        return super.readEventArguments(events);
    }

    /**
     * Returns one page of helpdesk activity, sorted by event time unless sortBy names another
     * attribute. Unlike the audit summary list, it always loads event arguments and always looks
     * up a locale template. A timeout is reported with the SQL_TIMEOUT_EXCEPTION code, and other
     * SQL errors use SQL_EXCEPTION. The statement is closed in every case.
     */
    public List<HelpdeskActivityView> getHelpdeskActivityList(Definition queryDef, int startIndex, int numOfEvents) {
        PreparedStatement stmt = null;
        Map<Integer, Event> events = null;
        try {
            dbQuery.setQueryTypeName(queryDef.queryEntityType);
            String filter = queryDef.filter != null ? dbQuery.applyFilterToQuery(queryDef.filter, true) : null;
            String sortByAttribute = queryDef.sortBy == null ? EventAttribute.PROP_TIME.name : dbQuery.getEventAttribute(queryDef.sortBy);
            List<Object> parameterList = new ArrayList<>();
            dbQuery.getQueryParameterValuesFromFilter(queryDef.filter, true, parameterList);
            stmt = vlsiDbReader.findHelpdeskActivityView(startIndex, numOfEvents, sortByAttribute, queryDef.sortDescending,
                    filter, parameterList);
            events = readEvents(stmt, queryDef, numOfEvents);
            // Calls the parent directly because this class's own readEventArguments override does
            // nothing.
            super.readEventArguments(events);
            return buildHelpdeskActivityView(events);
        } catch (SQLTimeoutException e) {
            logger.error("SQL Timeout Execption while getting Helpdesk events: ", e.getMessage());
            throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.SQL_TIMEOUT_EXCEPTION.name(), "DB server taking long to respond.");
        } catch (SQLException e) {
            logger.error("Failed to get events from database:", e);
            throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.SQL_EXCEPTION.name(), "Failed to get events from database.");
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * Returns one page of audit event summaries with the same filter, sort and parameter steps as
     * the helpdesk list. Arguments and a locale template are loaded only when the locale is not
     * "en", ignoring case. For "EN" messages stay as stored text, while "fr" loads the arguments
     * and the French template before mapping. Without a ViewAPIContext the locale stays null, and
     * null also takes the localized branch. Errors other than SQL ones become an "Unknown
     * Exception" fault.
     */
    public List<AuditEventSummaryView> getAuditEventSummaryList(Definition queryDef, int startIndex, int numOfEvents) {
        PreparedStatement stmt = null;
        List<AuditEventSummaryView> results = new ArrayList<>();
        Map<Integer, Event> events = null;
        ViewAPIContext ctx = ViewAPIContext.get();
        String locale = null;
        if (ctx != null) {
            locale = ctx.getLocale();
        }
        try {
            dbQuery.setQueryTypeName(queryDef.queryEntityType);
            String filter = null;
            if (queryDef.filter != null) {
                filter = dbQuery.applyFilterToQuery(queryDef.filter, true);
            }

            String sortByAttribute;
            if (queryDef.sortBy == null) {
                sortByAttribute = EventAttribute.PROP_TIME.name;
            } else {
                sortByAttribute = dbQuery.getEventAttribute(queryDef.sortBy);
            }

            boolean isDescOrderSort = false;
            if (queryDef.sortDescending) {
                isDescOrderSort = true;
            }

            List<Object> parameterList = new ArrayList<>();
            dbQuery.getQueryParameterValuesFromFilter(queryDef.filter, true, parameterList);
            stmt = vlsiDbReader.findAuditEventSummary(startIndex, numOfEvents, sortByAttribute, isDescOrderSort,
                    filter, parameterList);
            events = readEvents(stmt, queryDef, numOfEvents);
            EventTemplate eventTemplate = null;
            // Arguments are loaded before the template because rendering a localized message reads
            // them from each Event.
            if (!"en".equalsIgnoreCase(locale)) {
                super.readEventArguments(events);
                EventDatabaseManager dbMgr = new EventDatabaseManager(ctx);
                eventTemplate = dbMgr.getTemplateByLocale(locale);
            }
            // The lambda below can capture only an effectively final variable, hence this copy of
            // eventTemplate.
            final EventTemplate finalEventTemplate = eventTemplate;
            results = (List<AuditEventSummaryView>) events.entrySet().stream().map(record -> {
                return VlsiAuditDatabase.mapToAuditEventSummaryView(record, finalEventTemplate);
            }).collect(Collectors.toList());
        } catch (SQLTimeoutException e) {
            logger.error("SQL Timeout Execption while getting Audit events: ", e.getMessage());
            throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.SQL_TIMEOUT_EXCEPTION.name(), "DB server taking long to respond.");
        } catch (SQLException e) {
            logger.error("Failed to get events from database:", e);
            throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.SQL_EXCEPTION.name(), "Failed to get events from database.");
        } catch (Exception e) {
            logger.error("Failed to get events from database:", e);
            throw FaultUtil.createUnexpectedFault("Unknown Exception");
        } finally {
            closeStatement(stmt);
        }
        return results;
    }

    /**
     * Maps each event using the template for the caller's locale. Unlike the summary list, the
     * locale defaults to "en" when there is no context, and the template is fetched even for "en".
     */
    private List<HelpdeskActivityView> buildHelpdeskActivityView(Map<Integer, Event> events) {
        ViewAPIContext ctx = ViewAPIContext.get();
        String locale = "en";
        if (ctx != null) {
            locale = ctx.getLocale();
        }
        EventDatabaseManager dbMgr = new EventDatabaseManager(ctx);
        EventTemplate template = dbMgr.getTemplateByLocale(locale);
        return events.entrySet().stream().map(n -> VlsiAuditDatabase.mapToHelpdeskActivityView(n, template)).collect(Collectors.toList());
    }

    /**
     * Copies one event into a HelpdeskActivityView. The message is the stored event text unless
     * the template has an entry for the event type, in which case it is rendered with the
     * inherited RENDERER. Display names and the process name are attributes that readEvent never
     * sets, so they stay null unless an earlier step added them to the Event.
     */
    private static HelpdeskActivityView mapToHelpdeskActivityView(Map.Entry<Integer, Event> entrySet, EventTemplate template) {
        HelpdeskActivityView helpdeskActivityView = new HelpdeskActivityView();
        Event event = entrySet.getValue();
        // Unboxing is safe for events built by readEvent, which always stores EventID as an
        // Integer.
        int eventId = (int) event.get("EventID");
        String type = (String) event.get(EventAttribute.PROP_TYPE);
        String message = (String) event.get(EventAttribute.PROP_EVENT_TEXT);
        helpdeskActivityView.setEventId(eventId);
        helpdeskActivityView.setTime(Util.toCalendar((Date) event.get(EventAttribute.PROP_TIME)));
        if (template != null) {
            String messageTemplate = (String) template.getIdsToMessages().get(type);
            if (messageTemplate != null) {
                message = event.renderLocalizedMessage(messageTemplate, RENDERER);
            }
        }
        helpdeskActivityView.setMessage(message);
        helpdeskActivityView.setEventType((String) event.get(EventAttribute.PROP_TYPE));
        helpdeskActivityView.setUserDisplayName((String) event.get(EventAttribute.PROP_USER_DISPLAY));
        helpdeskActivityView.setDesktopDisplayName((String) event.get(EventAttribute.PROP_DESKTOP_DISPLAY));
        helpdeskActivityView.setApplicationDisplayName((String) event.get(EventAttribute.PROP_APPLICATION_DISPLAY_NAME));
        helpdeskActivityView.setMachineName((String) event.get(EventAttribute.PROP_MACHINE_NAME));
        helpdeskActivityView.setFarmDisplayName((String) event.get(EventAttribute.PROP_FARM_DISPLAY_NAME));
        helpdeskActivityView.setThinappDisplayName((String) event.get(EventAttribute.PROP_THINAPP_DISPLAY));
        helpdeskActivityView.setProcessName((String) event.get(EventAttribute.PROP_HELPDESK_KILLED_PROCESS_NAME));
        String sid = (String) event.get(EventAttribute.PROP_USER_SID);
        // A user id object is attached only when the row has a SID; otherwise the field is left
        // unset.
        if (sid != null) {
            helpdeskActivityView.setUserId(new UserOrGroupIdX(sid));
        }
        return helpdeskActivityView;
    }
    
    /**
     * Copies one event into an AuditEventSummaryView. Each id column is wrapped in its typed id
     * object only when non-null. The raw SID is always copied, even when null. The host name comes
     * from the node column, and message localization follows the same template fallback as the
     * helpdesk mapper.
     */
    private static AuditEventSummaryView mapToAuditEventSummaryView(Map.Entry<Integer, Event> entrySet, EventTemplate eventTemplate) {
        AuditEventSummaryView auditEventSummaryView = new AuditEventSummaryView();
        Event event = (Event) entrySet.getValue();
        int eventId = (int) event.get("EventID");
        String desktopId = (String) event.get(EventAttribute.PROP_DESKTOP_ID);
        String applicationId = (String) event.get(EventAttribute.PROP_APPLICATION_ID);
        String machineId = (String) event.get(EventAttribute.PROP_MACHINE_ID);
        String sessionId = (String) event.get(EventAttribute.PROP_SESSION_ID);
        String persistentDiskId = (String) event.get(EventAttribute.PROP_USERDISKPATH_ID);
        String sid = (String) event.get(EventAttribute.PROP_USER_SID);
        String type = (String) event.get(EventAttribute.PROP_TYPE);
        String message = (String) event.get(EventAttribute.PROP_EVENT_TEXT);
        if (eventTemplate != null) {
            String messageTemplate = (String) eventTemplate.getIdsToMessages().get(type);
            if (messageTemplate != null) {
                message = event.renderLocalizedMessage(messageTemplate, RENDERER);
            }
        }
        auditEventSummaryView.setMessage(message);
        auditEventSummaryView.setEventId(eventId);
        auditEventSummaryView.setEventType((String) event.get(EventAttribute.PROP_TYPE));
        auditEventSummaryView.setSeverity((String) event.get(EventAttribute.PROP_SEVERITY));
        auditEventSummaryView.setModule((String) event.get(EventAttribute.PROP_MODULE));
        auditEventSummaryView.setTime(Util.toCalendar((Date) event.get(EventAttribute.PROP_TIME)));
        auditEventSummaryView.setMachineDnsName((String) event.get(EventAttribute.PROP_NODE));
        if (sid != null) {
            auditEventSummaryView.setUserId(new UserOrGroupIdX(sid));
        }
        if (desktopId != null) {
            auditEventSummaryView.setDesktopId(new DesktopIdX(desktopId));
        }
        if (applicationId != null) {
            auditEventSummaryView.setApplicationId(new ApplicationIdX(applicationId));
        }
        if (machineId != null) {
            auditEventSummaryView.setMachineId(new MachineIdX(machineId));
        }
        if (sessionId != null) {
            // Session ids are built with a null first argument and only the stored session string.
            auditEventSummaryView.setSessionId(new SessionIdX(null, sessionId));
        }
        auditEventSummaryView.setUserDisplayName((String) event.get(EventAttribute.PROP_USER_DISPLAY));
        // The persistent disk reference needs both a stored id and the feature flag from
        // CommonConfigCache. With a stored id but the feature disabled, the field stays unset.
        if (persistentDiskId != null && CommonConfigCache.getInstance().isPersistentDiskFeatureEnabled()) {
            auditEventSummaryView.setPersistentDiskRefId(persistentDiskId);
        }
        auditEventSummaryView.setUserSid(sid);
        return auditEventSummaryView;
    }

    /**
     * Scans the timing profiler rows for a session in the reader's order and returns the first
     * tree value containing "clientLogon". Returns null when the reader gives no result set or no
     * row matches. An SQLException becomes a checked DBConnectionException that names the session.
     * A failure to close the result set is only logged.
     */
    public String getLogonSegment(String sessionId) throws DBConnectionException {
        ResultSet resultSet = null;
        try {
            resultSet = vlsiDbReader.findTimingProfilerEventDataBySessionId(sessionId);
            if (resultSet != null) {
                while (resultSet.next()) {
                    String logonSegment = resultSet.getString(TimingProfilerTableEnum.TIMING_PROFILER_TREE.value());
                    if (logonSegment.contains("clientLogon")) {
                        return logonSegment;
                    }
                }
            }
        } catch ( SQLException e ) {
            throw new DBConnectionException("Could not get timing profiler data for Session: " + sessionId + e.getMessage(), e);
        } finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                } catch (SQLException e) {
                    logger.error("Failed to close resultset: ",e);
                }
            }
        }
        return null;
    }

    /**
     * Returns one page of timing profiler rows, sorted by the TIME column unless sortBy maps to
     * another column through getTimingprofilerAttribute. It walks every result set the statement
     * produces. Timeouts and other SQL errors become faults with the same codes as the event
     * lists, and the statement is always closed.
     */
    public List<TimingProfilerView> getTimingProfilerList(Definition queryDef, int startIndex, int numOfEvents) {
        PreparedStatement stmt = null;
        List<TimingProfilerView> timingProfilerViews = null;
        try {
            dbQuery.setQueryTypeName(queryDef.queryEntityType);
            String filter = queryDef.filter != null ? dbQuery.applyFilterToQuery(queryDef.filter, true) : null;
            String sortByAttribute = queryDef.sortBy == null ? TimingProfilerTableEnum.TIME.value() : dbQuery.getTimingprofilerAttribute(queryDef.sortBy);
            List<Object> parameterList = new ArrayList<>();
            dbQuery.getQueryParameterValuesFromFilter(queryDef.filter, true, parameterList);
            stmt = vlsiDbReader.findTimingProfilerView(startIndex, numOfEvents, sortByAttribute, queryDef.sortDescending,
                    filter, parameterList);
            do {
                // Try-with-resources closes each result set before getMoreResults moves the
                // statement to the next one.
                try (ResultSet resultset = stmt.getResultSet()) {
                    timingProfilerViews = new ArrayList<>();
                    TimingProfilerView view = null;
                    if (resultset != null) {
                        // next() is called before the size check, so with numOfEvents 2 the third
                        // row is advanced to but not mapped. With 0, no row is added.
                        while (resultset.next() && timingProfilerViews.size() < numOfEvents) {
                            view = new TimingProfilerView();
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
            logger.error("SQL Timeout Execption while getting Timing Profiler data: ", e.getMessage());
            throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.SQL_TIMEOUT_EXCEPTION.name(), "DB server taking long to respond.");
        } catch (SQLException e) {
            logger.error("Failed to get Timing Profiler data from database:", e);
            throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.SQL_EXCEPTION.name(), "Failed to get Timing Profiler data from database.");
        } finally {
            closeStatement(stmt);
        }
        return timingProfilerViews;
    }

}
