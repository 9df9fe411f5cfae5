// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.coreadmin.monitor;

import com.vmware.vdi.coreadmin.monitor.SAMLAuthenticatorMonitor.SAMLAuthenticatorState;

public class SAMLAuthenticatorMonitor {

   public enum SAMLAuthenticatorState {
      ERROR, OK, UNKNOWN, WARN;
   }

   public enum TrackerAttribute {
      CERTEXPIRES, CERTINVALIDREASONS, CERTSTARTS, CERTTHUMBPRINTMATCHED, CERTVALID, CS_OBJECT_GUID, STATE, STATEDESCRIPTION;
   }
   public SAMLAuthenticatorState getCurrentState() { return null; }
   public String getStaticMetadata() { return null; }
   public String getCertValid() { return null; }
   public String getCertThumbprintMatched() { return null; }
   public String getCertAboutToExpire() { return null; }
   public Object getCertExpires() { return null; }
   public boolean getCertInvalidReasons() { return false; }
}
