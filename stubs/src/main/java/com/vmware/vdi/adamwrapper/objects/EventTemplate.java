// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

import java.util.Map;

/**
 * The event messages of one locale, by event type.
 */
public class EventTemplate {
   private final String locale;
   private final Map<String, String> idsToMessages;

   public EventTemplate(String locale, Map<String, String> idsToMessages) {
      this.locale = locale;
      this.idsToMessages = idsToMessages;
   }

   public Map<String, String> getIdsToMessages() {
      return idsToMessages;
   }
}
