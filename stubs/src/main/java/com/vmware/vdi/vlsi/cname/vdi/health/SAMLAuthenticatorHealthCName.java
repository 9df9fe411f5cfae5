// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.health;

import com.vmware.vdi.vlsi.binding.vdi.health.SAMLAuthenticatorHealth;
import com.vmware.vdi.vlsi.cname.CName;

public class SAMLAuthenticatorHealthCName {
   public static class ConnectionServerConnectionDataCName extends CName<SAMLAuthenticatorHealth.ConnectionServerConnectionData> {
      public final CName<String> administratorURL;
      public final CertificateHealthDataCName certificateHealth;
      public final CName<String> certificateSsoTriggerMode;
      public final CName<String> description;
      public final CName<String> errorMessage;
      public final CName<String> label;
      public final CName<String> lastUpdatedTimestamp;
      public final CName<String> metadataURL;
      public final CName<String> refId;
      public final CName<String> status;
      public final CName<Boolean> thumbprintAccepted;

      public ConnectionServerConnectionDataCName() {
         this("");
      }

      public ConnectionServerConnectionDataCName(String prefix) {
         super(prefix);
         this.administratorURL = new CName<>(child("administratorURL"));
         this.certificateHealth = new CertificateHealthDataCName(child("certificateHealth"));
         this.certificateSsoTriggerMode = new CName<>(child("certificateSsoTriggerMode"));
         this.description = new CName<>(child("description"));
         this.errorMessage = new CName<>(child("errorMessage"));
         this.label = new CName<>(child("label"));
         this.lastUpdatedTimestamp = new CName<>(child("lastUpdatedTimestamp"));
         this.metadataURL = new CName<>(child("metadataURL"));
         this.refId = new CName<>(child("refId"));
         this.status = new CName<>(child("status"));
         this.thumbprintAccepted = new CName<>(child("thumbprintAccepted"));
      }
   }

   public static class SAMLAuthenticatorHealthInfoCName extends CName<SAMLAuthenticatorHealth.SAMLAuthenticatorHealthInfo> {
      public final ConnectionServerConnectionDataCName data;
      public final CName<String> refId;

      public SAMLAuthenticatorHealthInfoCName() {
         this("");
      }

      public SAMLAuthenticatorHealthInfoCName(String prefix) {
         super(prefix);
         this.data = new ConnectionServerConnectionDataCName(child("data"));
         this.refId = new CName<>(child("refId"));
      }
   }
}
