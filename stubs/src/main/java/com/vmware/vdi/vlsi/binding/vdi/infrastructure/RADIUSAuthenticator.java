// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.RADIUSAuthenticatorId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface RADIUSAuthenticator extends ManagedObject {
   public static class GeneralData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String clientIdleSessionTimeoutMinutes;
      public String clientSessionTimeoutMinutes;
      public String description;
      public String disconnectWarningTime;
      public String label;
      public String passcodeLabel;
      public String storeCALOnBroker;
      public String userNameLabel;

      public String getClientIdleSessionTimeoutMinutes() {
         return clientIdleSessionTimeoutMinutes;
      }

      public void setClientIdleSessionTimeoutMinutes(String clientIdleSessionTimeoutMinutes) {
         this.clientIdleSessionTimeoutMinutes = clientIdleSessionTimeoutMinutes;
      }

      public String getClientSessionTimeoutMinutes() {
         return clientSessionTimeoutMinutes;
      }

      public void setClientSessionTimeoutMinutes(String clientSessionTimeoutMinutes) {
         this.clientSessionTimeoutMinutes = clientSessionTimeoutMinutes;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public String getDisconnectWarningTime() {
         return disconnectWarningTime;
      }

      public void setDisconnectWarningTime(String disconnectWarningTime) {
         this.disconnectWarningTime = disconnectWarningTime;
      }

      public String getLabel() {
         return label;
      }

      public void setLabel(String label) {
         this.label = label;
      }

      public String getPasscodeLabel() {
         return passcodeLabel;
      }

      public void setPasscodeLabel(String passcodeLabel) {
         this.passcodeLabel = passcodeLabel;
      }

      public String getStoreCALOnBroker() {
         return storeCALOnBroker;
      }

      public void setStoreCALOnBroker(String storeCALOnBroker) {
         this.storeCALOnBroker = storeCALOnBroker;
      }

      public String getUserNameLabel() {
         return userNameLabel;
      }

      public void setUserNameLabel(String userNameLabel) {
         this.userNameLabel = userNameLabel;
      }
   }

   public static class RADIUSAuthenticatorInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GeneralData general;
      public RADIUSAuthenticatorId id;
      public ServerData primaryServer;
      public String refId;
      public ServerData secondaryServer;

      public GeneralData getGeneral() {
         return general;
      }

      public void setGeneral(GeneralData general) {
         this.general = general;
      }

      public RADIUSAuthenticatorId getId() {
         return id;
      }

      public void setId(RADIUSAuthenticatorId id) {
         this.id = id;
      }

      public ServerData getPrimaryServer() {
         return primaryServer;
      }

      public void setPrimaryServer(ServerData primaryServer) {
         this.primaryServer = primaryServer;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public ServerData getSecondaryServer() {
         return secondaryServer;
      }

      public void setSecondaryServer(ServerData secondaryServer) {
         this.secondaryServer = secondaryServer;
      }
   }

   public static class RADIUSAuthenticatorSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GeneralData general;
      public ServerData primaryServer;
      public ServerData secondaryServer;

      public GeneralData getGeneral() {
         return general;
      }

      public void setGeneral(GeneralData general) {
         this.general = general;
      }

      public ServerData getPrimaryServer() {
         return primaryServer;
      }

      public void setPrimaryServer(ServerData primaryServer) {
         this.primaryServer = primaryServer;
      }

      public ServerData getSecondaryServer() {
         return secondaryServer;
      }

      public void setSecondaryServer(ServerData secondaryServer) {
         this.secondaryServer = secondaryServer;
      }
   }

   public static class ServerData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer accountingPort;
      public Integer authenticationPort;
      public String authenticationType;
      public String authenticatorType;
      public String hostname;
      public Integer maxAttempts;
      public String realmPrefix;
      public String realmSuffix;
      public Integer serverTimeoutSeconds;
      public String sharedSecret;
      public String staticMetadata;

      public Integer getAccountingPort() {
         return accountingPort;
      }

      public void setAccountingPort(Integer accountingPort) {
         this.accountingPort = accountingPort;
      }

      public Integer getAuthenticationPort() {
         return authenticationPort;
      }

      public void setAuthenticationPort(Integer authenticationPort) {
         this.authenticationPort = authenticationPort;
      }

      public String getAuthenticationType() {
         return authenticationType;
      }

      public void setAuthenticationType(String authenticationType) {
         this.authenticationType = authenticationType;
      }

      public String getAuthenticatorType() {
         return authenticatorType;
      }

      public void setAuthenticatorType(String authenticatorType) {
         this.authenticatorType = authenticatorType;
      }

      public String getHostname() {
         return hostname;
      }

      public void setHostname(String hostname) {
         this.hostname = hostname;
      }

      public Integer getMaxAttempts() {
         return maxAttempts;
      }

      public void setMaxAttempts(Integer maxAttempts) {
         this.maxAttempts = maxAttempts;
      }

      public String getRealmPrefix() {
         return realmPrefix;
      }

      public void setRealmPrefix(String realmPrefix) {
         this.realmPrefix = realmPrefix;
      }

      public String getRealmSuffix() {
         return realmSuffix;
      }

      public void setRealmSuffix(String realmSuffix) {
         this.realmSuffix = realmSuffix;
      }

      public Integer getServerTimeoutSeconds() {
         return serverTimeoutSeconds;
      }

      public void setServerTimeoutSeconds(Integer serverTimeoutSeconds) {
         this.serverTimeoutSeconds = serverTimeoutSeconds;
      }

      public String getSharedSecret() {
         return sharedSecret;
      }

      public void setSharedSecret(String sharedSecret) {
         this.sharedSecret = sharedSecret;
      }

      public String getStaticMetadata() {
         return staticMetadata;
      }

      public void setStaticMetadata(String staticMetadata) {
         this.staticMetadata = staticMetadata;
      }
   }
}
