// Stand-in for the product's messaging framework (no registry serves it): messaging is a host; written from its callers.
package com.vmware.vdi.mfwj;

/**
 * Sends a message to a named service of the pod. No service answers this stand-in, so every send
 * reports the destination as unreachable.
 */
public class MessageHandler {
   public static final int NO_DESTINATION = 2;

   public static int SendMsg(String destination, String messageName, PropertyBag request, PropertyBag response) {
      response.setError(NO_DESTINATION, "No " + destination + " service is reachable for " + messageName);
      return NO_DESTINATION;
   }
}
