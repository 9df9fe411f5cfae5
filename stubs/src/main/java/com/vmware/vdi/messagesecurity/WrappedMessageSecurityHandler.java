// Stand-in for the product's message security library (no registry serves it): messaging is a host; written from its callers.
package com.vmware.vdi.messagesecurity;

/** A handler that hands each request on to the handler it wraps. */
public class WrappedMessageSecurityHandler extends MessageSecurityHandler {
   private final MessageSecurityHandler wrapped;

   public WrappedMessageSecurityHandler(MessageSecurityHandler wrapped) {
      this.wrapped = wrapped;
   }
}
