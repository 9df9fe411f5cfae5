// Stand-in for the vapi standard type (no registry serves it): written from its callers.
package com.vmware.vapi.std;

/**
 * A message with an id and its default (English) text.
 */
public class LocalizableMessage {
   private final String id;
   private final String defaultMessage;

   public LocalizableMessage(String id, String defaultMessage) {
      this.id = id;
      this.defaultMessage = defaultMessage;
   }

   @Override
   public String toString() {
      return id + ": " + defaultMessage;
   }
}
