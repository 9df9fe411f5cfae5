// Stand-in for the product's message security library (no registry serves it): messaging is a host; written from its callers.
package com.vmware.vdi.messagesecurity;

/** Signs and checks the messages of the pod's message bus. */
public class MessageSecurityHandler {

   public enum MSSecLevel {
      NOTSET, PREPARING_ENHANCED, PENDING_ENHANCED, WAITING_FOR_BUS_RESTARTS, ENHANCED, LEAVING_ENHANCED;
   }

   public enum MSSecMode {
      OFF, MIXED, ON, ENHANCED;
   }
}
