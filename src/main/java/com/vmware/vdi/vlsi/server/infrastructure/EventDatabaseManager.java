/*
 * Keeps the single event-database settings object in LDAP, together with a separate event-monitor
 * object that holds the "new for days" and show-events-for values. get reads both into an info
 * object, and reads credentials, certificate and event settings only for callers with the
 * global-config view privilege. update merges the caller's changes, fills defaults, and tests the
 * new settings by connecting and creating tables. Only after that test passes does it persist both
 * objects, and it sends an attempt event and an outcome event. clear deletes the settings object,
 * and getTemplateByLocale reads per-locale event message templates; getDBSettingsSingleton and
 * populateInfo are also used by the summary query to build connection settings.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.adamwrapper.objects.EventTemplate;
import com.vmware.vdi.adamwrapper.objects.EventsDatabase;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.crypto.DestroyableString;
import com.vmware.vdi.crypto.SecurityManagerUtil;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dbwrapper.exceptions.DBConnectionException;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.events.server.forwarders.database.connectors.EventDBConnection;
import com.vmware.vdi.events.server.forwarders.database.connectors.exceptions.EventForwarderException;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.ssl.InvalidCertificateException;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.EventDatabase;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.EventDatabaseUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Instances are per request: each holds the caller's context and the two object stores resolved
 * from that context's DAL context.
 */
public class EventDatabaseManager {
   private static Logger logger =
      Logger.getLogger(EventDatabaseManager.class);

   //Common utility class for LDAP read/write
   private static final EventDatabaseUtil.EventDatabaseInfoUtil UTIL =
      new EventDatabaseUtil.EventDatabaseInfoUtil();

   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();

   private final DALObjectStore dbObjectStore;
   /**
    * The event-monitor object has no key of its own; it is always fetched with get(null) and
    * written back as a whole.
    */
   private final DALObjectStore eventsNewForDaysObjectStore;

   private final ViewAPIContext ctx;

