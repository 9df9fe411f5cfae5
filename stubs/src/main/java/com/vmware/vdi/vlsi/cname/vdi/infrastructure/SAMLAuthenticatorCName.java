// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator;
import com.vmware.vdi.vlsi.cname.CName;

public class SAMLAuthenticatorCName {
   public static class CertificateSSODataCName extends CName<SAMLAuthenticator.CertificateSSOData> {
      public final CName<String> passwordMode;
      public final CName<String> triggerMode;

      public CertificateSSODataCName() {
         this("");
      }

      public CertificateSSODataCName(String prefix) {
         super(prefix);
         this.passwordMode = new CName<>(child("passwordMode"));
         this.triggerMode = new CName<>(child("triggerMode"));
      }
   }

   public static class SAMLAuthenticatorGeneralCName extends CName<SAMLAuthenticator.SAMLAuthenticatorGeneral> {
      public final CertificateSSODataCName certificateSSOData;
      public final CName<String> description;
      public final CName<String> label;

      public SAMLAuthenticatorGeneralCName() {
         this("");
      }

      public SAMLAuthenticatorGeneralCName(String prefix) {
         super(prefix);
         this.certificateSSOData = new CertificateSSODataCName(child("certificateSSOData"));
         this.description = new CName<>(child("description"));
         this.label = new CName<>(child("label"));
      }
   }

   public static class SAMLAuthenticatorInfoCName extends CName<SAMLAuthenticator.SAMLAuthenticatorInfo> {
      public final CName<String> certificateOverride;
      public final SAMLAuthenticatorGeneralCName general;
      public final ServerDataCName server;

      public SAMLAuthenticatorInfoCName() {
         this("");
      }

      public SAMLAuthenticatorInfoCName(String prefix) {
         super(prefix);
         this.certificateOverride = new CName<>(child("certificateOverride"));
         this.general = new SAMLAuthenticatorGeneralCName(child("general"));
         this.server = new ServerDataCName(child("server"));
      }
   }

   public static class ServerDataCName extends CName<SAMLAuthenticator.ServerData> {
      public final CName<String> administratorURL;
      public final CName<String> authenticatorType;
      public final CName<String> metadataURL;
      public final CName<String> staticMetadata;

      public ServerDataCName() {
         this("");
      }

      public ServerDataCName(String prefix) {
         super(prefix);
         this.administratorURL = new CName<>(child("administratorURL"));
         this.authenticatorType = new CName<>(child("authenticatorType"));
         this.metadataURL = new CName<>(child("metadataURL"));
         this.staticMetadata = new CName<>(child("staticMetadata"));
      }
   }
}
