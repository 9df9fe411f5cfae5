// Stand-in for the product's health monitor (no registry serves it): the monitored servers are hosts; written from its callers.
package com.vmware.vdi.coreadmin.monitor;

import java.util.List;

/** What the monitor knows of a VC server's health. */
public class VCMonitor {

   public enum VCState {
      ERROR, OK, UNKNOWN, WARN;
   }

   /** How one connection server is connected to the VC server. */
   public static class BrokerVcConnectionState {
      private Status connectionState;

      public Status getConnectionState() {
         return connectionState;
      }
   }

   public enum Status {
      STATUS_CANNOTLOGIN, STATUS_DOWN, STATUS_INVALIDCREDENTIALS, STATUS_NOT_YET_CONNECTED,
      STATUS_RECONNECTING, STATUS_UNKNOWN, STATUS_UP;
   }

   public enum TrackerAttributes {
      ATTR_VC_CERTEXPIRES, ATTR_VC_CERTINVALID_REASON, ATTR_VC_CERTSTARTS, ATTR_VC_CERTTHUMBPRINTMATCHED,
      ATTR_VC_CERTVALID, ATTR_VC_CSGUID, ATTR_VC_STATUS;
   }

   private VCState currentState;
   private String certValid;
   private String certThumbprintMatched;
   private String certAboutToExpire;
   private String certExpires;
   private String certInvalidReasons;
   private List<BrokerVcConnectionState> connectedBrokers;

   public VCState getCurrentState() {
      return currentState;
   }

   public String getCertValid() {
      return certValid;
   }

   public String getCertThumbprintMatched() {
      return certThumbprintMatched;
   }

   public String getCertAboutToExpire() {
      return certAboutToExpire;
   }

   public String getCertExpires() {
      return certExpires;
   }

   public String getCertInvalidReasons() {
      return certInvalidReasons;
   }

   public List<BrokerVcConnectionState> getConnectedBrokers() {
      return connectedBrokers;
   }
}
