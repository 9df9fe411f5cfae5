// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface GlobalSettings extends ManagedObject {
   void addGatewayCertificate(GatewayCertificateSpec spec, Future<Void> f);

   void deleteGatewayCertificate(String certificateName, Future<Void> f);

   void get(Future<GlobalSettingsInfo> f);

   void getEnvironmentSettings(Future<EnvironmentSettings> f);

   void getFeatureSettings(Future<FeatureSettings> f);

   void getPreLogonSettings(Future<PreLogonSettings> f);

   void listGatewayCertificates(Future<GatewayCertificateInfo[]> f);

   void update(MapEntry[] changes, Future<Void> f);

   public static class CertificateAuthenticationData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] certAuthMapping;
      public String[] certAuthMappingControl;
      public String[] certAuthMappingNames;

      public String[] getCertAuthMapping() {
         return certAuthMapping;
      }

      public void setCertAuthMapping(String[] certAuthMapping) {
         this.certAuthMapping = certAuthMapping;
      }

      public String[] getCertAuthMappingControl() {
         return certAuthMappingControl;
      }

      public void setCertAuthMappingControl(String[] certAuthMappingControl) {
         this.certAuthMappingControl = certAuthMappingControl;
      }

      public String[] getCertAuthMappingNames() {
         return certAuthMappingNames;
      }

      public void setCertAuthMappingNames(String[] certAuthMappingNames) {
         this.certAuthMappingNames = certAuthMappingNames;
      }
   }

   public static class ClientData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String blockSpecificVersions;
      public String type;
      public String version;
      public String warnSpecificVersions;

      public String getBlockSpecificVersions() {
         return blockSpecificVersions;
      }

      public void setBlockSpecificVersions(String blockSpecificVersions) {
         this.blockSpecificVersions = blockSpecificVersions;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }

      public String getWarnSpecificVersions() {
         return warnSpecificVersions;
      }

      public void setWarnSpecificVersions(String warnSpecificVersions) {
         this.warnSpecificVersions = warnSpecificVersions;
      }
   }

   public static class ClientRestrictionConfiguration extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean blockAdditionalClients;
      public ClientData[] clientData;
      public String message;
      public String warningMessage;

      public Boolean getBlockAdditionalClients() {
         return blockAdditionalClients;
      }

      public void setBlockAdditionalClients(Boolean blockAdditionalClients) {
         this.blockAdditionalClients = blockAdditionalClients;
      }

      public ClientData[] getClientData() {
         return clientData;
      }

      public void setClientData(ClientData[] clientData) {
         this.clientData = clientData;
      }

      public String getMessage() {
         return message;
      }

      public void setMessage(String message) {
         this.message = message;
      }

      public String getWarningMessage() {
         return warningMessage;
      }

      public void setWarningMessage(String warningMessage) {
         this.warningMessage = warningMessage;
      }
   }

   public static class CrlPrefetchConfiguration extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] distributionPoints;
      public Integer fileMaxSizeKb;
      public Integer refreshPeriodMinutes;

      public String[] getDistributionPoints() {
         return distributionPoints;
      }

      public void setDistributionPoints(String[] distributionPoints) {
         this.distributionPoints = distributionPoints;
      }

      public Integer getFileMaxSizeKb() {
         return fileMaxSizeKb;
      }

      public void setFileMaxSizeKb(Integer fileMaxSizeKb) {
         this.fileMaxSizeKb = fileMaxSizeKb;
      }

      public Integer getRefreshPeriodMinutes() {
         return refreshPeriodMinutes;
      }

      public void setRefreshPeriodMinutes(Integer refreshPeriodMinutes) {
         this.refreshPeriodMinutes = refreshPeriodMinutes;
      }
   }

   public static class DataRecoveryPasswordData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String recoveryPasswordHint;
      public Binary recoveryPasswordSHA256;

      public DataRecoveryPasswordData() {
      }

      public DataRecoveryPasswordData(Binary recoveryPasswordSHA256, String recoveryPasswordHint) {
         this.recoveryPasswordSHA256 = recoveryPasswordSHA256;
         this.recoveryPasswordHint = recoveryPasswordHint;
      }

      public String getRecoveryPasswordHint() {
         return recoveryPasswordHint;
      }

      public void setRecoveryPasswordHint(String recoveryPasswordHint) {
         this.recoveryPasswordHint = recoveryPasswordHint;
      }

      public Binary getRecoveryPasswordSHA256() {
         return recoveryPasswordSHA256;
      }

      public void setRecoveryPasswordSHA256(Binary recoveryPasswordSHA256) {
         this.recoveryPasswordSHA256 = recoveryPasswordSHA256;
      }
   }

   public static class EnvironmentSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String clusterGuid;
      public String clusterName;
      public String deploymentType;
      public Boolean fipsModeEnabled;
      public String ipMode;
      public String localPodName;
      public Integer timezoneOffset;

      public String getClusterGuid() {
         return clusterGuid;
      }

      public void setClusterGuid(String clusterGuid) {
         this.clusterGuid = clusterGuid;
      }

      public String getClusterName() {
         return clusterName;
      }

      public void setClusterName(String clusterName) {
         this.clusterName = clusterName;
      }

      public String getDeploymentType() {
         return deploymentType;
      }

      public void setDeploymentType(String deploymentType) {
         this.deploymentType = deploymentType;
      }

      public Boolean getFipsModeEnabled() {
         return fipsModeEnabled;
      }

      public void setFipsModeEnabled(Boolean fipsModeEnabled) {
         this.fipsModeEnabled = fipsModeEnabled;
      }

      public String getIpMode() {
         return ipMode;
      }

      public void setIpMode(String ipMode) {
         this.ipMode = ipMode;
      }

      public String getLocalPodName() {
         return localPodName;
      }

      public void setLocalPodName(String localPodName) {
         this.localPodName = localPodName;
      }

      public Integer getTimezoneOffset() {
         return timezoneOffset;
      }

      public void setTimezoneOffset(Integer timezoneOffset) {
         this.timezoneOffset = timezoneOffset;
      }
   }

   public static class FeatureSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean SAMLKeySharingEnabled;
      public Boolean agentLogCollectionAllowed;
      public Boolean cloudManaged;
      public Boolean enableHelpdesk;
      public Boolean enableImageManagement;
      public Boolean enableSysprepDomainJoin;

      public Boolean getSAMLKeySharingEnabled() {
         return SAMLKeySharingEnabled;
      }

      public void setSAMLKeySharingEnabled(Boolean SAMLKeySharingEnabled) {
         this.SAMLKeySharingEnabled = SAMLKeySharingEnabled;
      }

      public Boolean getAgentLogCollectionAllowed() {
         return agentLogCollectionAllowed;
      }

      public void setAgentLogCollectionAllowed(Boolean agentLogCollectionAllowed) {
         this.agentLogCollectionAllowed = agentLogCollectionAllowed;
      }

      public Boolean getCloudManaged() {
         return cloudManaged;
      }

      public void setCloudManaged(Boolean cloudManaged) {
         this.cloudManaged = cloudManaged;
      }

      public Boolean getEnableHelpdesk() {
         return enableHelpdesk;
      }

      public void setEnableHelpdesk(Boolean enableHelpdesk) {
         this.enableHelpdesk = enableHelpdesk;
      }

      public Boolean getEnableImageManagement() {
         return enableImageManagement;
      }

      public void setEnableImageManagement(Boolean enableImageManagement) {
         this.enableImageManagement = enableImageManagement;
      }

      public Boolean getEnableSysprepDomainJoin() {
         return enableSysprepDomainJoin;
      }

      public void setEnableSysprepDomainJoin(Boolean enableSysprepDomainJoin) {
         this.enableSysprepDomainJoin = enableSysprepDomainJoin;
      }
   }

   public static class GatewayCertificateInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String certificateName;
      public String commonName;
      public Calendar expiryDate;
      public String issuer;
      public String serialNum;

      public String getCertificateName() {
         return certificateName;
      }

      public void setCertificateName(String certificateName) {
         this.certificateName = certificateName;
      }

      public String getCommonName() {
         return commonName;
      }

      public void setCommonName(String commonName) {
         this.commonName = commonName;
      }

      public Calendar getExpiryDate() {
         return expiryDate;
      }

      public void setExpiryDate(Calendar expiryDate) {
         this.expiryDate = expiryDate;
      }

      public String getIssuer() {
         return issuer;
      }

      public void setIssuer(String issuer) {
         this.issuer = issuer;
      }

      public String getSerialNum() {
         return serialNum;
      }

      public void setSerialNum(String serialNum) {
         this.serialNum = serialNum;
      }
   }

   public static class GatewayCertificateSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String certificate;
      public String certificateName;

      public String getCertificate() {
         return certificate;
      }

      public void setCertificate(String certificate) {
         this.certificate = certificate;
      }

      public String getCertificateName() {
         return certificateName;
      }

      public void setCertificateName(String certificateName) {
         this.certificateName = certificateName;
      }
   }

   public static class GeneralData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer applicationSSOTimeoutMinutes;
      public String applicationSSOTimeoutPolicy;
      public Boolean clientFoldersEnabled;
      public Integer clientIdleSessionTimeoutMinutes;
      public String clientIdleSessionTimeoutPolicy;
      public Integer clientMaxSessionTimeMinutes;
      public String clientMaxSessionTimePolicy;
      public Integer clientSessionTimeoutMinutes;
      public Integer consoleSessionTimeoutMinutes;
      public Integer desktopSSOTimeoutMinutes;
      public String desktopSSOTimeoutPolicy;
      public String disconnectMessage;
      public String disconnectWarningMessage;
      public Integer disconnectWarningTime;
      public Boolean displayPreLoginAdminBanner;
      public Boolean displayPreLoginMessage;
      public Boolean displayWarningBeforeForcedLogoff;
      public Boolean enableAutomaticStatusUpdates;
      public Boolean enableCredentialCleanupForHTMLAccess;
      public Boolean enableMultiFactorReAuth;
      public Boolean enableServerInSingleUserMode;
      public Integer enableUIUsernameCaching;
      public Boolean enforceCsrfProtection;
      public Boolean enforceE2EEncryption;
      public String forcedLogoffMessage;
      public Integer forcedLogoffTimeoutMinutes;
      public Boolean hideDomainListInClient;
      public Boolean hideServerInformationInClient;
      public String preLoginAdminBannerHeader;
      public String preLoginAdminBannerMessage;
      public String preLoginMessage;
      public Boolean sendDomainList;
      public String ssoDiscardConnectionType;
      public Boolean storeCALOnBroker;
      public Boolean storeCALOnClient;
      public Integer viewAPISessionTimeoutMinutes;

      public Integer getApplicationSSOTimeoutMinutes() {
         return applicationSSOTimeoutMinutes;
      }

      public void setApplicationSSOTimeoutMinutes(Integer applicationSSOTimeoutMinutes) {
         this.applicationSSOTimeoutMinutes = applicationSSOTimeoutMinutes;
      }

      public String getApplicationSSOTimeoutPolicy() {
         return applicationSSOTimeoutPolicy;
      }

      public void setApplicationSSOTimeoutPolicy(String applicationSSOTimeoutPolicy) {
         this.applicationSSOTimeoutPolicy = applicationSSOTimeoutPolicy;
      }

      public Boolean getClientFoldersEnabled() {
         return clientFoldersEnabled;
      }

      public void setClientFoldersEnabled(Boolean clientFoldersEnabled) {
         this.clientFoldersEnabled = clientFoldersEnabled;
      }

      public Integer getClientIdleSessionTimeoutMinutes() {
         return clientIdleSessionTimeoutMinutes;
      }

      public void setClientIdleSessionTimeoutMinutes(Integer clientIdleSessionTimeoutMinutes) {
         this.clientIdleSessionTimeoutMinutes = clientIdleSessionTimeoutMinutes;
      }

      public String getClientIdleSessionTimeoutPolicy() {
         return clientIdleSessionTimeoutPolicy;
      }

      public void setClientIdleSessionTimeoutPolicy(String clientIdleSessionTimeoutPolicy) {
         this.clientIdleSessionTimeoutPolicy = clientIdleSessionTimeoutPolicy;
      }

      public Integer getClientMaxSessionTimeMinutes() {
         return clientMaxSessionTimeMinutes;
      }

      public void setClientMaxSessionTimeMinutes(Integer clientMaxSessionTimeMinutes) {
         this.clientMaxSessionTimeMinutes = clientMaxSessionTimeMinutes;
      }

      public String getClientMaxSessionTimePolicy() {
         return clientMaxSessionTimePolicy;
      }

      public void setClientMaxSessionTimePolicy(String clientMaxSessionTimePolicy) {
         this.clientMaxSessionTimePolicy = clientMaxSessionTimePolicy;
      }

      public Integer getClientSessionTimeoutMinutes() {
         return clientSessionTimeoutMinutes;
      }

      public void setClientSessionTimeoutMinutes(Integer clientSessionTimeoutMinutes) {
         this.clientSessionTimeoutMinutes = clientSessionTimeoutMinutes;
      }

      public Integer getConsoleSessionTimeoutMinutes() {
         return consoleSessionTimeoutMinutes;
      }

      public void setConsoleSessionTimeoutMinutes(Integer consoleSessionTimeoutMinutes) {
         this.consoleSessionTimeoutMinutes = consoleSessionTimeoutMinutes;
      }

      public Integer getDesktopSSOTimeoutMinutes() {
         return desktopSSOTimeoutMinutes;
      }

      public void setDesktopSSOTimeoutMinutes(Integer desktopSSOTimeoutMinutes) {
         this.desktopSSOTimeoutMinutes = desktopSSOTimeoutMinutes;
      }

      public String getDesktopSSOTimeoutPolicy() {
         return desktopSSOTimeoutPolicy;
      }

      public void setDesktopSSOTimeoutPolicy(String desktopSSOTimeoutPolicy) {
         this.desktopSSOTimeoutPolicy = desktopSSOTimeoutPolicy;
      }

      public String getDisconnectMessage() {
         return disconnectMessage;
      }

      public void setDisconnectMessage(String disconnectMessage) {
         this.disconnectMessage = disconnectMessage;
      }

      public String getDisconnectWarningMessage() {
         return disconnectWarningMessage;
      }

      public void setDisconnectWarningMessage(String disconnectWarningMessage) {
         this.disconnectWarningMessage = disconnectWarningMessage;
      }

      public Integer getDisconnectWarningTime() {
         return disconnectWarningTime;
      }

      public void setDisconnectWarningTime(Integer disconnectWarningTime) {
         this.disconnectWarningTime = disconnectWarningTime;
      }

      public Boolean getDisplayPreLoginAdminBanner() {
         return displayPreLoginAdminBanner;
      }

      public void setDisplayPreLoginAdminBanner(Boolean displayPreLoginAdminBanner) {
         this.displayPreLoginAdminBanner = displayPreLoginAdminBanner;
      }

      public Boolean getDisplayPreLoginMessage() {
         return displayPreLoginMessage;
      }

      public void setDisplayPreLoginMessage(Boolean displayPreLoginMessage) {
         this.displayPreLoginMessage = displayPreLoginMessage;
      }

      public Boolean getDisplayWarningBeforeForcedLogoff() {
         return displayWarningBeforeForcedLogoff;
      }

      public void setDisplayWarningBeforeForcedLogoff(Boolean displayWarningBeforeForcedLogoff) {
         this.displayWarningBeforeForcedLogoff = displayWarningBeforeForcedLogoff;
      }

      public Boolean getEnableAutomaticStatusUpdates() {
         return enableAutomaticStatusUpdates;
      }

      public void setEnableAutomaticStatusUpdates(Boolean enableAutomaticStatusUpdates) {
         this.enableAutomaticStatusUpdates = enableAutomaticStatusUpdates;
      }

      public Boolean getEnableCredentialCleanupForHTMLAccess() {
         return enableCredentialCleanupForHTMLAccess;
      }

      public void setEnableCredentialCleanupForHTMLAccess(Boolean enableCredentialCleanupForHTMLAccess) {
         this.enableCredentialCleanupForHTMLAccess = enableCredentialCleanupForHTMLAccess;
      }

      public Boolean getEnableMultiFactorReAuth() {
         return enableMultiFactorReAuth;
      }

      public void setEnableMultiFactorReAuth(Boolean enableMultiFactorReAuth) {
         this.enableMultiFactorReAuth = enableMultiFactorReAuth;
      }

      public Boolean getEnableServerInSingleUserMode() {
         return enableServerInSingleUserMode;
      }

      public void setEnableServerInSingleUserMode(Boolean enableServerInSingleUserMode) {
         this.enableServerInSingleUserMode = enableServerInSingleUserMode;
      }

      public Integer getEnableUIUsernameCaching() {
         return enableUIUsernameCaching;
      }

      public void setEnableUIUsernameCaching(Integer enableUIUsernameCaching) {
         this.enableUIUsernameCaching = enableUIUsernameCaching;
      }

      public Boolean getEnforceCsrfProtection() {
         return enforceCsrfProtection;
      }

      public void setEnforceCsrfProtection(Boolean enforceCsrfProtection) {
         this.enforceCsrfProtection = enforceCsrfProtection;
      }

      public Boolean getEnforceE2EEncryption() {
         return enforceE2EEncryption;
      }

      public void setEnforceE2EEncryption(Boolean enforceE2EEncryption) {
         this.enforceE2EEncryption = enforceE2EEncryption;
      }

      public String getForcedLogoffMessage() {
         return forcedLogoffMessage;
      }

      public void setForcedLogoffMessage(String forcedLogoffMessage) {
         this.forcedLogoffMessage = forcedLogoffMessage;
      }

      public Integer getForcedLogoffTimeoutMinutes() {
         return forcedLogoffTimeoutMinutes;
      }

      public void setForcedLogoffTimeoutMinutes(Integer forcedLogoffTimeoutMinutes) {
         this.forcedLogoffTimeoutMinutes = forcedLogoffTimeoutMinutes;
      }

      public Boolean getHideDomainListInClient() {
         return hideDomainListInClient;
      }

      public void setHideDomainListInClient(Boolean hideDomainListInClient) {
         this.hideDomainListInClient = hideDomainListInClient;
      }

      public Boolean getHideServerInformationInClient() {
         return hideServerInformationInClient;
      }

      public void setHideServerInformationInClient(Boolean hideServerInformationInClient) {
         this.hideServerInformationInClient = hideServerInformationInClient;
      }

      public String getPreLoginAdminBannerHeader() {
         return preLoginAdminBannerHeader;
      }

      public void setPreLoginAdminBannerHeader(String preLoginAdminBannerHeader) {
         this.preLoginAdminBannerHeader = preLoginAdminBannerHeader;
      }

      public String getPreLoginAdminBannerMessage() {
         return preLoginAdminBannerMessage;
      }

      public void setPreLoginAdminBannerMessage(String preLoginAdminBannerMessage) {
         this.preLoginAdminBannerMessage = preLoginAdminBannerMessage;
      }

      public String getPreLoginMessage() {
         return preLoginMessage;
      }

      public void setPreLoginMessage(String preLoginMessage) {
         this.preLoginMessage = preLoginMessage;
      }

      public Boolean getSendDomainList() {
         return sendDomainList;
      }

      public void setSendDomainList(Boolean sendDomainList) {
         this.sendDomainList = sendDomainList;
      }

      public String getSsoDiscardConnectionType() {
         return ssoDiscardConnectionType;
      }

      public void setSsoDiscardConnectionType(String ssoDiscardConnectionType) {
         this.ssoDiscardConnectionType = ssoDiscardConnectionType;
      }

      public Boolean getStoreCALOnBroker() {
         return storeCALOnBroker;
      }

      public void setStoreCALOnBroker(Boolean storeCALOnBroker) {
         this.storeCALOnBroker = storeCALOnBroker;
      }

      public Boolean getStoreCALOnClient() {
         return storeCALOnClient;
      }

      public void setStoreCALOnClient(Boolean storeCALOnClient) {
         this.storeCALOnClient = storeCALOnClient;
      }

      public Integer getViewAPISessionTimeoutMinutes() {
         return viewAPISessionTimeoutMinutes;
      }

      public void setViewAPISessionTimeoutMinutes(Integer viewAPISessionTimeoutMinutes) {
         this.viewAPISessionTimeoutMinutes = viewAPISessionTimeoutMinutes;
      }
   }

   public static class GlobalSettingsInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ClientRestrictionConfiguration clientRestrictionConfiguration;
      public String dataRecoveryPasswordData;
      public FeatureSettings featureSettings;
      public GeneralData generalData;
      public String jmpConfiguration;
      public MirageConfiguration mirageConfiguration;
      public SecurityData securityData;

      public ClientRestrictionConfiguration getClientRestrictionConfiguration() {
         return clientRestrictionConfiguration;
      }

      public void setClientRestrictionConfiguration(ClientRestrictionConfiguration clientRestrictionConfiguration) {
         this.clientRestrictionConfiguration = clientRestrictionConfiguration;
      }

      public String getDataRecoveryPasswordData() {
         return dataRecoveryPasswordData;
      }

      public void setDataRecoveryPasswordData(String dataRecoveryPasswordData) {
         this.dataRecoveryPasswordData = dataRecoveryPasswordData;
      }

      public FeatureSettings getFeatureSettings() {
         return featureSettings;
      }

      public void setFeatureSettings(FeatureSettings featureSettings) {
         this.featureSettings = featureSettings;
      }

      public GeneralData getGeneralData() {
         return generalData;
      }

      public void setGeneralData(GeneralData generalData) {
         this.generalData = generalData;
      }

      public String getJmpConfiguration() {
         return jmpConfiguration;
      }

      public void setJmpConfiguration(String jmpConfiguration) {
         this.jmpConfiguration = jmpConfiguration;
      }

      public MirageConfiguration getMirageConfiguration() {
         return mirageConfiguration;
      }

      public void setMirageConfiguration(MirageConfiguration mirageConfiguration) {
         this.mirageConfiguration = mirageConfiguration;
      }

      public SecurityData getSecurityData() {
         return securityData;
      }

      public void setSecurityData(SecurityData securityData) {
         this.securityData = securityData;
      }
   }

   public static class MirageConfiguration extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean enabled;
      public String url;

      public Boolean getEnabled() {
         return enabled;
      }

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
      }

      public String getUrl() {
         return url;
      }

      public void setUrl(String url) {
         this.url = url;
      }
   }

   public static class PreLogonSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean enableUIUsernameCaching;

      public Boolean getEnableUIUsernameCaching() {
         return enableUIUsernameCaching;
      }

      public void setEnableUIUsernameCaching(Boolean enableUIUsernameCaching) {
         this.enableUIUsernameCaching = enableUIUsernameCaching;
      }
   }

   public static class SecurityData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CertificateAuthenticationData certAuthData;
      public CrlPrefetchConfiguration crlPrefetchConfiguration;
      public Boolean disallowEnhancedSecurityMode;
      public Boolean enableIPSecForSecurityServerPairing;
      public String messageSecurityMode;
      public String messageSecurityStatus;
      public Boolean noManagedCerts;
      public Boolean reauthSecureTunnelAfterInterruption;

      public CertificateAuthenticationData getCertAuthData() {
         return certAuthData;
      }

      public void setCertAuthData(CertificateAuthenticationData certAuthData) {
         this.certAuthData = certAuthData;
      }

      public CrlPrefetchConfiguration getCrlPrefetchConfiguration() {
         return crlPrefetchConfiguration;
      }

      public void setCrlPrefetchConfiguration(CrlPrefetchConfiguration crlPrefetchConfiguration) {
         this.crlPrefetchConfiguration = crlPrefetchConfiguration;
      }

      public Boolean getDisallowEnhancedSecurityMode() {
         return disallowEnhancedSecurityMode;
      }

      public void setDisallowEnhancedSecurityMode(Boolean disallowEnhancedSecurityMode) {
         this.disallowEnhancedSecurityMode = disallowEnhancedSecurityMode;
      }

      public Boolean getEnableIPSecForSecurityServerPairing() {
         return enableIPSecForSecurityServerPairing;
      }

      public void setEnableIPSecForSecurityServerPairing(Boolean enableIPSecForSecurityServerPairing) {
         this.enableIPSecForSecurityServerPairing = enableIPSecForSecurityServerPairing;
      }

      public String getMessageSecurityMode() {
         return messageSecurityMode;
      }

      public void setMessageSecurityMode(String messageSecurityMode) {
         this.messageSecurityMode = messageSecurityMode;
      }

      public String getMessageSecurityStatus() {
         return messageSecurityStatus;
      }

      public void setMessageSecurityStatus(String messageSecurityStatus) {
         this.messageSecurityStatus = messageSecurityStatus;
      }

      public Boolean getNoManagedCerts() {
         return noManagedCerts;
      }

      public void setNoManagedCerts(Boolean noManagedCerts) {
         this.noManagedCerts = noManagedCerts;
      }

      public Boolean getReauthSecureTunnelAfterInterruption() {
         return reauthSecureTunnelAfterInterruption;
      }

      public void setReauthSecureTunnelAfterInterruption(Boolean reauthSecureTunnelAfterInterruption) {
         this.reauthSecureTunnelAfterInterruption = reauthSecureTunnelAfterInterruption;
      }
   }
}
