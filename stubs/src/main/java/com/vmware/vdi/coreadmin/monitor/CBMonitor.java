// Stand-in for the product's health monitor (no registry serves it): the monitored servers are hosts; written from its callers.
package com.vmware.vdi.coreadmin.monitor;

import java.util.List;

/** What a connection server reports of its health. */
public class CBMonitor {

   public enum CBStatus {
      OK, NOT_FOUND, NOT_KNOWN, RESTART_REQUIRED, BSG_NOT_AVAILABLE, PSG_NOT_AVAILABLE;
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

   private String softwareVersion;
   private List<CBStatus> statusInfo;
   private int unrecognizedXMLApiRequestsCount;
   private Integer signingCertValid;
   private String signingCertEnd;
   private String signingCertInvalidReason;
   private int signingCertAboutToExpire;
   private Integer encryptionCertValid;
   private String encryptionCertEnd;
   private String encryptionCertInvalidReason;
   private int encryptionCertAboutToExpire;

   public String getSoftwareVersion() {
      return softwareVersion;
   }

   public List<CBStatus> getStatusInfo() {
      return statusInfo;
   }

   public int getUnrecognizedXMLApiRequestsCount() {
      return unrecognizedXMLApiRequestsCount;
   }

   public Integer getSigningCertValid() {
      return signingCertValid;
   }

   public String getSigningCertEnd() {
      return signingCertEnd;
   }

   public String getSigningCertInvalidReason() {
      return signingCertInvalidReason;
   }

   public int getSigningCertAboutToExpire() {
      return signingCertAboutToExpire;
   }

   public Integer getEncryptionCertValid() {
      return encryptionCertValid;
   }

   public String getEncryptionCertEnd() {
      return encryptionCertEnd;
   }

   public String getEncryptionCertInvalidReason() {
      return encryptionCertInvalidReason;
   }

   public int getEncryptionCertAboutToExpire() {
      return encryptionCertAboutToExpire;
   }
}
