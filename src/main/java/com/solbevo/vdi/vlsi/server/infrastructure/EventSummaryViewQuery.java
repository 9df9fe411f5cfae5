/*
 * Serves a paged query of event summaries read from the configured external events database. The
 * constructor runs a count query once to fix limitOffset. Each getNext call opens a fresh
 * connection, fetches one page starting at the query's startingOffset plus the rows already
 * returned, and advances currentOffset by that page's size. Connection settings are rebuilt from
 * the stored DAL configuration for each count and each page through getDbConfig, which uses
 * EventDatabaseManager. Only Oracle and SQL Server databases are accepted; any other type fails
 * during construction.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import static com.solbevo.vdi.vlsi.server.infrastructure.EventDatabaseEntityDefinition.DATABASE_PASSWORD;
import static com.solbevo.vdi.vlsi.server.infrastructure.EventDatabaseEntityDefinition.DATABASE_TIMING_PROFILER_DATA_STORED;
import static com.solbevo.vdi.vlsi.server.infrastructure.EventDatabaseEntityDefinition.DATABASE_TYPE_IN_MEMORY;

import com.solbevo.vdi.adamwrapper.objects.EventsDatabase;
import com.solbevo.vdi.adamwrapper.objects.EventsDatabase.DatabaseType;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DALObjectStore.DALPartialObject;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.fault.UnexpectedFault;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.EventDatabase.EventDatabaseInfo;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.EventDatabase.EventDatabaseSettings;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.EventDatabase.EventSummaryView;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.QueryIdX;
import com.solbevo.vdi.vlsi.server.infrastructure.events.VlsiEventDatabase;
import com.solbevo.vdi.vlsi.server.query.Query;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes.ERROR_CODES;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 *work to get events database configuration details and set eventlist as result set for query results
 */
public class EventSummaryViewQuery implements Query {
   private static final Logger log = Logger.getLogger(EventSummaryViewQuery.class);
   private static final VmodlTypeMap TYPE_MAP = VmodlTypeMap.Factory.getTypeMap();
   private Query.Definition queryDef;
   private final QueryIdX queryId;

   /**
    * Rows of the latest page; replaced on each getNext and cleared by close.
    */
   private List<EventSummaryView> resultSet;

   /**
    * Rows returned so far, counted from the query's startingOffset.
    */
   private int currentOffset;
   /**
    * Upper bound on the rows this query returns, fixed in the constructor.
    */
   private int limitOffset;
   /**
    * Event-monitor store, read as a singleton in getDbConfig.
    */
   private final DALObjectStore recentEventsObjectStore;

   public EventSummaryViewQuery(Definition def) {
      queryDef = def;
      queryId = new QueryIdX(TYPE_MAP.getVmodlType(EventSummaryView.class).getWsdlName());
      recentEventsObjectStore = EventDatabaseEntityDefinition.EVENTDB_EVENTMONITOR_ENTITY.getObjectStore(ViewAPIContext.get().getDALContext());
      currentOffset = 0;
      // A limit of 0 means no caller limit. The total event count is queried once here and used
      // as the cap for all pages, so events added later are not paged; a caller limit caps it.
      if(def.limit == 0) {
         limitOffset = getLimit();
      } else {
         // For example, a count of 500 with a caller limit of 100 gives 100, and a count of 40
         // with a limit of 100 gives 40.
         limitOffset = Math.min(getLimit(), def.limit);
      }
   }

   /**
    * get the total count of EventSummaryView
    * @return total count of EventSummaryView
    */
   private int getLimit() {
      VlsiEventDatabase db = null;
      int limit = 0;
      try {
         EventsDatabase dbConfig = getDbConfig();
         // The type check runs before connecting; its UnsupportedOperationException is not among
         // the caught types and reaches the caller unchanged.
         if(!dbConfig.getServerType().equals(EventsDatabase.DatabaseType.ORACLE) && !dbConfig.getServerType().equals(EventsDatabase.DatabaseType.SQLSERVER)) {
            throw new UnsupportedOperationException("EventSummaryView API is not supported for databases other than Oracle and SQLServer.");
         }
         db = new VlsiEventDatabase(dbConfig);
         if(!db.connect(dbConfig)) {
            throw FaultUtil.createUnexpectedFault("Unable to connect to events database.Please check the database is up and running.");
         }
         // The count is computed for queryDef, so it covers the same query that the pages are
         // taken from.
         limit = db.getEventCount(queryDef);
      } catch(DBConnectionException e) {
         throw FaultUtil.createUnexpectedFault("Unable to connect to events database.Please check the database is up and running.");
      } catch(SQLException e) {
         throw FaultUtil.createUnexpectedFault("Failed to get events count from database.");
      } catch(UnexpectedFault e) {
         throw FaultUtil.createUnexpectedFaultWithErrorCode(ERROR_CODES.EVENT_DB_CANNOT_BE_CONTACTED.name(), "Failed to get events from database.", e.getMessage());
      } finally {
         // The connection is closed on every path; a close failure is only logged, so it does not
         // replace the count or the fault in flight.
         if(db != null) {
            try {
               db.close();
            } catch(DBConnectionException e) {
               log.error("Unable to close the database connection", e);
            }
         }
      }
      return limit;
   }

