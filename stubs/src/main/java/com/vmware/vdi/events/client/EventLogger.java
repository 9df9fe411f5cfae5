// Stand-in for the event library's client (no registry serves it): builds events, logs them and hands them to the event database.
package com.vmware.vdi.events.client;

import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.events.server.forwarders.database.DatabaseForwarder;
import com.vmware.vdi.logger.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Map;

public class EventLogger {
   private static final Logger log = Logger.getLogger(EventLogger.class);

   public Event create(EventType type) {
      return setupEvent(type, null);
   }

   /**
    * A new event of the type, stamped with its severity, time and node, then the given attributes.
    */
   protected Event setupEvent(EventType type, Map<EventAttribute, ?> attributes) {
      Event e = new Event();
      e.put(EventAttribute.PROP_TYPE, type.name());
      e.put(EventAttribute.PROP_SEVERITY, type.getSeverity().name());
      e.put(EventAttribute.PROP_TIME, new Timestamp(System.currentTimeMillis()));
      e.put(EventAttribute.PROP_NODE, node());
      if (attributes != null) {
         for (Map.Entry<EventAttribute, ?> entry : attributes.entrySet()) {
            e.put(entry.getKey(), entry.getValue());
         }
      }
      return e;
   }

   public void send(Event event) {
      log.info("Event {}", event.getValues());
      DatabaseForwarder.forward(event);
   }

   private static String node() {
      try {
         return InetAddress.getLocalHost().getHostName();
      } catch (UnknownHostException e) {
         return "localhost";
      }
   }
}
