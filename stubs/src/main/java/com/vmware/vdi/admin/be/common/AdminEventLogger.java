// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.admin.be.common;

import com.vmware.vdi.common.winauth.UserContext;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.enums.EventType;
import java.util.List;

public class AdminEventLogger {

   public enum ChangeType {
      MODIFY;
   }
   public Event create(EventType arg0, UserContext arg1) { return null; }
   public void pushPreAuthContext(Event arg0, List<String> arg1) { }
   public void send(Event arg0) { }
   public Event create(EventType arg0) { return null; }
}
