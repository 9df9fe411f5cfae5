// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.RADIUSAuthenticator;
import com.vmware.vdi.vlsi.cname.CName;

public class RADIUSAuthenticatorCName {
   public static class GeneralDataCName extends CName<RADIUSAuthenticator.GeneralData> {
      public final CName<String> clientIdleSessionTimeoutMinutes;
      public final CName<String> clientSessionTimeoutMinutes;
      public final CName<String> description;
      public final CName<String> disconnectWarningTime;
      public final CName<String> label;
      public final CName<String> passcodeLabel;
      public final CName<String> storeCALOnBroker;
      public final CName<String> userNameLabel;

      public GeneralDataCName() {
         this("");
      }

      public GeneralDataCName(String prefix) {
         super(prefix);
         this.clientIdleSessionTimeoutMinutes = new CName<>(child("clientIdleSessionTimeoutMinutes"));
         this.clientSessionTimeoutMinutes = new CName<>(child("clientSessionTimeoutMinutes"));
         this.description = new CName<>(child("description"));
         this.disconnectWarningTime = new CName<>(child("disconnectWarningTime"));
         this.label = new CName<>(child("label"));
         this.passcodeLabel = new CName<>(child("passcodeLabel"));
         this.storeCALOnBroker = new CName<>(child("storeCALOnBroker"));
         this.userNameLabel = new CName<>(child("userNameLabel"));
      }
   }

   public static class RADIUSAuthenticatorInfoCName extends CName<RADIUSAuthenticator.RADIUSAuthenticatorInfo> {
      public final GeneralDataCName general;
      public final ServerDataCName primaryServer;
      public final ServerDataCName secondaryServer;

      public RADIUSAuthenticatorInfoCName() {
         this("");
      }

      public RADIUSAuthenticatorInfoCName(String prefix) {
         super(prefix);
         this.general = new GeneralDataCName(child("general"));
         this.primaryServer = new ServerDataCName(child("primaryServer"));
         this.secondaryServer = new ServerDataCName(child("secondaryServer"));
      }
   }

   public static class ServerDataCName extends CName<RADIUSAuthenticator.ServerData> {
      public final CName<Integer> accountingPort;
      public final CName<Integer> authenticationPort;
      public final CName<String> authenticationType;
      public final CName<String> hostname;
      public final CName<Integer> maxAttempts;
      public final CName<String> realmPrefix;
      public final CName<String> realmSuffix;
      public final CName<Integer> serverTimeoutSeconds;
      public final CName<String> sharedSecret;

      public ServerDataCName() {
         this("");
      }

      public ServerDataCName(String prefix) {
         super(prefix);
         this.accountingPort = new CName<>(child("accountingPort"));
         this.authenticationPort = new CName<>(child("authenticationPort"));
         this.authenticationType = new CName<>(child("authenticationType"));
         this.hostname = new CName<>(child("hostname"));
         this.maxAttempts = new CName<>(child("maxAttempts"));
         this.realmPrefix = new CName<>(child("realmPrefix"));
         this.realmSuffix = new CName<>(child("realmSuffix"));
         this.serverTimeoutSeconds = new CName<>(child("serverTimeoutSeconds"));
         this.sharedSecret = new CName<>(child("sharedSecret"));
      }
   }
}
