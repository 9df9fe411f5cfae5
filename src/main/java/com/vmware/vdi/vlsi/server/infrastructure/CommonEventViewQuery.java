/*
 * Serves a capped, paged event query over the events database. The constructor opens a temporary
 * audit-database connection from the pod's stored event-database settings, counts the matching
 * events and caps that count by the definition's limit. Each getNext call then asks the subclass's
 * generateResultSet for one page. It passes an absolute start index and a page size, and advances
 * a cursor by the rows actually returned. The constructor needs ViewAPIContext.get() to return the
 * current call's context.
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
import com.vmware.vdi.vlsi.server.infrastructure.events.VlsiAuditDatabase;
import com.vmware.vdi.vlsi.server.query.Query;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Common Parent Class for Event Monitor Queries
 */
public abstract class CommonEventViewQuery implements Query {
   protected static final Logger log = Logger.getLogger(CommonEventViewQuery.class);
   protected static final VmodlTypeMap TYPE_MAP = VmodlTypeMap.Factory.getTypeMap();

   protected Definition queryDef;
   protected QueryIdX queryId;
   protected List<DynamicDataImpl> resultSet;
   /**
    * Rows already handed out, counted from queryDef.startingOffset rather than from the start of
    * the table.
    */
   private int currentOffset;
   private int limitOffset; // total number of events this query may return; results are returned incrementally
   
   private final DALObjectStore recentEventsObjectStore;

   public CommonEventViewQuery(Definition def){
      queryDef = def;
      currentOffset = 0;
      ViewAPIContext ctx = ViewAPIContext.get();
      recentEventsObjectStore = EventDatabaseEntityDefinition.EVENTDB_EVENTMONITOR_ENTITY.getObjectStore(ctx.getDALContext());
      // The count needs a live database, so a connection or SQL failure surfaces as a fault and
      // the query is never built.
      int eventsCount = getLimit();
      
      //not uses limit - determine only from db
      if (def.limit == 0) {
         // A limit of 0 means the caller set no cap. For example, with 500 matching events, limit
         // 0 gives 500 and limit 100 gives 100.
         limitOffset = eventsCount;
      } else {
         //use the smallest limit
         limitOffset = (eventsCount < def.limit) ? eventsCount : def.limit;         
      }
   }

