// Stand-in for the event library's forwarder (no registry serves it): the event database could not be prepared or written.
package com.vmware.vdi.events.server.forwarders.database.connectors.exceptions;

public class EventForwarderException extends Exception {

   public EventForwarderException(String message, Throwable cause) {
      super(message, cause);
   }
}
