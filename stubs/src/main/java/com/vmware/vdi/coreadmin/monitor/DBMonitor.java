// Stand-in for the product's health monitor (no registry serves it): the monitored servers are hosts; written from its callers.
package com.vmware.vdi.coreadmin.monitor;

import com.vmware.vdi.adamwrapper.objects.EventsDatabase;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.events.server.forwarders.database.DatabaseForwarder;
import com.vmware.vdi.events.server.forwarders.database.connectors.EventDBConnection;
import com.vmware.vdi.tracker.TrackerManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class DBMonitor {

   public enum TrackerAttributes {
      ATTR_DBNAME, ATTR_ERROR, ATTR_PORT, ATTR_SERVER, ATTR_SERVERTYPE, ATTR_STATE, ATTR_TABLE_PREFIX,
      ATTR_USERNAME;
   }
   public enum TrackerObjects {
      EVENTS_DATABASE;
   }

   /**
    * The database monitor of this connection server: each time the tracker DBHealth is read, while
    * the directory holds event database settings, publishes there the event database that events
    * go to, CONNECTED when a connection to it opens, else DISCONNECTED with the error.
    */
   public static void start() {
      TrackerManager.getInstance().publish(tracker -> tracker.equals("DBHealth") ? health() : null);
   }

   private static Map<String, Map<String, ?>> health() {
      Map<String, Map<String, ?>> objects = new LinkedHashMap<>();
      EventsDatabase db = DatabaseForwarder.getDBSettings();
      try (DefaultDALContext ctx = DefaultDALContext.get()) {
         if (db == null || LocalLDAPObjectStoreFactories.EVENT_DATABASE.createObjectStore(ctx).count() == 0) {
            return objects;
         }
      }
      String error = null;
      try (EventDBConnection connection = new EventDBConnection(db)) {
         connection.connect();
      } catch (Exception e) {
         error = e.getMessage();
      }
      objects.put(TrackerObjects.EVENTS_DATABASE.name(), TrackerManager.attributes(TrackerAttributes.ATTR_SERVER,
            db.getHostname(), TrackerAttributes.ATTR_PORT, db.getPort(), TrackerAttributes.ATTR_SERVERTYPE,
            db.getServerType(), TrackerAttributes.ATTR_DBNAME, db.getDatabaseName(), TrackerAttributes.ATTR_USERNAME,
            db.getUsername(), TrackerAttributes.ATTR_TABLE_PREFIX, db.getTablePrefix(), TrackerAttributes.ATTR_STATE,
            error == null ? "CONNECTED" : "DISCONNECTED", TrackerAttributes.ATTR_ERROR, error));
      return objects;
   }
}
