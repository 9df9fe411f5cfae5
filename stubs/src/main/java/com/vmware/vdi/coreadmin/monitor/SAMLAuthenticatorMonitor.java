// Stand-in for the product's health monitor (no registry serves it): the monitored servers are hosts; written from its callers.
package com.vmware.vdi.coreadmin.monitor;

/** What the monitor knows of a SAML authenticator. */
public class SAMLAuthenticatorMonitor {

   public enum SAMLAuthenticatorState {
      ERROR, OK, UNKNOWN, WARN;
   }

   public enum TrackerAttribute {
      CERTEXPIRES, CERTINVALIDREASONS, CERTSTARTS, CERTTHUMBPRINTMATCHED, CERTVALID, CS_OBJECT_GUID, STATE,
      STATEDESCRIPTION;
   }

   private SAMLAuthenticatorState currentState;
   private String staticMetadata;
   private String certValid;
   private String certThumbprintMatched;
   private String certAboutToExpire;
   private String certExpires;
   private String certInvalidReasons;

   public SAMLAuthenticatorState getCurrentState() {
      return currentState;
   }

   public String getStaticMetadata() {
      return staticMetadata;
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
}
