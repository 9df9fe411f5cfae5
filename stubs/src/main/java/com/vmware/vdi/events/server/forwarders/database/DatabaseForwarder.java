// Stand-in for the event library's database forwarder (no registry serves it): writes sent events to the prepared event database.
package com.vmware.vdi.events.server.forwarders.database;

import com.vmware.vdi.adamwrapper.objects.EventsDatabase;
import com.vmware.vdi.dbwrapper.DatabaseConfig;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.server.forwarders.database.connectors.EventDBConnection;
import com.vmware.vdi.logger.Logger;

public class DatabaseForwarder {
   private static final Logger log = Logger.getLogger(DatabaseForwarder.class);

   private static volatile DatabaseConfig config;
   private static volatile EventsDatabase settings;

   /**
    * The settings of the event database events go to, or null when none is prepared.
    */
   public static EventsDatabase getDBSettings() {
      return settings;
   }

   public static void use(DatabaseConfig dbConfig, EventsDatabase dbSettings) {
      config = dbConfig;
      settings = dbSettings;
   }

   public static void forward(Event event) {
      DatabaseConfig target = config;
      if (target == null) {
         return;
      }
      try (EventDBConnection conn = new EventDBConnection(target)) {
         conn.connect();
         conn.write(event);
      } catch (Exception e) {
         log.warn("Unable to write event to the event database: {}", e.getMessage());
      }
   }
}
