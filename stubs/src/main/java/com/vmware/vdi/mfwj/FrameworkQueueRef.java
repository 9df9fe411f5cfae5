// Stand-in for the product's messaging framework (no registry serves it): messaging is a host; written from its callers.
package com.vmware.vdi.mfwj;

/**
 * A queue of a pod service. No service answers this stand-in, so every send reports the queue as
 * unreachable.
 */
public class FrameworkQueueRef {
   private final String queueName;
   private final long timeoutMillis;

   public FrameworkQueueRef(String queueName, long timeoutMillis) {
      this.queueName = queueName;
      this.timeoutMillis = timeoutMillis;
   }

   public int SendMsg(String hint, PropertyBag request, PropertyBag response) {
      return MessageHandler.SendMsg(queueName, hint, request, response);
   }
}
