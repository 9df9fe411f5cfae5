/*
 * Supplies the ServerUtil subclass for EventDatabase info objects; its class literal must match
 * the type argument.
 */
package com.vmware.vdi.vlsi.server.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.EventDatabase;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the EventDatabase data objects onto the directory through their entity definitions.
 */
public class EventDatabaseUtil {
   public static class EventDatabaseInfoUtil extends ServerUtil<EventDatabase.EventDatabaseInfo> {
      public EventDatabaseInfoUtil() {
         super(EventDatabase.EventDatabaseInfo.class);
      }
   }
}
