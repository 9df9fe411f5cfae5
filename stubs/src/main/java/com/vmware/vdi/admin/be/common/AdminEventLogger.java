// Stand-in for the product's admin library (no registry serves it): written from its callers.
package com.vmware.vdi.admin.be.common;

import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.common.winauth.UserContext;
import com.vmware.vdi.common.winauth.WinAuthException;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.client.EventLogger;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;

import java.util.List;

/** The event logger of administrative operations: events carry the acting user. */
public class AdminEventLogger extends EventLogger {

   public enum ChangeType {
      ADD, MODIFY, REMOVE;
   }

   public Event create(EventType type, UserContext user) {
      Event e = create(type);
      if (user != null) {
         e.put(EventAttribute.PROP_USER_DISPLAY, user.getUserDisplayName());
         try {
            e.put(EventAttribute.PROP_USER_SID, user.getUserSID());
         } catch (WinAuthException ex) {
            // the event goes out without the SID
         }
      }
      return e;
   }

   /** Records the gateways the request passed before sign-in, nearest last. */
   public void pushPreAuthContext(Event event, List<String> gatewayPath) {
      if (gatewayPath != null && !gatewayPath.isEmpty()) {
         event.put(EventAttribute.PROP_GATEWAY_DISPLAY_NAME, String.join(",", gatewayPath));
      }
   }

   public void addVCInfo(Event event, VC vc) {
      if (vc != null) {
         event.put(EventAttribute.PROP_VC_ADDRESS, vc.getUrl());
      }
   }

   public void addChangeInfo(Event event, ChangeType type, String name, String newValue) {
      event.put(EventAttribute.PROP_ATTR_CHANGE_TYPE, type.toString());
      event.put(EventAttribute.PROP_ATTR_NAME, name);
      event.put(EventAttribute.PROP_ATTR_VALUE_NEW, newValue);
   }
}
