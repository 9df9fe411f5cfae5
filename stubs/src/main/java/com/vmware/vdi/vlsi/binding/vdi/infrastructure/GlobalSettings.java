// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface GlobalSettings extends ManagedObject {
   void addGatewayCertificate(@name("spec") GatewayCertificateSpec spec, Future<Void> f);

   void deleteGatewayCertificate(@name("certificateName") String certificateName, Future<Void> f);

   void get(Future<GlobalSettingsInfo> f);

   void getEnvironmentSettings(Future<EnvironmentSettings> f);

   void getFeatureSettings(Future<FeatureSettings> f);

   void getPreLogonSettings(Future<PreLogonSettings> f);

   void listGatewayCertificates(Future<GatewayCertificateInfo[]> f);

   void update(@name("changes") MapEntry[] changes, Future<Void> f);

   public static class CertificateAuthenticationData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] certAuthMapping;
      public String[] certAuthMappingControl;
      public String[] certAuthMappingNames;
   }

   public static class ClientData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String blockSpecificVersions;
      public String type;
      public String version;
      public String warnSpecificVersions;
   }

   public static class ClientRestrictionConfiguration extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean blockAdditionalClients;
      public ClientData[] clientData;
      public String message;
      public String warningMessage;
   }

   public static class CrlPrefetchConfiguration extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] distributionPoints;
      public Integer fileMaxSizeKb;
      public Integer refreshPeriodMinutes;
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

      public void setFipsModeEnabled(Boolean fipsModeEnabled) {
         this.fipsModeEnabled = fipsModeEnabled;
      }

      public void setIpMode(String ipMode) {
         this.ipMode = ipMode;
      }

      public void setLocalPodName(String localPodName) {
         this.localPodName = localPodName;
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

      public void setSAMLKeySharingEnabled(Boolean SAMLKeySharingEnabled) {
         this.SAMLKeySharingEnabled = SAMLKeySharingEnabled;
      }

      public void setAgentLogCollectionAllowed(Boolean agentLogCollectionAllowed) {
         this.agentLogCollectionAllowed = agentLogCollectionAllowed;
      }

      public void setCloudManaged(Boolean cloudManaged) {
         this.cloudManaged = cloudManaged;
      }

      public void setEnableHelpdesk(Boolean enableHelpdesk) {
         this.enableHelpdesk = enableHelpdesk;
      }

      public void setEnableImageManagement(Boolean enableImageManagement) {
         this.enableImageManagement = enableImageManagement;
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

      public void setCertificateName(String certificateName) {
         this.certificateName = certificateName;
      }

      public void setCommonName(String commonName) {
         this.commonName = commonName;
      }

      public void setExpiryDate(Calendar expiryDate) {
         this.expiryDate = expiryDate;
      }

      public void setIssuer(String issuer) {
         this.issuer = issuer;
      }

      public void setSerialNum(String serialNum) {
         this.serialNum = serialNum;
      }
   }

   public static class GatewayCertificateSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String certificate;
      public String certificateName;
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
      public Boolean enableUIUsernameCaching;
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
   }

   public static class GlobalSettingsInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ClientRestrictionConfiguration clientRestrictionConfiguration;
      public DataRecoveryPasswordData dataRecoveryPasswordData;
      public FeatureSettings featureSettings;
      public GeneralData generalData;
      public String jmpConfiguration;
      public MirageConfiguration mirageConfiguration;
      public SecurityData securityData;
   }

   public static class MirageConfiguration extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean enabled;
      public String url;
   }

   public static class PreLogonSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean enableUIUsernameCaching;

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

      public void setNoManagedCerts(Boolean noManagedCerts) {
         this.noManagedCerts = noManagedCerts;
      }
   }
}
