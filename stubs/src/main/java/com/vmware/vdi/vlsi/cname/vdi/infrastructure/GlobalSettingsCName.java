// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.GlobalSettings;
import com.vmware.vdi.vlsi.cname.CName;

public class GlobalSettingsCName {
   public static class CertificateAuthenticationDataCName extends CName<GlobalSettings.CertificateAuthenticationData> {
      public final CName<String[]> certAuthMapping;

      public CertificateAuthenticationDataCName() {
         this("");
      }

      public CertificateAuthenticationDataCName(String prefix) {
         super(prefix);
         this.certAuthMapping = new CName<>(child("certAuthMapping"));
      }
   }

   public static class ClientDataCName extends CName<GlobalSettings.ClientData> {
      public ClientDataCName() {
         this("");
      }

      public ClientDataCName(String prefix) {
         super(prefix);
      }
   }

   public static class ClientRestrictionConfigurationCName extends CName<GlobalSettings.ClientRestrictionConfiguration> {
      public final ClientDataCName clientData;
      public final CName<String> message;
      public final CName<String> warningMessage;

      public ClientRestrictionConfigurationCName() {
         this("");
      }

      public ClientRestrictionConfigurationCName(String prefix) {
         super(prefix);
         this.clientData = new ClientDataCName(child("clientData"));
         this.message = new CName<>(child("message"));
         this.warningMessage = new CName<>(child("warningMessage"));
      }
   }

   public static class CrlPrefetchConfigurationCName extends CName<GlobalSettings.CrlPrefetchConfiguration> {
      public final CName<String[]> distributionPoints;

      public CrlPrefetchConfigurationCName() {
         this("");
      }

      public CrlPrefetchConfigurationCName(String prefix) {
         super(prefix);
         this.distributionPoints = new CName<>(child("distributionPoints"));
      }
   }

   public static class EnvironmentSettingsCName extends CName<GlobalSettings.EnvironmentSettings> {
      public final CName<String> clusterGuid;
      public final CName<String> clusterName;
      public final CName<String> deploymentType;

      public EnvironmentSettingsCName() {
         this("");
      }

      public EnvironmentSettingsCName(String prefix) {
         super(prefix);
         this.clusterGuid = new CName<>(child("clusterGuid"));
         this.clusterName = new CName<>(child("clusterName"));
         this.deploymentType = new CName<>(child("deploymentType"));
      }
   }

   public static class FeatureSettingsCName extends CName<GlobalSettings.FeatureSettings> {
      public final CName<Boolean> SAMLKeySharingEnabled;
      public final CName<Boolean> cloudManaged;
      public final CName<Boolean> enableHelpdesk;
      public final CName<Boolean> enableSysprepDomainJoin;

      public FeatureSettingsCName() {
         this("");
      }

      public FeatureSettingsCName(String prefix) {
         super(prefix);
         this.SAMLKeySharingEnabled = new CName<>(child("SAMLKeySharingEnabled"));
         this.cloudManaged = new CName<>(child("cloudManaged"));
         this.enableHelpdesk = new CName<>(child("enableHelpdesk"));
         this.enableSysprepDomainJoin = new CName<>(child("enableSysprepDomainJoin"));
      }
   }

   public static class GatewayCertificateSpecCName extends CName<GlobalSettings.GatewayCertificateSpec> {
      public final CName<String> certificate;
      public final CName<String> certificateName;

      public GatewayCertificateSpecCName() {
         this("");
      }

      public GatewayCertificateSpecCName(String prefix) {
         super(prefix);
         this.certificate = new CName<>(child("certificate"));
         this.certificateName = new CName<>(child("certificateName"));
      }
   }

   public static class GeneralDataCName extends CName<GlobalSettings.GeneralData> {
      public final CName<Boolean> clientFoldersEnabled;
      public final CName<Integer> clientIdleSessionTimeoutMinutes;
      public final CName<Integer> clientSessionTimeoutMinutes;
      public final CName<Integer> consoleSessionTimeoutMinutes;
      public final CName<String> disconnectMessage;
      public final CName<String> disconnectWarningMessage;
      public final CName<Integer> disconnectWarningTime;
      public final CName<Boolean> displayPreLoginAdminBanner;
      public final CName<Boolean> displayPreLoginMessage;
      public final CName<Boolean> displayWarningBeforeForcedLogoff;
      public final CName<Boolean> enableAutomaticStatusUpdates;
      public final CName<Boolean> enableCredentialCleanupForHTMLAccess;
      public final CName<Boolean> enableMultiFactorReAuth;
      public final CName<Boolean> enableServerInSingleUserMode;
      public final CName<Integer> enableUIUsernameCaching;
      public final CName<Boolean> enforceCsrfProtection;
      public final CName<Boolean> enforceE2EEncryption;
      public final CName<String> forcedLogoffMessage;
      public final CName<Integer> forcedLogoffTimeoutMinutes;
      public final CName<Boolean> hideDomainListInClient;
      public final CName<Boolean> hideServerInformationInClient;
      public final CName<String> preLoginAdminBannerHeader;
      public final CName<String> preLoginAdminBannerMessage;
      public final CName<String> preLoginMessage;
      public final CName<Boolean> sendDomainList;
      public final CName<Boolean> storeCALOnBroker;
      public final CName<Boolean> storeCALOnClient;
      public final CName<Integer> viewAPISessionTimeoutMinutes;

      public GeneralDataCName() {
         this("");
      }