   /**
    * set the result set for query by calling getEventList method on Vlsi Event DataBase after getting the DB config details.
    * @param resultIndex result index
    * @param resultSize result size
    */
   private void generateResultSet(int resultIndex, int resultSize) {
      VlsiEventDatabase db = null;
      try {
         // Same connect-and-close pattern as getLimit but without a SQLException handler; rows are
         // kept in resultSet for getNext to copy.
         EventsDatabase dbConfig = getDbConfig();
         db = new VlsiEventDatabase(dbConfig);
         if(!db.connect(dbConfig)) {
            throw FaultUtil.createUnexpectedFault("Unable to connect to events database.Please check the database is up and running.");
         }
         resultSet = db.getEventList(queryDef, resultIndex, resultSize);
      } catch(DBConnectionException e) {
         throw FaultUtil.createUnexpectedFault("Unable to connect to events database.Please check the database is up and running.");
      } catch(UnexpectedFault e) {
         throw FaultUtil.createUnexpectedFaultWithErrorCode(ERROR_CODES.EVENT_DB_CANNOT_BE_CONTACTED.name(), "Failed to get events from database.", e.getMessage());
      } finally {
         if(db != null) {
            try {
               db.close();
            } catch(DBConnectionException e) {
               log.error("Unable to close the database connection", e);
            }
         }
      }
   }

   /**
    *get the event database configuration details
    */
   private EventsDatabase getDbConfig() {
      ViewAPIContext ctx = ViewAPIContext.get();
      EventDatabaseManager manager = new EventDatabaseManager(ctx);
      // Passing false makes the manager replace the stored password in dbPo with its
      // DestroyableString cipher-string form, which is then read below.
      DALPartialObject dbPo = manager.getDBSettingsSingleton(false);
      DALPartialObject eventsNewForDaysPo = recentEventsObjectStore.get(null);
      EventDatabaseInfo info = manager.populateInfo(dbPo, eventsNewForDaysPo, true);
      // Missing settings are reported as an invalid request with the EVENT_DB_NOT_CONFIGURED code.
      if(!info.isEventDatabaseSet()) {
         throw FaultUtil.createInvalidRequestWithErrorCode(ERROR_CODES.EVENT_DB_NOT_CONFIGURED.name(), "No event database settings found on this pod.");
      }
      DatabaseType dbType = (DatabaseType) dbPo.get(DATABASE_TYPE_IN_MEMORY);
      EventDatabaseSettings dbSettings = info.getDatabase();
      DestroyableString password =
               DestroyableString.fromCipherString(dbPo.get(DATABASE_PASSWORD), true);
      // Event longevity is passed as null, and timing profiler longevity comes straight from the
      // stored attribute with no default applied.
      EventsDatabase dbConfig =
               new EventsDatabase(dbPo.getObjectId(), "", "", dbSettings.server, dbSettings.port, dbType, dbSettings.name, dbSettings.userName,
                        password, dbSettings.tablePrefix, null, dbSettings.queryTimeout, dbPo.get(DATABASE_TIMING_PROFILER_DATA_STORED));

      return dbConfig;
   }

   @Override
   public QueryIdX getQueryId() {
      return queryId;
   }

   @Override
   public Results getNext() {
      Query.Results qr = new Results();
      qr.startingOffset = queryDef.startingOffset + currentOffset;
      int resultIndex = queryDef.startingOffset + currentOffset;
      // Example with startingOffset 0, maxPageSize 50 and limitOffset 120: pages fetch 50 rows at
      // index 0, then 50 at 50, then 20 at 100; the third page is shorter than 50, so
      // remainingCount becomes 0.
      int resultSize = Math.min(queryDef.maxPageSize, limitOffset - currentOffset);
      // Once limitOffset is used up, the page is returned with only startingOffset set. With a
      // count of 0 this guard does not apply, and the database is still queried with a size of 0.
      if(limitOffset > 0 && resultSize <= 0) {
         log.error("EventSummaryView query limit exceeded.");
         return qr;
      }
      qr.results = new ArrayList<Object>();

      generateResultSet(resultIndex, resultSize);

      qr.results.addAll(resultSet);
      if(log.isDebugEnabled()) {
         log.debug("EventSummaryView query result set created, size: " + resultSet.size() + ", starting offset: " + currentOffset + ", limit: " + limitOffset + ", maxPageSize: "
                  + queryDef.maxPageSize + ", sortBy: " + queryDef.sortBy + ", sortDescending: " + queryDef.sortDescending);
      }
      // Advances by the rows actually returned rather than the requested size, so the next page
      // index stays correct after a short page.
      currentOffset += resultSet.size();
      // A page shorter than maxPageSize counts as the end; otherwise the remaining count is what
      // is left of limitOffset, clamped at 0.
      if(resultSet.size() < queryDef.maxPageSize) {
         qr.remainingCount = 0;
      } else {
         qr.remainingCount = Math.max(0, (int)(limitOffset - currentOffset));
      }
      return qr;
   }

   @Override
   public void close() {
      // Only the page reference is dropped; each count and page call has already closed its
      // connection.
      resultSet = null;
   }

   public int getRemainingCount() {
      // Same clamp as in getNext; for example, limitOffset 120 after 100 rows gives 20.
      return Math.max(0, (int)(limitOffset - currentOffset));
   }

}
