/*
 * Builds the health report for the configured events database and counts its events by severity.
 * Both public entry points first check the LDAP events database store and return an empty result
 * when no configuration exists. Otherwise get reads the tracker health record, overlays the
 * connection settings taken from the first LDAP configuration entry, and, when asked and the state
 * is "CONNECTED", opens a VlsiAuditDatabase to count events. Each counting path opens its own
 * connection and closes it in finally. Errors while counting go to FaultUtil.createUnexpectedFault
 * and are not rethrown, so callers get null or no statistics instead of an exception.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.adamwrapper.objects.EventsDatabase;
import com.solbevo.vdi.coreadmin.monitor.DBMonitor;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.vlsi.binding.vdi.health.EventDatabaseHealth;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.infrastructure.EventDatabaseEntityDefinition;
import com.solbevo.vdi.vlsi.server.infrastructure.events.VlsiAuditDatabase;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.vdi.health.EventDatabaseHealthUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;

public class EventDatabaseHealthManager {
   /**
    * Copies the tracker attributes of a partial object into the result binding.
    */
   private static final EventDatabaseHealthUtil.EventDatabaseHealthInfoUtil UTIL = new EventDatabaseHealthUtil.EventDatabaseHealthInfoUtil();
   private final ViewAPIContext ctx;

   public EventDatabaseHealthManager(ViewAPIContext ctx) {
      this.ctx = ctx;
   }

   /**
    * Defaults to skipping statistics, so this overload never opens a database connection.
    */
   public EventDatabaseHealth.EventDatabaseHealthInfo get() {
      return this.get(true);
   }

   /**
    * A null flag counts as not true in BooleanUtils.isNotTrue, so null, like false, means
    * statistics are gathered.
    */
   public EventDatabaseHealth.EventDatabaseHealthInfo get(Boolean skipEventStatistics) {
      DALObjectStore ldapDBStore = EventDatabaseEntityDefinition.EVENTDB_ENTITY.getObjectStore(this.ctx.getDALContext());
      if (ldapDBStore.count() == 0) {
         // With no LDAP configuration the result is unconfigured, and both other fields are null.
         return new EventDatabaseHealth.EventDatabaseHealthInfo(false, null, null);
      } else {
         DALObjectStore store = EventDatabaseHealthEntityDefinition.EDH_ENTITY_DEFINITION.getObjectStore(this.ctx.getDALContext());
         EventDatabaseHealth.EventDatabaseHealthInfo result = new EventDatabaseHealth.EventDatabaseHealthInfo();
         DALObjectStore.DALPartialObject po = store.get(DBMonitor.TrackerObjects.EVENTS_DATABASE.name());
         result.configured = true;
         // Runs before populateDBConfigData, so the six connection fields end up with the LDAP
         // values while state and error keep whatever this read set.
         UTIL.read(result, EventDatabaseHealthEntityDefinition.EDH_ENTITY_DEFINITION, po);
         EventsDatabase dbconfig = this.getDatabaseConfiguration(ldapDBStore);
         if (dbconfig != null) {
            this.populateDBConfigData(result, dbconfig);
            // The constant comes first, so a null state simply skips the count.
            if (BooleanUtils.isNotTrue(skipEventStatistics) && "CONNECTED".equals(result.data.state)) {
               this.getEventsCount(result, dbconfig);
            }
         }

         return result;
      }
   }

   /**
    * Returns null when no configuration exists, when the connection fails, or when any error
    * occurs while counting.
    */
   public Map<String, Integer> getEventCountBySeverity(Date date) {
      DALObjectStore ldapDBStore = EventDatabaseEntityDefinition.EVENTDB_ENTITY.getObjectStore(this.ctx.getDALContext());
      if (ldapDBStore.count() == 0) {
         return null;
      } else {
         EventsDatabase dbconfig = this.getDatabaseConfiguration(ldapDBStore);
         return dbconfig != null ? this.getEventsCountBySeverity(dbconfig, date) : null;
      }
   }

   private Map<String, Integer> getEventsCountBySeverity(EventsDatabase dbconfig, Date date) {
      VlsiAuditDatabase database = null;
      Map eventCountsBySeverity;
      try {
         database = new VlsiAuditDatabase(dbconfig);
         // A failed connect returns null; the finally block still closes the database.
         if (!database.connect(dbconfig)) {
            return null;
         }

         eventCountsBySeverity = database.getEventCountsBySeverity(date);
      } catch (Throwable e) {
         FaultUtil.createUnexpectedFault(e, "Failed to load event counts:", new Object[0]);
         return null;
      } finally {
         // Database is null only if the constructor threw, so there is nothing to close.
         if (database != null) {
            try {
               database.close();
            } catch (DBConnectionException e) {
               FaultUtil.createUnexpectedFault(e, "Could not close database connection.", new Object[0]);
            }
         }

      }

      return eventCountsBySeverity;
   }

   private void populateDBConfigData(EventDatabaseHealth.EventDatabaseHealthInfo result, EventsDatabase dbconfig) {
      result.data.serverName = dbconfig.getHostname();
      result.data.databaseType = dbconfig.getServerType().name();
      result.data.port = dbconfig.getPort();
      result.data.databaseName = dbconfig.getDatabaseName();
      result.data.userName = dbconfig.getUsername();
      result.data.tablePrefix = dbconfig.getTablePrefix();
   }

   private void getEventsCount(EventDatabaseHealth.EventDatabaseHealthInfo result, EventsDatabase dbconfig) {
      VlsiAuditDatabase database = null;

      try {
         database = new VlsiAuditDatabase(dbconfig);
         // If connect fails, eventStatistics stays null and the result carries no statistics.
         if (database.connect(dbconfig)) {
            result.eventStatistics = new EventDatabaseHealth.EventStatistics();
            int totalEventCount = database.getTotalEventCount(true);
            result.eventStatistics.numTotalEvents = totalEventCount;
            // The console count is set to the same total, for example 1200 and 1200.
            result.eventStatistics.numEventsForConsole = totalEventCount;
         }

         return;
      } catch (Throwable e) {
         FaultUtil.createUnexpectedFault(e, "Failed to load event counts:", new Object[0]);
         return;
      } finally {
         if (database != null) {
            try {
               database.close();
            } catch (DBConnectionException e) {
               FaultUtil.createUnexpectedFault(e, "Could not close database connection.", new Object[0]);
            }
         }

      }

   }

   /**
    * Uses only the first entry of the paged LDAP list; try-with-resources closes the paged result
    * before the entry is converted. Returns null when the list reports no entries, and throws an
    * EVENT_DB_NOT_CONFIGURED invalid request when hasMore is true but next(1) returns nothing.
    */
   private EventsDatabase getDatabaseConfiguration(DALObjectStore ldapDBStore) {
      DALObjectStore.DALPartialObject dbPo = null;
      EventsDatabase dbConfig = null;

      try (DALObjectStore.DALPagedResult dbInstances = ldapDBStore.list()) {
         if (dbInstances.hasMore()) {
            List<DALObjectStore.DALPartialObject> next = dbInstances.next(1);
            if (next.size() > 0) {
               dbPo = next.get(0);
            } else {
               String errorCode = ErrorCodes.ERROR_CODES.EVENT_DB_NOT_CONFIGURED.name();
               throw FaultUtil.createInvalidRequestWithErrorCode(errorCode, "No event database settings found on this pod.", new Object[0]);
            }
         }
      }

      if (dbPo != null) {
         EventsDatabase.DatabaseType dbType = (EventsDatabase.DatabaseType)dbPo.get(EventDatabaseEntityDefinition.DATABASE_TYPE_IN_MEMORY);
         // The password is built from the stored cipher string rather than kept as plain text.
         DestroyableString password = DestroyableString.fromCipherString((String)dbPo.get(EventDatabaseEntityDefinition.DATABASE_PASSWORD), true);
         // The query timeout and profiler values are passed as Integer objects, so an unset
         // attribute reaches the constructor as null.
         dbConfig = new EventsDatabase(dbPo.getObjectId(), "", "", (String)dbPo.get(EventDatabaseEntityDefinition.DATABASE_SERVER), (Integer)dbPo.get(EventDatabaseEntityDefinition.DATABASE_PORT), dbType, (String)dbPo.get(EventDatabaseEntityDefinition.DATABASE_NAME), (String)dbPo.get(EventDatabaseEntityDefinition.DATABASE_USERNAME), password, (String)dbPo.get(EventDatabaseEntityDefinition.DATABASE_TABLEPREFIX), null, (Integer)dbPo.get(EventDatabaseEntityDefinition.DATABASE_QUERY_TIMEOUT), (Integer)dbPo.get(EventDatabaseEntityDefinition.DATABASE_TIMING_PROFILER_DATA_STORED));
      }

      return dbConfig;
   }
}