      public GeneralDataCName(String prefix) {
         super(prefix);
         this.clientFoldersEnabled = new CName<>(child("clientFoldersEnabled"));
         this.clientIdleSessionTimeoutMinutes = new CName<>(child("clientIdleSessionTimeoutMinutes"));
         this.clientSessionTimeoutMinutes = new CName<>(child("clientSessionTimeoutMinutes"));
         this.consoleSessionTimeoutMinutes = new CName<>(child("consoleSessionTimeoutMinutes"));
         this.disconnectMessage = new CName<>(child("disconnectMessage"));
         this.disconnectWarningMessage = new CName<>(child("disconnectWarningMessage"));
         this.disconnectWarningTime = new CName<>(child("disconnectWarningTime"));
         this.displayPreLoginAdminBanner = new CName<>(child("displayPreLoginAdminBanner"));
         this.displayPreLoginMessage = new CName<>(child("displayPreLoginMessage"));
         this.displayWarningBeforeForcedLogoff = new CName<>(child("displayWarningBeforeForcedLogoff"));
         this.enableAutomaticStatusUpdates = new CName<>(child("enableAutomaticStatusUpdates"));
         this.enableCredentialCleanupForHTMLAccess = new CName<>(child("enableCredentialCleanupForHTMLAccess"));
         this.enableMultiFactorReAuth = new CName<>(child("enableMultiFactorReAuth"));
         this.enableServerInSingleUserMode = new CName<>(child("enableServerInSingleUserMode"));
         this.enableUIUsernameCaching = new CName<>(child("enableUIUsernameCaching"));
         this.enforceCsrfProtection = new CName<>(child("enforceCsrfProtection"));
         this.enforceE2EEncryption = new CName<>(child("enforceE2EEncryption"));
         this.forcedLogoffMessage = new CName<>(child("forcedLogoffMessage"));
         this.forcedLogoffTimeoutMinutes = new CName<>(child("forcedLogoffTimeoutMinutes"));
         this.hideDomainListInClient = new CName<>(child("hideDomainListInClient"));
         this.hideServerInformationInClient = new CName<>(child("hideServerInformationInClient"));
         this.preLoginAdminBannerHeader = new CName<>(child("preLoginAdminBannerHeader"));
         this.preLoginAdminBannerMessage = new CName<>(child("preLoginAdminBannerMessage"));
         this.preLoginMessage = new CName<>(child("preLoginMessage"));
         this.sendDomainList = new CName<>(child("sendDomainList"));
         this.storeCALOnBroker = new CName<>(child("storeCALOnBroker"));
         this.storeCALOnClient = new CName<>(child("storeCALOnClient"));
         this.viewAPISessionTimeoutMinutes = new CName<>(child("viewAPISessionTimeoutMinutes"));
      }
   }

   public static class GlobalSettingsInfoCName extends CName<GlobalSettings.GlobalSettingsInfo> {
      public final ClientRestrictionConfigurationCName clientRestrictionConfiguration;
      public final CName<String> dataRecoveryPasswordData;
      public final FeatureSettingsCName featureSettings;
      public final GeneralDataCName generalData;
      public final MirageConfigurationCName mirageConfiguration;
      public final SecurityDataCName securityData;

      public GlobalSettingsInfoCName() {
         this("");
      }

      public GlobalSettingsInfoCName(String prefix) {
         super(prefix);
         this.clientRestrictionConfiguration = new ClientRestrictionConfigurationCName(child("clientRestrictionConfiguration"));
         this.dataRecoveryPasswordData = new CName<>(child("dataRecoveryPasswordData"));
         this.featureSettings = new FeatureSettingsCName(child("featureSettings"));
         this.generalData = new GeneralDataCName(child("generalData"));
         this.mirageConfiguration = new MirageConfigurationCName(child("mirageConfiguration"));
         this.securityData = new SecurityDataCName(child("securityData"));
      }
   }

   public static class MirageConfigurationCName extends CName<GlobalSettings.MirageConfiguration> {
      public final CName<String> url;

      public MirageConfigurationCName() {
         this("");
      }

      public MirageConfigurationCName(String prefix) {
         super(prefix);
         this.url = new CName<>(child("url"));
      }
   }

   public static class SecurityDataCName extends CName<GlobalSettings.SecurityData> {
      public final CertificateAuthenticationDataCName certAuthData;
      public final CrlPrefetchConfigurationCName crlPrefetchConfiguration;
      public final CName<Boolean> disallowEnhancedSecurityMode;
      public final CName<String> messageSecurityMode;
      public final CName<String> messageSecurityStatus;
      public final CName<Boolean> reauthSecureTunnelAfterInterruption;

      public SecurityDataCName() {
         this("");
      }

      public SecurityDataCName(String prefix) {
         super(prefix);
         this.certAuthData = new CertificateAuthenticationDataCName(child("certAuthData"));
         this.crlPrefetchConfiguration = new CrlPrefetchConfigurationCName(child("crlPrefetchConfiguration"));
         this.disallowEnhancedSecurityMode = new CName<>(child("disallowEnhancedSecurityMode"));
         this.messageSecurityMode = new CName<>(child("messageSecurityMode"));
         this.messageSecurityStatus = new CName<>(child("messageSecurityStatus"));
         this.reauthSecureTunnelAfterInterruption = new CName<>(child("reauthSecureTunnelAfterInterruption"));
      }
   }
}