   /**
    * Returns the number of events satisfying the filter criteria
    * 
    * @return the count matching the filters of event in the database 
    */
   private int getLimit() {
     // Stays null until construction succeeds, so the finally block only closes a database that
     // exists.
     VlsiAuditDatabase db = null;

      try {
         EventsDatabase dbConfig = getDbConfig();
         db = new VlsiAuditDatabase(dbConfig);

         // A false return from connect is turned into EVENT_DB_CANNOT_BE_CONTACTED rather than
         // being ignored.
         if (!db.connect(dbConfig)) {
            throw FaultUtil.createUnexpectedFaultWithErrorCode(
                  ErrorCodes.ERROR_CODES.EVENT_DB_CANNOT_BE_CONTACTED.name(),
                  "Unable to connect to events database."
                        + "Please check the database is up and running.");
         }

         return db.getEventCount(queryDef);
      } catch (final DBConnectionException e) {
         throw FaultUtil.createUnexpectedFaultWithErrorCode(
               ErrorCodes.ERROR_CODES.DATABASE_CONNECTION_FAILED.name(),
               "Unable to connect to events database." + "Please check the database is up and running.");
      } catch (SQLException e) {
         throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.SQL_EXCEPTION.name(), "Failed to get events count from database.");
      } catch (UnexpectedFault e) {
         // An UnexpectedFault from inside the try is rethrown as a new fault with
         // EVENT_DB_CANNOT_BE_CONTACTED, keeping the original message as extra detail.
         throw FaultUtil.createUnexpectedFaultWithErrorCode(ErrorCodes.ERROR_CODES.EVENT_DB_CANNOT_BE_CONTACTED.name(), 
        		 "Failed to get events from database.", e.getMessage());
      } finally {
         // Close failures are only logged, so they never replace the returned count or a fault
         // already on its way out.
         if (db != null) {
            try {
               db.close();
            } catch (final DBConnectionException e) {
               log.error("Unable to close the database connection", e);
            }
         }
      }
   }
   
   /**
    * Returns the database configuration from the stored event database settings
    * 
    * @return EventsDatabase configuration from DB
    */
   @SuppressWarnings("deprecation")
	protected EventsDatabase getDbConfig() {
		ViewAPIContext ctx = ViewAPIContext.get();
		EventDatabaseManager manager = new EventDatabaseManager(ctx);

		DALObjectStore.DALPartialObject dbPo = manager.getDBSettingsSingleton(false);
		// Reads the recent-events entity with a null key; populateInfo combines it with the stored
		// settings.
		DALObjectStore.DALPartialObject eventsNewForDaysPo = recentEventsObjectStore.get(null);
		EventDatabase.EventDatabaseInfo info = manager.populateInfo(dbPo, eventsNewForDaysPo, true);

		// A missing configuration is reported as an invalid request, unlike the connection
		// problems, which are unexpected faults.
		if (!info.isEventDatabaseSet()) {
			throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.EVENT_DB_NOT_CONFIGURED.name(),
					"No event database settings found on this pod.");
		}

		// Type, password and profiler flag are read straight from the stored partial object, while
		// server, port, name, user, prefix and timeout come from the populated info.
		EventsDatabase.DatabaseType dbType = (EventsDatabase.DatabaseType) dbPo
				.get(EventDatabaseEntityDefinition.DATABASE_TYPE_IN_MEMORY);
		EventDatabase.EventDatabaseSettings dbSettings = info.getDatabase();
		String password = (String) dbPo.get(EventDatabaseEntityDefinition.DATABASE_PASSWORD);

		EventsDatabase dbConfig = new EventsDatabase(dbPo.getObjectId(), "", "", dbSettings.server, dbSettings.port,
				dbType, dbSettings.name, dbSettings.userName, password, dbSettings.tablePrefix, null,
				dbSettings.queryTimeout, (Integer) dbPo.get(EventDatabaseEntityDefinition.DATABASE_TIMING_PROFILER_DATA_STORED));

		return dbConfig;
	}
   

   @Override
   public QueryIdX getQueryId(){
      return queryId;
   }

   /**
    * Returns the next page of events.
    */
   @Override
   public Results getNext(){
      Results qr = new Results();
      qr.startingOffset = queryDef.startingOffset + currentOffset;
      qr.results = new ArrayList<Object>();
      
      int resultIndex = queryDef.startingOffset + currentOffset;
      // Requests whichever is smaller, a full page or what is left under the cap. For example,
      // with maxPageSize 50, limitOffset 120 and currentOffset 100, this asks for 20 rows at
      // startingOffset + 100.
      int resultSize = Math.min(queryDef.maxPageSize, limitOffset - currentOffset);
      
      // Stop once the limit has been reached or there is nothing left to return.
      if ((limitOffset > 0 && resultSize <= 0) || (resultSize == 0)) { 
         
         // Reached once the cap has been used up or nothing matched. The page goes back empty with
         // remainingCount 0.
         log.error("CommonEventViewQuery query limit exceeded or no result. limitOffset:{}, resultSize: {}", limitOffset, resultSize);       
         qr.remainingCount = 0;
         return qr; 
      } 

      qr.results.addAll(generateResultSet(resultIndex, resultSize));
      log.debug(
            "CommonEventViewQuery query result set created,queryEntityType: {}, size: {}, limit: {}, starting offset: {}, maxPageSize: {}, sortBy: {}, sortDescending: {}",
            queryDef.queryEntityType, qr.results.size(), limitOffset, currentOffset, queryDef.maxPageSize,
            queryDef.sortBy, queryDef.sortDescending);

      // Advances by the rows actually received, so a short page from the subclass does not skip
      // events.
      currentOffset += qr.results.size();
     
      // Get remaining count to hint view server if it should call back to get more items.
      if (qr.results.size() < queryDef.maxPageSize) {
         qr.remainingCount = 0;
      } else  {
         // A full page reports what remains under the cap. For example, with limit 120, page 50
         // and cursor 50, it reports 70. A short page is taken as the end.
         qr.remainingCount = Math.max(0, limitOffset - currentOffset);
      }
      return qr;
   }

   /**
    * startIndex already includes queryDef.startingOffset, and size is positive and never more than
    * what remains under the cap.
    */
   protected abstract List<? extends DynamicDataImpl> generateResultSet(int startIndex, int size);

   /**
    * Nothing to release here, because the connection used for counting is closed before the
    * constructor returns.
    */
   @Override
   public void close(){
   }
   
   /**
    * Same arithmetic as getNext's remainingCount, but without the rule that a short page forces
    * zero.
    */
   public int getRemainingCount() {
      return Math.max(0, limitOffset - currentOffset);
   }
}
