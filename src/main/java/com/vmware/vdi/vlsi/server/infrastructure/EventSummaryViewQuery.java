/*
 * Pages through event summaries from the configured events database, accepting only two database
 * types. The constructor builds connection settings from the stored LDAP settings and counts
 * matching events once to fix a row limit. Each getNext opens a fresh connection, fetches one page
 * at the running offset, closes the connection, and advances the offset. Database, connection and
 * settings problems are turned into faults with error codes.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.adamwrapper.objects.EventsDatabase;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dbwrapper.exceptions.DBConnectionException;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.fault.UnexpectedFault;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.EventDatabase;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.QueryIdX;
import com.vmware.vdi.vlsi.server.infrastructure.events.VlsiEventDatabase;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EventSummaryViewQuery implements Query {

    private static final Logger log = Logger.getLogger(EventSummaryViewQuery.class);
    private static final VmodlTypeMap TYPE_MAP = VmodlTypeMap.Factory.getTypeMap();

    private Query.Definition queryDef;
    private final QueryIdX queryId;

    /**
     * Holds only the most recently fetched page and is replaced on each getNext.
     */
    private List<EventDatabase.EventSummaryView> resultSet;
    /**
     * Counts rows already returned, measured from the definition's startingOffset.
     */
    private int currentOffset;
    /**
     * The total number of rows this query will return across all pages.
     */
    private int limitOffset;

    private final DALObjectStore recentEventsObjectStore;

    /**
     * Because getLimit runs here, constructing the query already throws when the database is not
     * configured, not supported or not reachable.
     */
    public EventSummaryViewQuery(Query.Definition def){
        this.queryDef = def;
        this.queryId = new QueryIdX(TYPE_MAP.getVmodlType(EventDatabase.EventSummaryView.class).getWsdlName());

        recentEventsObjectStore = EventDatabaseEntityDefinition.EVENTDB_EVENTMONITOR_ENTITY.getObjectStore(ViewAPIContext.get().getDALContext());
        this.currentOffset = 0;
        // A limit of 0 means no caller limit. The count of matching events becomes the limit,
        // which costs one extra database round trip here; a caller limit caps that count.
        if (def.limit == 0) {
           this.limitOffset = getLimit();
        }
        else {
           // For example, 250 matching events with a caller limit of 100 gives a limit of 100.
           this.limitOffset = Math.min(getLimit(), def.limit);
        }
    }

    /**
     * An unsupported database type throws UnsupportedOperationException, which none of these catch
     * blocks handle, so it propagates as is.
     */
    private int getLimit(){
        int limit = 0;
        VlsiEventDatabase db = null;
        try{
            EventsDatabase dbConfig = getDbConfig();
            if (!(dbConfig.getServerType().equals(EventsDatabase.DatabaseType.ORACLE) || dbConfig.getServerType().equals(EventsDatabase.DatabaseType.SQLSERVER)) ) {
                throw new UnsupportedOperationException("EventSummaryView API is not supported for databases other than Oracle and SQLServer.");
            }
            db = new VlsiEventDatabase(dbConfig);
            if (!db.connect(dbConfig)) {
                // This fault is caught by the UnexpectedFault handler below and rethrown with the
                // EVENT_DB_CANNOT_BE_CONTACTED code, its message becoming the detail.
                throw FaultUtil.createUnexpectedFault("Unable to connect to events database."+
                        "Please check the database is up and running.");
            }
            limit = db.getEventCount(queryDef);
        } catch (DBConnectionException e) {
            throw FaultUtil.createUnexpectedFault("Unable to connect to events database."+
                    "Please check the database is up and running.");
        }  catch (SQLException e) {
            throw FaultUtil.createUnexpectedFault("Failed to get events count from database.");
        } catch (UnexpectedFault e) {
            throw FaultUtil.createUnexpectedFaultWithErrorCode(
                    ErrorCodes.ERROR_CODES.EVENT_DB_CANNOT_BE_CONTACTED.name(),
                    "Failed to get events from database.", e.getMessage());
        } finally {
            // The connection is closed on every path; a close failure is only logged, so the count
            // or fault stands.
            if (db != null) {
                try {
                    db.close();
                } catch (DBConnectionException e) {
                    log.error("Unable to close the database connection", e);
                }
            }
        }
        return limit;
    }

    /**
     * Replaces resultSet with up to resultSize rows starting at resultIndex. The database type was
     * already checked in getLimit during construction.
     */
    private void generateResultSet(
            int resultIndex,
            int resultSize) {

        VlsiEventDatabase db = null;
        try{
            EventsDatabase dbConfig = getDbConfig();
            db = new VlsiEventDatabase(dbConfig);
            if (db.connect(dbConfig)) {
                resultSet = db.getEventList(queryDef, resultIndex, resultSize);
            } else {
                throw FaultUtil.createUnexpectedFault("Unable to connect to events database."+
                        "Please check the database is up and running.");
            }
        } catch (DBConnectionException e) {
            throw FaultUtil.createUnexpectedFault("Unable to connect to events database."+
                    "Please check the database is up and running.");
        } catch (UnexpectedFault e) {
            throw FaultUtil.createUnexpectedFaultWithErrorCode(
                    ErrorCodes.ERROR_CODES.EVENT_DB_CANNOT_BE_CONTACTED.name(),
                    "Failed to get events from database.", e.getMessage());
        }finally {
            if (db != null) {
                try {
                    db.close();
                } catch (DBConnectionException e) {
                    log.error("Unable to close the database connection", e);
                }
            }
        }

    }

    /**
     * getDBSettingsSingleton(false) puts the decrypted password into dbPo, and that value is
     * passed on directly. populateInfo runs before the null check because it reports an unset
     * database for a null dbPo, so dbPo is only dereferenced once known to exist.
     */
    private EventsDatabase getDbConfig() {
        ViewAPIContext ctx = ViewAPIContext.get();
        EventDatabaseManager manager = new EventDatabaseManager(ctx);
        DALObjectStore.DALPartialObject dbPo = manager.getDBSettingsSingleton(false);
        DALObjectStore.DALPartialObject eventsNewForDaysPo = recentEventsObjectStore.get(null);
        EventDatabase.EventDatabaseInfo info = manager.populateInfo(dbPo, eventsNewForDaysPo, true);
        if (!info.isEventDatabaseSet()) {
            throw FaultUtil.createInvalidRequestWithErrorCode(
                    ErrorCodes.ERROR_CODES.EVENT_DB_NOT_CONFIGURED.name(),
                    "No event database settings found on this pod.");
        }
        EventsDatabase.DatabaseType dbType = dbPo.<EventsDatabase.DatabaseType>get(EventDatabaseEntityDefinition.DATABASE_TYPE_IN_MEMORY);
        EventDatabase.EventDatabaseSettings dbSettings = info.getDatabase();
        String password = dbPo.<String>get(EventDatabaseEntityDefinition.DATABASE_PASSWORD);
        EventsDatabase dbConfig = new EventsDatabase(
                dbPo.<String> getObjectId(), // database object id
                (String) "", // database root password
                (String) "", // database virtual schema
                dbSettings.server, // server name
                dbSettings.port, // port
                dbType, // database type
                dbSettings.name, // database name
                dbSettings.userName, // database user name
                password, // database password
                dbSettings.tablePrefix, // table name prefix
                null, // event longevity
                dbSettings.queryTimeout, // query timeout
                dbPo.<Integer>get(EventDatabaseEntityDefinition.DATABASE_TIMING_PROFILER_DATA_STORED)); // timing profiler data longevity
        return dbConfig;
    }

    @Override
    public QueryIdX getQueryId() {
        return queryId;
    }

    @Override
    public Results getNext() {
        Results qr = new Results();
        // Example: startingOffset 10, maxPageSize 50, limit 120. The first call fetches 50 rows at
        // index 10, the second 50 at index 60, and the third min(50, 20) = 20 at index 110.
        qr.startingOffset = queryDef.startingOffset + currentOffset;
        int resultIndex = queryDef.startingOffset+currentOffset;
        int resultSize = Math.min(queryDef.maxPageSize, limitOffset - currentOffset);
        // Once a positive limit is used up, the returned Results carries only the starting offset
        // and no result list.
        if (limitOffset > 0 && resultSize <= 0) {
            log.error("EventSummaryView query limit exceeded.");
            return qr;
        }
        qr.results = new ArrayList<Object>();
        generateResultSet(resultIndex, resultSize);
        qr.results.addAll(resultSet);
        if (log.isDebugEnabled()) {
            log.debug("EventSummaryView query result set created, size: "+
                    resultSet.size()+
                    ", starting offset: "+currentOffset+
                    ", limit: "+limitOffset+
                    ", maxPageSize: "+queryDef.maxPageSize+
                    ", sortBy: "+queryDef.sortBy+
                    ", sortDescending: "+queryDef.sortDescending);
        }
        currentOffset += resultSet.size();
        // A page shorter than maxPageSize is taken as the end of data. In the example, the third
        // page of 20 rows sets remainingCount to 0.
        if (resultSet.size() < queryDef.maxPageSize) {
            qr.remainingCount = 0;
        }
        else {
            qr.remainingCount = Math.max(0, limitOffset - currentOffset);
        }
        return qr;
    }

    @Override
    public void close() {
        // Only the cached page is dropped; connections are already closed after each fetch.
        resultSet = null;
    }

    /**
     * Uses the same formula as getNext for a full page, so it can be positive even after a short
     * final page.
     */
    public int getRemainingCount(){
        return Math.max(0, limitOffset - currentOffset);
    }
}
