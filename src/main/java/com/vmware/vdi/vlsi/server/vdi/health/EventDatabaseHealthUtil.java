/*
 * Supplies the ServerUtil subclass for EventDatabaseHealth info objects; each instance is bound to
 * that type by the class literal it passes up.
 */
package com.vmware.vdi.vlsi.server.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.health.EventDatabaseHealth;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the EventDatabaseHealth data objects onto the directory through their entity definitions.
 */
public class EventDatabaseHealthUtil {
   public static class EventDatabaseHealthInfoUtil extends ServerUtil<EventDatabaseHealth.EventDatabaseHealthInfo> {
      public EventDatabaseHealthInfoUtil() {
         super(EventDatabaseHealth.EventDatabaseHealthInfo.class);
      }
   }
}
