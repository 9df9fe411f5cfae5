// Stand-in for the product's message security library (no registry serves it): messaging is a host; written from its callers.
package com.vmware.vdi.messagesecurity;

public class MessageSecurityException extends Exception {

   public MessageSecurityException(String message, Throwable cause) {
      super(message, cause);
   }
}
