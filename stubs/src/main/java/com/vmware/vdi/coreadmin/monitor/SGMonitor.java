// Stand-in for the product's health monitor (no registry serves it): the monitored servers are hosts; written from its callers.
package com.vmware.vdi.coreadmin.monitor;

/** What a security gateway reports of its health. */
public class SGMonitor {

   public enum SGStatus {
      NOT_KNOWN;
   }

   public enum TrackerAttributes {
      ATTR_AGENT_BLAST_NUM_SESSIONS, ATTR_AGENT_PCOIP_NUM_SESSIONS, ATTR_AGENT_RDP_NUM_SESSIONS,
      ATTR_BROKER_CPU_USAGE_PERCENTAGE, ATTR_BROKER_MEOMRY_USAGE_PERCENTAGE, ATTR_BROKER_NUM_SESSIONS,
      ATTR_BROKER_NUM_SESSION_HIGH, ATTR_BROKER_NUM_SVI_SESSIONS, ATTR_BROKER_NUM_SVI_SESSIONS_HIGH,
      ATTR_BSG_NUM_SESSIONS, ATTR_BSG_STATE, ATTR_CRL_SERVICE_STATUS, ATTR_ENCRYPTION_CERT_END,
      ATTR_ENCRYPTION_CERT_INVALID_REASON, ATTR_ENCRYPTION_CERT_PEM, ATTR_ENCRYPTION_CERT_START,
      ATTR_ENCRYPTION_CERT_VALID, ATTR_PSG_NUM_SESSIONS, ATTR_PSG_STATE, ATTR_RDP_NUM_SESSIONS,
      ATTR_SG_CERTDEFAULT, ATTR_SG_CERTEXPIRES, ATTR_SG_CERTINVALID_REASON, ATTR_SG_CERTSTARTS,
      ATTR_SG_CERTVALID, ATTR_SG_ENDENTITYCERTPEM, ATTR_SG_ISDOWN, ATTR_SG_NUM_SESSIONS,
      ATTR_SG_SESSION_THRESHOLD, ATTR_SIGNING_CERT_END, ATTR_SIGNING_CERT_INVALID_REASON,
      ATTR_SIGNING_CERT_PEM, ATTR_SIGNING_CERT_START, ATTR_SIGNING_CERT_VALID, ATTR_UNRECOGNIZED_PCOIP_REQUEST,
      ATTR_UNRECOGNIZED_TUNNEL_REQUEST, ATTR_UNRECOGNIZED_XML_API_REQUEST;
   }

   private boolean alive;
   private int unrecognizedPcoipRequestsCount;
   private int unrecognizedTunnelRequestsCount;
   private String certValid;
   private String certAboutToExpire;
   private String certExpires;
   private String certInvalidReasons;

   /** This connection server's gateway, alive while the server runs, with its certificate's validity. */
   SGMonitor(String certValid) {
      alive = true;
      this.certValid = certValid;
   }

   public boolean isAlive() {
      return alive;
   }

   public int getUnrecognizedPcoipRequestsCount() {
      return unrecognizedPcoipRequestsCount;
   }

   public int getUnrecognizedTunnelRequestsCount() {
      return unrecognizedTunnelRequestsCount;
   }

   public String getCertValid() {
      return certValid;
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
}
