/*
 * Pages through events from the configured events database for one query definition. The
 * constructor opens a temporary connection, asks it for the event count for the definition, and
 * caps the caller's limit at that count. Each getNext call then asks the subclass's
 * generateResultSet for the next window, starting at the definition's starting offset plus the
 * rows already returned, and advances an internal offset by the rows it got back. Connection
 * settings are built from the current API context's event database configuration and the
 * recent-events object store.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.adamwrapper.objects.EventsDatabase;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.fault.UnexpectedFault;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.EventDatabase;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.QueryIdX;
import com.solbevo.vdi.vlsi.server.infrastructure.events.VlsiAuditDatabase;
import com.solbevo.vdi.vlsi.server.query.Query;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class CommonEventViewQuery implements Query {

   protected static final Logger log = Logger.getLogger(CommonEventViewQuery.class);
   protected static final VmodlTypeMap TYPE_MAP = VmodlTypeMap.Factory.getTypeMap();
   protected Query.Definition queryDef;
   protected QueryIdX queryId;
   protected List<DynamicDataImpl> resultSet;
   /**
    * Rows already handed out across getNext calls, counted from queryDef.startingOffset rather
    * than from zero.
    */
   private int currentOffset;
   /**
    * Total rows this query may return: the database event count, or the caller's limit if that is
    * smaller.
    */
   private int limitOffset;
   private final DALObjectStore recentEventsObjectStore;

   public CommonEventViewQuery(Query.Definition queryDef) {
      this.queryDef = queryDef;
      this.currentOffset = 0;

      // Must be assigned before getLimit runs, because getLimit calls getDbConfig, which reads
      // this store.
      this.recentEventsObjectStore = EventDatabaseEntityDefinition.EVENTDB_EVENTMONITOR_ENTITY.getObjectStore(ViewAPIContext.get()
            .getDALContext());
      
      // The number of matching events in the database caps the query limit.
      int limitFromDBConfig = getLimit();
      
      // A limit of 0 means the caller set none, so the database count is used as is; for example,
      // a count of 500 with limit 100 gives 100, and with limit 0 gives 500.
      if (queryDef.limit == 0){
         this.limitOffset = limitFromDBConfig;
      }else{
         this.limitOffset =  (limitFromDBConfig < queryDef.limit) ? limitFromDBConfig : queryDef.limit;
      }
   }

   /**
    * Opens a short-lived connection only to read the event count, and closes it in finally. A
    * failure to close is only logged, so it never replaces the count or an earlier fault.
    */
   private int getLimit() {
      int eventsCount = 0;
      VlsiAuditDatabase tmpEventsConn = null;

      try {

         EventsDatabase dbParams = getDbConfig();
         tmpEventsConn = new VlsiAuditDatabase(dbParams);
         boolean isConnectSuccess = tmpEventsConn.connect(dbParams);

         if (!isConnectSuccess) {
            throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.EVENT_DB_CANNOT_BE_CONTACTED.name(),
                  "Unable to connect to events database." + "Please check the database is up and running.");
         }
         
         eventsCount = tmpEventsConn.getEventCount(queryDef);
      } catch (DBConnectionException dbException) {
         throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.DATABASE_CONNECTION_FAILED.name(),
               "Unable to connect to events database." + "Please check the database is up and running.");
      } catch (SQLException sqle) {
         throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.SQL_EXCEPTION.name(),
               "Failed to get events count from database.");
      } catch (UnexpectedFault ex) {
         throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.EVENT_DB_CANNOT_BE_CONTACTED.name(),
               "Failed to get events from database.", ex.getMessage());
      } finally {
         if (tmpEventsConn != null) {
            try {
               tmpEventsConn.close();
            } catch (DBConnectionException ex) {
               log.error("Unable to close the database connection", ex);
            }
         }
      }
      return eventsCount;  
   }
   
   /**
    * Merges the pod's event database settings singleton with the recent-events object, and throws
    * an invalid-request fault when no database is configured. The password is taken from the
    * settings as a cipher string and turned into a DestroyableString.
    */
   protected EventsDatabase getDbConfig() {
      ViewAPIContext vlapiContext = ViewAPIContext.get();
      EventDatabaseManager evtDbMgr = new EventDatabaseManager(vlapiContext);
      DALObjectStore.DALPartialObject evntDbSettings = evtDbMgr.getDBSettingsSingleton(false);
      DALObjectStore.DALPartialObject partialObject = recentEventsObjectStore.get(null);
      EventDatabase.EventDatabaseInfo eventDBInfo = evtDbMgr.populateInfo(evntDbSettings, partialObject, true);

      // Check if database is configured at all. If not don't bother
      // trying to connect to database.
      if(!eventDBInfo.isEventDatabaseSet()) {
         throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.EVENT_DB_NOT_CONFIGURED.name(),
               "No event database settings found on this pod.");
      }

      EventsDatabase.DatabaseType evtDBType =
            (EventsDatabase.DatabaseType) evntDbSettings.get(EventDatabaseEntityDefinition.DATABASE_TYPE_IN_MEMORY);
      EventDatabase.EventDatabaseSettings eventDBSettings = eventDBInfo.getDatabase();
      DestroyableString password = DestroyableString.fromCipherString(
            (String) evntDbSettings.get(EventDatabaseEntityDefinition.DATABASE_PASSWORD), true);
      
      return new EventsDatabase(evntDbSettings.getObjectId(), "", "",
            eventDBSettings.server, eventDBSettings.port, evtDBType,
            eventDBSettings.name, eventDBSettings.userName, password,
            eventDBSettings.tablePrefix, null, eventDBSettings.queryTimeout,
            (Integer) evntDbSettings.get(EventDatabaseEntityDefinition.DATABASE_TIMING_PROFILER_DATA_STORED));
   }

   @Override
   public QueryIdX getQueryId() {
      return queryId;
   }

   @Override
   public Query.Results getNext() {
      Query.Results result = new Query.Results();
      result.startingOffset = queryDef.startingOffset + currentOffset;
      result.results = new ArrayList<DynamicDataImpl>();

      int startIndex = queryDef.startingOffset + currentOffset;
      // The page is bounded by both the page size and the rows left under the limit; for example,
      // with maxPageSize 50, limitOffset 120 and currentOffset 100, count is 20.
      int count = Math.min(queryDef.maxPageSize, limitOffset - currentOffset);

      // Returns an empty page with no remaining rows once the limit is used up, or at once when
      // the database count was 0.
      if ((limitOffset > 0 && count <= 0) || count == 0) {
         log.error("CommonEventViewQuery query limit exceeded or no result. limitOffset:{}, resultSize: {}",limitOffset, count);
         result.remainingCount = 0;
         return result;
      }

      List<? extends DynamicDataImpl> queryResults = generateResultSet(startIndex, count);

      result.results.addAll(queryResults);

      log.debug(
            "CommonEventViewQuery query result set created,queryEntityType: {}, size: {}, limit: {}, starting offset: {}, maxPageSize: {}, sortBy: {}, sortDescending: ",
            queryDef.queryEntityType, result.results.size(), currentOffset, limitOffset, queryDef.maxPageSize,
            queryDef.sortBy, queryDef.sortDescending);

      // Advances by the rows actually returned rather than by count, since the subclass may return
      // fewer.
      currentOffset += result.results.size();

      // A page shorter than maxPageSize is taken as the end of the data. For example, 30 rows
      // against a page size of 50 reports 0 remaining even if the limit is not reached.
      if (result.results.size() < queryDef.maxPageSize) {
         result.remainingCount = 0;
      } else {
         result.remainingCount = Math.max(0, limitOffset - currentOffset);
      }
      return result;
   }

   protected abstract List<? extends DynamicDataImpl> generateResultSet(int offset, int count);

   @Override
   public void close() {
      // Do nothing.
   }

   /**
    * Unlike getNext, this ignores short pages and reports only how much of the capped limit is
    * still unread.
    */
   public int getRemainingCount() {
      return Math.max(0, limitOffset - currentOffset);
   }
}