   public EventDatabaseManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      this.dbObjectStore = EventDatabaseEntityDefinition.EVENTDB_ENTITY.getObjectStore( ctx.getDALContext() );
      this.eventsNewForDaysObjectStore = EventDatabaseEntityDefinition.EVENTDB_EVENTMONITOR_ENTITY.getObjectStore( ctx.getDALContext() );
   }

   /**
    * With a null dbPo nothing is read at all, not even eventsNewForDaysPo, and the returned info
    * reports isEventDatabaseSet false. So a caller can test that flag before touching dbPo.
    */
   public EventDatabase.EventDatabaseInfo populateInfo(DALObjectStore.DALPartialObject dbPo,
         DALObjectStore.DALPartialObject eventsNewForDaysPo,
         boolean loadDatabaseAndEventSettings) {
      //creating info object
      EventDatabase.EventDatabaseInfo info =  new EventDatabase.EventDatabaseInfo();
      if (dbPo != null) {
         //object exist in LDAP
         info.setEventDatabaseSet(true);   //event database is set
         // The flag picks the full entity definition or a type-only one. get passes the caller's
         // view privilege, while update and the summary query pass true.
         if (loadDatabaseAndEventSettings) {
            UTIL.read(info, EventDatabaseEntityDefinition.EVENTDB_ENTITY, dbPo);
         } else {
            // doesn't have view.globalConfig.view so don't read username, password,
            // certificate, or event settings
            UTIL.read(info, EventDatabaseEntityDefinition.EVENTDB_TYPE, dbPo);
         }
         //reading for new for days field
         UTIL.read(info, EventDatabaseEntityDefinition.EVENTDB_EVENTMONITOR_ENTITY, eventsNewForDaysPo);
      }
      return info;
   }

   /**
    * Returns the first stored settings object, or null when the store is empty. With encrypted
    * false, the password in the returned object is replaced by its decrypted text, which the
    * summary query passes straight to the database driver. With true, the stored cipher text is
    * left as it is.
    */
   public DALObjectStore.DALPartialObject getDBSettingsSingleton(boolean encrypted) {
      DALObjectStore.DALPartialObject dbPo = null;
      try (DALObjectStore.DALPagedResult dbInstances = dbObjectStore.list()) {
         if (dbInstances.hasMore()) {
            // next(1) asks for a page of at most one object, so only the first entry is ever used.
            List<DALObjectStore.DALPartialObject> next = dbInstances.next(1);
            if (next.size() > 0) {
               dbPo = next.get(0);

               if (!encrypted) {
                  // The try-with-resources closes the DestroyableString as soon as the plain text
                  // has been copied into the object.
                  try (DestroyableString reencryptPwd = DestroyableString.fromCipherString(
                     dbPo.get(EventDatabaseEntityDefinition.DATABASE_PASSWORD),
                     true)) {
                        dbPo.set(EventDatabaseEntityDefinition.DATABASE_PASSWORD,
                                 SecurityManagerUtil.decryptAsText(reencryptPwd));
                     }
               }
            }
         } else {
            logger.debug("No event db settings found in LDAP");
         }

         // After one object has been taken, another hasMore is true only if the store holds more
         // than one. That case is only logged, and the first object still wins.
         if (dbInstances.hasMore()) {
            logger.warn("Multiple event db settings found in LDAP; this should not happen");
         }
      }

      return dbPo;
   }

   /**
    * Callers without the view privilege still learn whether a database is set and its type, but
    * not the user name, password, certificate or event settings.
    */
   public EventDatabase.EventDatabaseInfo get() {
      // Get the singleton, if it exists (null is fine if it doesn't)
      DALObjectStore.DALPartialObject dbPo = getDBSettingsSingleton( true );
      return populateInfo(dbPo, eventsNewForDaysObjectStore.get(null),
            PermissionUtil.checkPrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW));
   }

   /**
    * The getters are dereferenced only when a database is set, and the password is never part of
    * this output.
    */
   private void logEventDBInfo(EventDatabase.EventDatabaseInfo info) {
      logger.debug("Valid database settings found in LDAP? " + (info.isEventDatabaseSet() ? "Yes" : "No"));
      if (info.isEventDatabaseSet()) {
         logger.debug("DB Name: " + info.getDatabase().getName());
         logger.debug("Port: " + info.getDatabase().getPort());
         logger.debug("Server: " + info.getDatabase().getServer());
         logger.debug("Table prefix: " + info.getDatabase().getTablePrefix());
         logger.debug("Type: " + info.getDatabase().getType());
         logger.debug("User Name: " + info.getDatabase().getUserName());
         logger.debug("QueryTimeout: " + info.getDatabase().getQueryTimeout());
         logger.debug("Show events for: " + info.getSettings().getShowEventsForTime());
         logger.debug("New for days: " + info.getSettings().getClassifyEventsAsNewForDays());
         logger.debug("Timing Profiler longevity: {}", info.getSettings().getTimingProfilerDataLongevity());
      }
   }

   /**
    * Order matters: check the privilege, load the current values, merge the updates, fill
    * defaults, write into the in-memory objects, then test a real connection. Only after that does
    * it create or write the LDAP objects, and the outcome event is sent last.
    */
   public void update(MapEntry[] updates) {
      // This is a user-initiated call; DB settings should not be updated without this privilege
      PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
         "Insufficient permission to change event db settings");

      // The loop only logs. Any key containing "password" in any case has its value masked, so
      // "DatabasePassword" logs as "********".
      for (MapEntry  update : updates) {
         // never log password values
         boolean secret = update.getKey() != null
               && update.getKey().toLowerCase().contains("password");
         logger.debug("Event DB settings update field " + update.getKey() +
                      " to: " + (secret ? "********" : update.getValue()));
      }

      // Get the singleton, if it exists (null is fine if it doesn't)
      DALObjectStore.DALPartialObject dbPo = getDBSettingsSingleton( true );
      DALObjectStore.DALPartialObject eventsNewForDaysPo = eventsNewForDaysObjectStore.get(null);

      //populating info object
      EventDatabase.EventDatabaseInfo info = populateInfo(dbPo, eventsNewForDaysPo, true);
      logEventDBInfo(info);
      EventType ev = null;
      // When no settings exist, a new partial object with a fresh GUID is prepared here, but it is
      // only created in LDAP at dbPo.create() after the connection test succeeds.
      if ( !info.isEventDatabaseSet()) {
         ev = EventType.ADMIN_DATABASE_CONFIGURATION_ADDED;
         logger.debug("No event DB settings found; creating new settings object in LDAP");
         dbPo = dbObjectStore.createPartialObject(Utility.allocGUID());
      } else {
         logger.debug("Updating event DB settings in LDAP");
         ev = EventType.ADMIN_DATABASE_CONFIGURATION_UPDATED;
      }
      // Old values are read from dbPo before UTIL.write overwrites it, so they can serve as
      // fallbacks. For a newly allocated object they are null.
      Integer oldQueryTimeout = (Integer) dbPo.get(EventDatabaseEntityDefinition.DATABASE_QUERY_TIMEOUT);
      Optional<Integer> oldTimingProfilerDataLongevity = Optional.ofNullable(
            dbPo.get(EventDatabaseEntityDefinition.DATABASE_TIMING_PROFILER_DATA_STORED));

      UTIL.update(info, Util.mapEntryArrayToMap(updates));

      Integer newQueryTimeout = info.getDatabase().getQueryTimeout();
      // Query timeout precedence is supplied value, then stored value, then 120. No stored and
      // none supplied gives 120; stored 60 and none supplied gives 60.
      if (oldQueryTimeout == null && newQueryTimeout == null) {
         info.getDatabase().setQueryTimeout(120);
      } else if (newQueryTimeout == null) {
         info.getDatabase().setQueryTimeout(oldQueryTimeout);
      }

      // Longevity precedence is supplied, then stored, then 7. If info has no settings, 7 is still
      // passed to the test connection but is not written back into info.
      int timingProfLongevity = 7;
      EventDatabase.EventSettings settings = info.getSettings();
      if (settings != null) {
         Optional<Integer> newTimingProfilerDataLongevity = Optional.ofNullable(settings.getTimingProfilerDataLongevity());
         timingProfLongevity = newTimingProfilerDataLongevity.orElse(oldTimingProfilerDataLongevity.orElse(
               7));
         settings.setTimingProfilerDataLongevity(timingProfLongevity);
      }

      //writing in memory changes to LDAP
      UTIL.write(info, EventDatabaseEntityDefinition.EVENTDB_ENTITY, dbPo);
      UTIL.write(info, EventDatabaseEntityDefinition.EVENTDB_EVENTMONITOR_ENTITY, eventsNewForDaysPo);

      // Typed values are read back from the partial objects after the write, so the test
      // connection uses exactly what will be persisted.
      EventsDatabase.DatabaseType dbType = dbPo.<EventsDatabase.DatabaseType>get(EventDatabaseEntityDefinition.DATABASE_TYPE_IN_MEMORY);
      EventsDatabase.EventLongevity longevity = eventsNewForDaysPo.<EventsDatabase.EventLongevity>get(EventDatabaseEntityDefinition.DATABASE_SHOW_EVENTS_FOR_IN_MEMORY);
      EventDatabase.EventDatabaseSettings newDb = info.getDatabase();

      // After UTIL.write the object holds the password in cipher form; it is decrypted here only
      // to open the test connection.
      DestroyableString reencryptPwd = DestroyableString.fromCipherString(
            dbPo.get(EventDatabaseEntityDefinition.DATABASE_PASSWORD),
            true);
      String newPassword = SecurityManagerUtil.decryptAsText(reencryptPwd);
      reencryptPwd.close();
      // The root password and virtual schema are passed as empty strings.
      EventsDatabase dbConfig = new EventsDatabase(
            dbPo.<String>getObjectId(),                // database object id
            (String) "",                               // database root password
            (String) "",                               // database virtual schema
              newDb.server,                            // server name
              newDb.port,                              // port
              dbType,                                  // database type
              newDb.name,                              // database name
              newDb.userName,                          // database user name
              newPassword,                             // database password
              newDb.tablePrefix,                       // table name prefix
              longevity,                               // event longevity
              newDb.queryTimeout,                      // query timeout
              timingProfLongevity   // timing profiler data longevity
      );

      // Declared outside the try so the finally block can close a connection that was opened
      // before a failure.
      EventDBConnection conn = null;
      try {
         // Attempt event for a database configuration change
         final EventType attemptEventType = EventType.ADMIN_DATABASE_CONFIGURATION_CHANGE_ATTEMPTED;
         // The attempt event goes out before any connection is tried, so an attempt is recorded
         // even when the test fails.
         final Event attemptEvent = events.create(attemptEventType, this.ctx);
         events.send(attemptEvent);

         logger.debug("Creating event db connection");
         conn = new EventDBConnection(dbConfig);

         logger.debug("Connecting to event db with new settings");
         // A failure in connect or in preparing statements and tables throws before either object
         // is persisted, leaving LDAP unchanged.
         conn.connect();

         logger.debug("Preparing new event db");
         conn.prepareStatementsAndCreateTables();

         logger.debug("New event DB settings are valid");

         // ev still holds the added-or-updated choice made when the settings were loaded.
         if (ev == EventType.ADMIN_DATABASE_CONFIGURATION_ADDED) {
            // create
            logger.debug("Creating new event database settings object in LDAP");
            dbPo.create();
         } else {
            // update
            logger.debug("Updating existing event database settings in LDAP");
            dbPo.write();
         }

         // now write the 'new for days' object as well
         eventsNewForDaysPo.write();
      } catch (DBConnectionException | EventForwarderException ex) {
         // ev is switched to the matching failed type here, so the finally block reports a failure
         // instead of success.
         logger.debug("Unable to connect to event db using new settings");

         //overriding to failure
         if (ev == EventType.ADMIN_DATABASE_CONFIGURATION_ADDED) {
            ev = EventType.ADMIN_DATABASE_CONFIGURATION_ADD_FAILED;
         } else if (ev == EventType.ADMIN_DATABASE_CONFIGURATION_UPDATED) {
            ev = EventType.ADMIN_DATABASE_CONFIGURATION_UPDATE_FAILED;
         }

         // Certificate problems are told apart by the exception's cause. They return
         // INVALID_DATABASE_CERTIFICATE with the original message, while any other connection
         // failure returns DATABASE_CONNECTION_FAILED with a fixed message.
         if(ex.getCause() instanceof InvalidCertificateException) {
            throw FaultUtil.createInvalidRequestWithErrorCode(
                  ErrorCodes.ERROR_CODES.INVALID_DATABASE_CERTIFICATE.name(),
                  ex.getMessage());
         } else {
            logger.error("Unable to update database settings; database connection failed: {}",
                  ex.getMessage());
            throw FaultUtil.createInvalidRequestWithErrorCode(
                  ErrorCodes.ERROR_CODES.DATABASE_CONNECTION_FAILED.name(),
                  "Unable to update database settings; database connection failed");
         }
      } finally {
         // An error while closing is ignored, so it cannot replace the fault or the normal return.
         if (conn != null) {
            try {
               conn.close();
            } catch (DBConnectionException e) {
               // do nothing
            }
         }
         // Runs on every exit from the try, after the connection is closed, so the outcome event
         // follows the attempt event for success and for the caught failures alike.
         events.send(events.create(ev, this.ctx));
      }
   }

   /**
    * Deletes only the settings object; the event-monitor object is left in place.
    */
   public void clear() {
      // This is a user-initiated call; DB settings should not be updated without this privilege
      PermissionUtil.enforcePrivilege(this.ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
         "Insufficient permission to change event db settings");

      DALObjectStore.DALPartialObject dbPo = getDBSettingsSingleton( true );
      if (dbPo != null) {
         // The failure type is preset, so if delete throws, the finally block reports
         // DELETE_FAILED and the exception still propagates. DELETED is set only after delete
         // returns.
         EventType ev = EventType.ADMIN_DATABASE_CONFIGURATION_DELETE_FAILED;
         try {
            logger.debug("Deleting event db settings from LDAP");
            dbPo.delete();
            ev = EventType.ADMIN_DATABASE_CONFIGURATION_DELETED;
         } finally {
            events.send(events.create(ev, this.ctx));
         }
      } else {
         logger.debug("Event db settings not found in LDAP; nothing to delete");
      }
   }

   /**
    * Returns null both when no object exists for the locale and when the lookup throws
    * ObjectNotFound; only the latter is logged.
    */
   public EventTemplate getTemplateByLocale(String locale) {
       DALObjectStore eventMessageObjectStore = EventDatabaseEntityDefinition.EVENT_TEMPLATES.getObjectStore( ctx.getDALContext() );
       try{
           DALObjectStore.DALPartialObject po = eventMessageObjectStore.get(locale);
           if(po == null){
               return null;
           }
           Map<String, String> eventMessages = po.<Map<String, String>>get(EventDatabaseEntityDefinition.EVENT_MESSAGES);
           EventTemplate template = new EventTemplate(locale, eventMessages);
           return template;
       } catch (ObjectNotFound e){
           logger.error("Unable to read event template for locale: " + locale, e);
            return null;
       }
   }
}
