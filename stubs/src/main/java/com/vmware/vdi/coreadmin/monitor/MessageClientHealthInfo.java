// Stand-in for the product's health monitor (no registry serves it): the monitored servers are hosts; written from its callers.
package com.vmware.vdi.coreadmin.monitor;

/** The state of one message client. */
public class MessageClientHealthInfo {

   public enum MCHealthStatus {
      REGISTERED, CONNECTED, DISCONNECTED;
   }

   private final MCHealthStatus messageClientStatus;

   public MessageClientHealthInfo(MCHealthStatus messageClientStatus) {
      this.messageClientStatus = messageClientStatus;
   }

   public MCHealthStatus getMessageClientStatus() {
      return messageClientStatus;
   }
}
