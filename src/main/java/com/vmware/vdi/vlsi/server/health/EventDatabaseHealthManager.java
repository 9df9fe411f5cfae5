/*
 * Builds the event-database health report from two stores: the LDAP store of event-database
 * settings and the "DBHealth" tracker. get first checks that a configuration exists. It then reads
 * tracker state and overlays the connection settings decrypted from LDAP. Only when statistics are
 * wanted and the tracker state is "CONNECTED" does it open a live database connection for event
 * counts. getEventCountBySeverity follows the same configuration lookup but returns per-severity
 * counts instead.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.adamwrapper.objects.EventsDatabase;
import com.vmware.vdi.coreadmin.monitor.DBMonitor;
import com.vmware.vdi.crypto.SecurityManagerUtil;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dbwrapper.exceptions.DBConnectionException;
import com.vmware.vdi.vlsi.binding.vdi.health.EventDatabaseHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.infrastructure.EventDatabaseEntityDefinition;
import com.vmware.vdi.vlsi.server.infrastructure.events.VlsiAuditDatabase;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.vdi.health.EventDatabaseHealthUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;

public class EventDatabaseHealthManager {
   /**
    * Copies tracker attribute values into the info object according to the entity definition
    * passed to read.
    */
   private static final EventDatabaseHealthUtil.EventDatabaseHealthInfoUtil UTIL = new EventDatabaseHealthUtil.EventDatabaseHealthInfoUtil();

   /**
    * The caller's API context; each store opened here comes from its DAL context.
    */
   private final ViewAPIContext ctx;

   public EventDatabaseHealthManager(ViewAPIContext ctx) {
      this.ctx = ctx;
   }

   public EventDatabaseHealth.EventDatabaseHealthInfo get() {
      // The no-argument form passes true, so it never runs the event-count queries.
      return get(true);
   }

   /**
    * Returns EventDatabase health info. If "skipEventStatistics" is true, we skip queries against the
    * events database to get statistics, which is an expensive call.
    *
    * Event counts by severity are available separately through
    * "Map<String, Integer> getEventCountBySeverity(Date date)".
    * @param skipEventStatistics   Flag to skip potential expensive queries for event statistics data.
    * @return the event database health info
    */
   public EventDatabaseHealth.EventDatabaseHealthInfo get(Boolean skipEventStatistics) {
      DALObjectStore ldapDBStore = EventDatabaseEntityDefinition.EVENTDB_ENTITY.getObjectStore(ctx.getDALContext());
      // An empty settings store means no event database is configured. The result then carries
      // configured=false, and nothing further is read.
      if (ldapDBStore.count() == 0) {
         return new EventDatabaseHealth.EventDatabaseHealthInfo(false, null, null);
      }
      
      DALObjectStore store = EventDatabaseHealthEntityDefinition.EDH_ENTITY_DEFINITION.getObjectStore(ctx.getDALContext());
      EventDatabaseHealth.EventDatabaseHealthInfo result = new EventDatabaseHealth.EventDatabaseHealthInfo();
      // The tracker keeps a single object, keyed by the name of the EVENTS_DATABASE tracker
      // constant.
      DALObjectStore.DALPartialObject po = store.get(DBMonitor.TrackerObjects.EVENTS_DATABASE.name());
      result.configured = true;
      UTIL.read(result, EventDatabaseHealthEntityDefinition.EDH_ENTITY_DEFINITION, po);
      // This runs after UTIL.read, so the LDAP settings overwrite the server, port, type, name,
      // user and prefix values that the tracker supplied.
      EventsDatabase dbconfig = getDatabaseConfiguration(ldapDBStore);
      if (dbconfig != null) {
         populateDBConfigData(result, dbconfig);
         // isNotTrue also treats null as "do not skip". For example, skipEventStatistics=null with
         // state "CONNECTED" still queries the counts.
         if (BooleanUtils.isNotTrue(skipEventStatistics) && "CONNECTED".equals(result.data.state)) {
            getEventsCount(result, dbconfig);
         }
      }      
      return result;
   }
   
   /**
    * get Audit Event count by severity
    * @param date
    * @return map of severity to event count
    */
   public Map<String, Integer> getEventCountBySeverity(Date date) {
      DALObjectStore ldapDBStore = EventDatabaseEntityDefinition.EVENTDB_ENTITY.getObjectStore(ctx.getDALContext());
      if (ldapDBStore.count() == 0) {
         // Returns null rather than an empty map when no event database is configured.
         return null;
      }
      
      EventsDatabase dbconfig = getDatabaseConfiguration(ldapDBStore);
      if (dbconfig != null) {
        return getEventsCountBySeverity(dbconfig, date);
      }      
      return null;

   }

   /**
    * Opens a connection of its own for this one query. A database that is constructed is always
    * closed in finally. When connect returns false, the method falls through to return null.
    */
   private Map<String, Integer> getEventsCountBySeverity(EventsDatabase dbconfig, Date date) {
      VlsiAuditDatabase database = null;
      try {
         database = new VlsiAuditDatabase(dbconfig);
         if (database.connect(dbconfig)) {
            return database.getEventCountsBySeverity(date);
         }
      } catch (Throwable e) {
         FaultUtil.createUnexpectedFault(e, "Failed to load event counts:");
      } finally {
         if (database != null) {
            try {
               database.close();
            } catch (DBConnectionException e) {
               FaultUtil.createUnexpectedFault(e, "Could not close database connection.");
            }
         }
      }      
      return null;
   }
   
   private void populateDBConfigData(EventDatabaseHealth.EventDatabaseHealthInfo result, EventsDatabase dbconfig) {
      result.data.serverName = dbconfig.getHostname();
      result.data.databaseType = dbconfig.getServerType().name();
      result.data.port = dbconfig.getPort();
      result.data.databaseName = dbconfig.getDatabaseName();
      result.data.userName = dbconfig.getUsername();
      result.data.tablePrefix = dbconfig.getTablePrefix();            
   }
   
   /**
    * eventStatistics is created only after connect succeeds; otherwise it stays as UTIL.read left
    * it. The two totals differ only in the flag passed: false for numTotalEvents, true for
    * numEventsForConsole.
    */
   private void getEventsCount(EventDatabaseHealth.EventDatabaseHealthInfo result, EventsDatabase dbconfig) {
      VlsiAuditDatabase database = null;
      try {
         database = new VlsiAuditDatabase(dbconfig);
         if (database.connect(dbconfig)) {
            result.eventStatistics = new EventDatabaseHealth.EventStatistics();
            result.eventStatistics.numTotalEvents = database.getTotalEventCount(false);
            result.eventStatistics.numEventsForConsole = database.getTotalEventCount(true);
         }
      } catch (Throwable e) {
         FaultUtil.createUnexpectedFault(e, "Failed to load event counts:");
      } finally {
         if (database != null) {
            try {
               database.close();
            } catch (DBConnectionException e) {
               FaultUtil.createUnexpectedFault(e, "Could not close database connection.");
            }
         }
      }

   }

   /**
    * Reads at most the first listed settings entry. An empty listing yields null. A listing that
    * reports more entries but delivers none throws EVENT_DB_NOT_CONFIGURED.
    */
   private EventsDatabase getDatabaseConfiguration(DALObjectStore ldapDBStore) {
      DALObjectStore.DALPartialObject dbPo = null;
      EventsDatabase dbConfig = null;
      
      // Try-with-resources closes the paged result before the configuration is built from the
      // object it returned.
      try (DALObjectStore.DALPagedResult dbInstances = ldapDBStore.list()) {
         if (dbInstances.hasMore()) {
            List<DALObjectStore.DALPartialObject> next = dbInstances.next(1);
            if (next.size() <= 0) {
               throw FaultUtil.createInvalidRequestWithErrorCode(ErrorCodes.ERROR_CODES.EVENT_DB_NOT_CONFIGURED.name(),
                     "No event database settings found on this pod.");
            }
            dbPo = next.get(0);
         }
      }
      
      if (dbPo != null) {
         EventsDatabase.DatabaseType dbType = dbPo.get(EventDatabaseEntityDefinition.DATABASE_TYPE_IN_MEMORY);
         // The stored password is decrypted here, so the EventsDatabase gets plain text to connect
         // with.
         String password = SecurityManagerUtil.decryptAsText(dbPo.get(EventDatabaseEntityDefinition.DATABASE_PASSWORD));
         dbConfig = new EventsDatabase(dbPo.getObjectId(), 
               "", 
               "", 
               dbPo.get(EventDatabaseEntityDefinition.DATABASE_SERVER), 
               dbPo.get(EventDatabaseEntityDefinition.DATABASE_PORT), 
               dbType, 
               dbPo.get(EventDatabaseEntityDefinition.DATABASE_NAME), 
               dbPo.get(EventDatabaseEntityDefinition.DATABASE_USERNAME), 
               password, 
               dbPo.get(EventDatabaseEntityDefinition.DATABASE_TABLEPREFIX),
               null,
               dbPo.get(EventDatabaseEntityDefinition.DATABASE_QUERY_TIMEOUT),
               dbPo.get(EventDatabaseEntityDefinition.DATABASE_TIMING_PROFILER_DATA_STORED));
      }
      return dbConfig;

   }
}
