/*
 * Manages the single event database configuration kept in the DAL: one settings object in the
 * event database entity plus a separate event-monitor object that holds display settings. Reads
 * merge both objects into an EventDatabaseInfo through EventDatabaseInfoUtil, after
 * getDBSettingsSingleton picks the one settings object. update merges the caller's changes into
 * that info and copies it back into both objects in memory. It then checks the settings by
 * connecting and preparing tables, and only after that persists them, sending audit events around
 * the attempt. clear deletes the settings object, and getTemplateByLocale reads localized event
 * message templates.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import static com.solbevo.vdi.vlsi.server.infrastructure.EventDatabaseEntityDefinition.DATABASE_PASSWORD;
import static com.solbevo.vdi.vlsi.server.infrastructure.EventDatabaseEntityDefinition.DATABASE_SHOW_EVENTS_FOR_IN_MEMORY;
import static com.solbevo.vdi.vlsi.server.infrastructure.EventDatabaseEntityDefinition.DATABASE_TYPE_IN_MEMORY;
import static com.solbevo.vdi.vlsi.server.infrastructure.EventDatabaseEntityDefinition.EVENTDB_ENTITY;
import static com.solbevo.vdi.vlsi.server.infrastructure.EventDatabaseEntityDefinition.EVENTDB_EVENTMONITOR_ENTITY;
import static com.solbevo.vdi.vlsi.server.infrastructure.EventDatabaseEntityDefinition.EVENTDB_TYPE;
import static com.solbevo.vdi.vlsi.server.infrastructure.EventDatabaseEntityDefinition.EVENT_MESSAGES;
import static com.solbevo.vdi.vlsi.server.infrastructure.EventDatabaseEntityDefinition.EVENT_TEMPLATES;
import static com.solbevo.vdi.vlsi.server.util.FaultUtil.createInvalidRequestWithErrorCode;

import com.solbevo.vdi.adamwrapper.objects.EventTemplate;
import com.solbevo.vdi.adamwrapper.objects.EventsDatabase;
import com.solbevo.vdi.adamwrapper.objects.EventsDatabase.DatabaseType;
import com.solbevo.vdi.adamwrapper.objects.EventsDatabase.EventLongevity;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DALObjectStore.DALPagedResult;
import com.solbevo.vdi.dal.DALObjectStore.DALPartialObject;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.dbwrapper.exceptions.DBConnectionException;
import com.solbevo.vdi.events.Event;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.events.server.forwarders.database.connectors.EventDBConnection;
import com.solbevo.vdi.events.server.forwarders.database.connectors.exceptions.EventForwarderException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.ssl.InvalidCertificateException;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.EventDatabase.EventDatabaseInfo;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.EventDatabase.EventDatabaseSettings;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.EventDatabase.EventSettings;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes.ERROR_CODES;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.solbevo.vdi.vlsi.server.vdi.infrastructure.EventDatabaseUtil.EventDatabaseInfoUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * This is the main entry point for all the EventDatabase operations such as get, update and clear.
 */
public class EventDatabaseManager {

   private static Logger logger = Logger.getLogger(EventDatabaseManager.class);
   private static final EventDatabaseInfoUtil UTIL = new EventDatabaseInfoUtil();
   private static final ViewAPIEventLogger events = new ViewAPIEventLogger();
   /**
    * Store for the event database settings objects; only its first object is used and a second one
    * only causes a warning.
    */
   private final DALObjectStore dbObjectStore;
   /**
    * Store for the event-monitor object, which is read and written as a singleton through
    * get(null).
    */
   private final DALObjectStore eventsNewForDaysObjectStore;
   /**
    * Request context used for privilege checks, DAL access and the audit events sent by update and
    * clear.
    */
   private final ViewAPIContext ctx;

   /**
    * Both stores are bound to the caller's DAL context, so one manager serves one request context.
    */
   public EventDatabaseManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      dbObjectStore = EVENTDB_ENTITY.getObjectStore(ctx.getDALContext());
      eventsNewForDaysObjectStore =
               EVENTDB_EVENTMONITOR_ENTITY.getObjectStore(ctx.getDALContext());
   }

   /**
    * Reads data from LDAP and populates the EventDatabaseInfo accordingly
    * </p>
    *
    * @param loadDatabaseAndEventSettings false if only the database type is needed;
    *           true loads the full configuration from LDAP.
    * @return EventDatabaseInfo
    */
   public EventDatabaseInfo populateInfo(DALObjectStore.DALPartialObject dbPo,
            DALObjectStore.DALPartialObject eventsNewForDaysPo, boolean loadDatabaseAndEventSettings) {
      EventDatabaseInfo info = new EventDatabaseInfo();

      // With no settings object the info keeps its defaults, and the event-monitor object is not
      // read either.
      if (dbPo != null) {
         info.setEventDatabaseSet(true);
         // get() passes this flag as the caller's GLOBAL_CONFIG_VIEW privilege, so callers without
         // it receive only the database type.
         if (loadDatabaseAndEventSettings) {
            UTIL.read(info,EVENTDB_ENTITY, dbPo);
         } else {
            UTIL.read(info,EVENTDB_TYPE, dbPo);
         }
         // Event-monitor values are read in both modes once a settings object exists.
         UTIL.read(info,EVENTDB_EVENTMONITOR_ENTITY, eventsNewForDaysPo);
      }
      return info;
   }

   /**
    * Returns the event database settings from LDAP
    * </p>
    * Returns null if no object is found in the datastore.
    *
    * @return DALPartialObject
    */
   public DALPartialObject getDBSettingsSingleton(boolean encrypted) {
      DALPartialObject dbPo = null;
      // The paged result is closed by try-with-resources, and at most one object is taken from it.
      try (DALPagedResult dbInstances = dbObjectStore.list()) {
         if (dbInstances.hasMore()) {
            List<DALPartialObject> next = dbInstances.next(1);
            if (next.size() > 0) {
               dbPo = next.get(0);
               // For the non-encrypted form, the stored password value is passed through
               // DestroyableString and replaced in the partial object by its getCipherString()
               // output; this method changes only the in-memory object and never writes it.
               if (!encrypted) {
                  try (DestroyableString reencryptPwd =
                           DestroyableString.fromCipherString(dbPo.get(DATABASE_PASSWORD), true)) {
                     dbPo.set(DATABASE_PASSWORD, reencryptPwd.getCipherString());
                  }
               }
            }
         } else {
            logger.debug("No event db settings found in LDAP");
         }
         // Checked after one object was taken, so any further object left in the result is
         // reported but ignored.
         if (dbInstances.hasMore()) {
            logger.warn("Multiple event db settings found in LDAP; this should not happen");
         }
      }
      return dbPo;
   }

   /**
    * returns the EventDatabaseInfo object
    *
    * @return EventDatabaseInfo
    */
   public EventDatabaseInfo get() {
      // Passing true leaves the password value as stored.
      DALPartialObject dbPo = getDBSettingsSingleton(true);
      return populateInfo(dbPo, eventsNewForDaysObjectStore.get(null), PermissionUtil.checkPrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW));
   }

   /**
    * Logs the read values
    */
   private void logEventDBInfo(EventDatabaseInfo info) {
      logger.debug("Valid database settings found in LDAP? " + (info.isEventDatabaseSet()?"Yes":"No"));
      if(info.isEventDatabaseSet()) {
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
    * updates the Information into LDAP
    */
   public void update(MapEntry[] updates) {
      // The privilege check runs first, before any read, write or event.
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient permission to change event db settings");

      for(MapEntry update : updates) {
         logger.debug("Event DB settings update field " + update.getKey());
      }

      DALPartialObject dbPo = getDBSettingsSingleton(true);
      DALPartialObject eventsNewForDaysPo = eventsNewForDaysObjectStore.get(null);
      // Current settings are always loaded in full, whatever the caller's view privilege, so
      // changes are merged over the complete stored values.
      EventDatabaseInfo info = populateInfo(dbPo, eventsNewForDaysPo, true);
      logEventDBInfo(info);
      EventType ev = null;
      // With no stored settings a new object is allocated under a fresh GUID; it exists only in
      // memory until create() succeeds below.
      if (!info.isEventDatabaseSet()) {
         ev = EventType.ADMIN_DATABASE_CONFIGURATION_ADDED;
         logger.debug("No event DB settings found; creating new settings object in LDAP");
         dbPo = dbObjectStore.createPartialObject(Utility.allocGUID());
      } else {
         logger.debug("Updating event DB settings in LDAP");
         ev = EventType.ADMIN_DATABASE_CONFIGURATION_UPDATED;
      }

      // Old values are taken before UTIL.update and UTIL.write change the info and the object, so
      // they can serve as fallbacks.
      Integer oldQueryTimeout = (Integer)dbPo.get(EventDatabaseEntityDefinition.DATABASE_QUERY_TIMEOUT);
      Optional<Integer> oldTimingProfilerDataLongevity = Optional.ofNullable((Integer)dbPo.get(EventDatabaseEntityDefinition.DATABASE_TIMING_PROFILER_DATA_STORED));
      UTIL.update(info, Util.mapEntryArrayToMap(updates));
      Integer newQueryTimeout = info.getDatabase().getQueryTimeout();
      // Query timeout takes the new value, else the stored one, else 120; for example, no new
      // value over a stored 60 keeps 60, and neither value gives 120.
      if(oldQueryTimeout == null && newQueryTimeout == null) {
         info.getDatabase().setQueryTimeout(120);
      }else if(newQueryTimeout == null) {
         info.getDatabase().setQueryTimeout(oldQueryTimeout);
      }

      // Timing profiler longevity takes the new value, else the stored one, else 7; for example,
      // no new value over a stored 14 keeps 14. With no settings block, 7 goes only into the
      // connection config.
      int timingProfLongevity = 7;
      EventSettings settings = info.getSettings();
      if (settings != null) {
         Optional<Integer> newTimingProfilerDataLongevity = Optional.ofNullable(settings.getTimingProfilerDataLongevity());
         timingProfLongevity = newTimingProfilerDataLongevity.orElse(oldTimingProfilerDataLongevity.orElse(7));
         settings.setTimingProfilerDataLongevity(timingProfLongevity);
      }
      
      // Merged values are copied into both partial objects in memory only; nothing is persisted
      // until the connection test below succeeds.
      UTIL.write(info,EVENTDB_ENTITY, dbPo);
      UTIL.write(info,EVENTDB_EVENTMONITOR_ENTITY, eventsNewForDaysPo);
      // Read after UTIL.write, so they include whatever the merged settings placed on these
      // attributes.
      DatabaseType dbType = (DatabaseType) dbPo.get(DATABASE_TYPE_IN_MEMORY);
      EventLongevity longevity = (EventLongevity) eventsNewForDaysPo.get(DATABASE_SHOW_EVENTS_FOR_IN_MEMORY);
      EventDatabaseSettings newDb = info.getDatabase();
      // This password object is closed in the finally block once the connection test ends.
      DestroyableString reencryptPwd =
               DestroyableString.fromCipherString(dbPo.get(DATABASE_PASSWORD), true);
      EventsDatabase dbConfig =
               new EventsDatabase(dbPo.getObjectId(), "", "", newDb.server, newDb.port, dbType, newDb.name, newDb.userName,
                        reencryptPwd, newDb.tablePrefix, longevity, newDb.queryTimeout, timingProfLongevity);

      EventDBConnection conn = null;
      try {
         // The attempt event is sent before connecting, so an update that reaches this point sends
         // an attempt event and then an outcome event.
         EventType attemptEventType = EventType.ADMIN_DATABASE_CONFIGURATION_CHANGE_ATTEMPTED;
         Event attemptEvent = events.create(attemptEventType, ctx);
         events.send(attemptEvent);
         logger.debug("Creating event db connection");
         conn = new EventDBConnection(dbConfig);
         logger.debug("Connecting to event db with new settings");
         // Connecting and preparing statements and tables tests the new settings against the real
         // database; if either step fails, the persistence steps below are skipped.
         conn.connect();
         logger.debug("Preparing new event db");
         conn.prepareStatementsAndCreateTables();
         logger.debug("New event DB settings are valid");
         // A new settings object must be created and an existing one written; the event-monitor
         // object is written in both cases.
         if(ev == EventType.ADMIN_DATABASE_CONFIGURATION_ADDED) {
            logger.debug("Creating new event database settings object in LDAP");
            dbPo.create();
         } else {
            logger.debug("Updating existing event database settings in LDAP");
            dbPo.write();
         }
         eventsNewForDaysPo.write();
      } catch (DBConnectionException | EventForwarderException ex) {
         logger.debug("Unable to connect to event db using new settings");
         if(ev == EventType.ADMIN_DATABASE_CONFIGURATION_ADDED) {
            ev = EventType.ADMIN_DATABASE_CONFIGURATION_ADD_FAILED;
         }else if(ev == EventType.ADMIN_DATABASE_CONFIGURATION_UPDATED) {
            ev = EventType.ADMIN_DATABASE_CONFIGURATION_UPDATE_FAILED;
         }
         // A certificate problem gets its own error code and keeps the underlying message; other
         // failures get a generic connection-failed error.
         if(ex.getCause() instanceof InvalidCertificateException) {
            throw createInvalidRequestWithErrorCode(ERROR_CODES.INVALID_DATABASE_CERTIFICATE.name(), ex.getMessage());
         } else {
            logger.error("Unable to update database settings; database connection failed: {}", ex.getMessage());
            throw createInvalidRequestWithErrorCode(ERROR_CODES.DATABASE_CONNECTION_FAILED.name(), "Unable to update database settings; database connection failed");
         }
      } finally {
         // Runs after success and after failure: it closes any opened connection, sends the
         // outcome event held in ev and closes the password.
         if (conn != null) {
            try {
               conn.close();
            } catch (DBConnectionException e) {
            }
         }
         events.send(events.create(ev, ctx));
         reencryptPwd.close();
      }
   }

   /**
    * removes the EventDatabase info from LDAP
    */
   public void clear() {
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT, "Insufficient permission to change event db settings");
      DALPartialObject dbPo = getDBSettingsSingleton(true);
      if(dbPo != null) {
         // The event starts as the failure type and switches only after delete() returns, so the
         // finally block reports the real outcome while a delete exception still propagates.
         EventType ev = EventType.ADMIN_DATABASE_CONFIGURATION_DELETE_FAILED;
         try {
            logger.debug("Deleting event db settings from LDAP");
            // Only the settings object is removed; the event-monitor object is left in place.
            dbPo.delete();
            ev = EventType.ADMIN_DATABASE_CONFIGURATION_DELETED;
         } finally {
            events.send(events.create(ev, ctx));
         }
      } else {
         logger.debug("Event db settings not found in LDAP; nothing to delete");
      }
   }

   /**
    * Templates are keyed by locale in their own store; a null lookup and ObjectNotFound both
    * return null, so callers must handle a missing template.
    */
   public EventTemplate getTemplateByLocale(String locale) {
      DALObjectStore eventMessageObjectStore = EVENT_TEMPLATES.getObjectStore(ctx.getDALContext());
      try {
         DALPartialObject po = eventMessageObjectStore.get(locale);
         if(po == null) {
            return null;
         }

         Map<String, String> eventMessages = po.get(EVENT_MESSAGES);
         EventTemplate template = new EventTemplate(locale, eventMessages);
         return template;
      } catch(ObjectNotFound e) {
         logger.error("Unable to read event template for locale: " + locale, e);
         return null;
      }

   }
}
