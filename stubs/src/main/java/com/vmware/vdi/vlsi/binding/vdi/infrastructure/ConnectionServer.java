// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GSSAPIAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RADIUSAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.ManagedObject;

import java.util.Calendar;

public interface ConnectionServer extends ManagedObject {
   public static class AuthenticationData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean enableSmartCardUserNameHint;
      public GssAPIConfig gssAPIConfig;
      public Boolean logoffWhenRemoveSmartCard;
      public RadiusConfig radiusConfig;
      public RsaSecureIdConfig rsaSecureIdConfig;
      public SamlConfig samlConfig;
      public String smartCardSupport;
      public String smartCardSupportForAdmin;
      public UnauthenticatedAccessConfig unauthenticatedAccessConfig;

      public Boolean getEnableSmartCardUserNameHint() {
         return enableSmartCardUserNameHint;
      }

      public void setEnableSmartCardUserNameHint(Boolean enableSmartCardUserNameHint) {
         this.enableSmartCardUserNameHint = enableSmartCardUserNameHint;
      }

      public GssAPIConfig getGssAPIConfig() {
         return gssAPIConfig;
      }

      public void setGssAPIConfig(GssAPIConfig gssAPIConfig) {
         this.gssAPIConfig = gssAPIConfig;
      }

      public Boolean getLogoffWhenRemoveSmartCard() {
         return logoffWhenRemoveSmartCard;
      }

      public void setLogoffWhenRemoveSmartCard(Boolean logoffWhenRemoveSmartCard) {
         this.logoffWhenRemoveSmartCard = logoffWhenRemoveSmartCard;
      }

      public RadiusConfig getRadiusConfig() {
         return radiusConfig;
      }

      public void setRadiusConfig(RadiusConfig radiusConfig) {
         this.radiusConfig = radiusConfig;
      }

      public RsaSecureIdConfig getRsaSecureIdConfig() {
         return rsaSecureIdConfig;
      }

      public void setRsaSecureIdConfig(RsaSecureIdConfig rsaSecureIdConfig) {
         this.rsaSecureIdConfig = rsaSecureIdConfig;
      }

      public SamlConfig getSamlConfig() {
         return samlConfig;
      }

      public void setSamlConfig(SamlConfig samlConfig) {
         this.samlConfig = samlConfig;
      }

      public String getSmartCardSupport() {
         return smartCardSupport;
      }

      public void setSmartCardSupport(String smartCardSupport) {
         this.smartCardSupport = smartCardSupport;
      }

      public String getSmartCardSupportForAdmin() {
         return smartCardSupportForAdmin;
      }

      public void setSmartCardSupportForAdmin(String smartCardSupportForAdmin) {
         this.smartCardSupportForAdmin = smartCardSupportForAdmin;
      }

      public UnauthenticatedAccessConfig getUnauthenticatedAccessConfig() {
         return unauthenticatedAccessConfig;
      }

      public void setUnauthenticatedAccessConfig(UnauthenticatedAccessConfig unauthenticatedAccessConfig) {
         this.unauthenticatedAccessConfig = unauthenticatedAccessConfig;
      }
   }

   public static class Backup extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean isBackupInProgress;
      public String lastLdapBackupStatus;
      public Calendar lastLdapBackupTime;
      public String ldapBackupFolder;
      public String ldapBackupFrequencyTime;
      public Integer ldapBackupMaxNumber;
      public Integer ldapBackupTimeOffset;

      public Boolean getIsBackupInProgress() {
         return isBackupInProgress;
      }

      public void setIsBackupInProgress(Boolean isBackupInProgress) {
         this.isBackupInProgress = isBackupInProgress;
      }

      public String getLastLdapBackupStatus() {
         return lastLdapBackupStatus;
      }

      public void setLastLdapBackupStatus(String lastLdapBackupStatus) {
         this.lastLdapBackupStatus = lastLdapBackupStatus;
      }

      public Calendar getLastLdapBackupTime() {
         return lastLdapBackupTime;
      }

      public void setLastLdapBackupTime(Calendar lastLdapBackupTime) {
         this.lastLdapBackupTime = lastLdapBackupTime;
      }

      public String getLdapBackupFolder() {
         return ldapBackupFolder;
      }

      public void setLdapBackupFolder(String ldapBackupFolder) {
         this.ldapBackupFolder = ldapBackupFolder;
      }

      public String getLdapBackupFrequencyTime() {
         return ldapBackupFrequencyTime;
      }

      public void setLdapBackupFrequencyTime(String ldapBackupFrequencyTime) {
         this.ldapBackupFrequencyTime = ldapBackupFrequencyTime;
      }

      public Integer getLdapBackupMaxNumber() {
         return ldapBackupMaxNumber;
      }

      public void setLdapBackupMaxNumber(Integer ldapBackupMaxNumber) {
         this.ldapBackupMaxNumber = ldapBackupMaxNumber;
      }

      public Integer getLdapBackupTimeOffset() {
         return ldapBackupTimeOffset;
      }

      public void setLdapBackupTimeOffset(Integer ldapBackupTimeOffset) {
         this.ldapBackupTimeOffset = ldapBackupTimeOffset;
      }
   }

   public static class ConnectionServerGeneral extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String auxillaryExternalPCoIPIPv4Address;
      public String[] balancedHosts;
      public Boolean bypassAppBlastGateway;
      public Boolean bypassPCoIPGateway;
      public Boolean bypassTunnel;
      public String clusterName;
      public Boolean directHTMLABSG;
      public Boolean discloseServicePrincipalName;
      public Boolean enabled;
      public String externalAppblastURL;
      public String externalPCoIPURL;
      public String externalURL;
      public Boolean fipsModeEnabled;
      public String fqhn;
      public Boolean hasBlastGatewaySupport;
      public Boolean hasPCoIPGatewaySupport;
      public Boolean hostRedirection;
      public String ipMode;
      public Boolean localConnectionServer;
      public String name;
      public String serverAddress;
      public String[] tags;
      public String version;

      public String getAuxillaryExternalPCoIPIPv4Address() {
         return auxillaryExternalPCoIPIPv4Address;
      }

      public void setAuxillaryExternalPCoIPIPv4Address(String auxillaryExternalPCoIPIPv4Address) {
         this.auxillaryExternalPCoIPIPv4Address = auxillaryExternalPCoIPIPv4Address;
      }

      public String[] getBalancedHosts() {
         return balancedHosts;
      }

      public void setBalancedHosts(String[] balancedHosts) {
         this.balancedHosts = balancedHosts;
      }

      public Boolean getBypassAppBlastGateway() {
         return bypassAppBlastGateway;
      }

      public void setBypassAppBlastGateway(Boolean bypassAppBlastGateway) {
         this.bypassAppBlastGateway = bypassAppBlastGateway;
      }

      public Boolean getBypassPCoIPGateway() {
         return bypassPCoIPGateway;
      }

      public void setBypassPCoIPGateway(Boolean bypassPCoIPGateway) {
         this.bypassPCoIPGateway = bypassPCoIPGateway;
      }

      public Boolean getBypassTunnel() {
         return bypassTunnel;
      }

      public void setBypassTunnel(Boolean bypassTunnel) {
         this.bypassTunnel = bypassTunnel;
      }

      public String getClusterName() {
         return clusterName;
      }

      public void setClusterName(String clusterName) {
         this.clusterName = clusterName;
      }

      public Boolean getDirectHTMLABSG() {
         return directHTMLABSG;
      }

      public void setDirectHTMLABSG(Boolean directHTMLABSG) {
         this.directHTMLABSG = directHTMLABSG;
      }

      public Boolean getDiscloseServicePrincipalName() {
         return discloseServicePrincipalName;
      }

      public void setDiscloseServicePrincipalName(Boolean discloseServicePrincipalName) {
         this.discloseServicePrincipalName = discloseServicePrincipalName;
      }

      public Boolean getEnabled() {
         return enabled;
      }

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
      }

      public String getExternalAppblastURL() {
         return externalAppblastURL;
      }

      public void setExternalAppblastURL(String externalAppblastURL) {
         this.externalAppblastURL = externalAppblastURL;
      }

      public String getExternalPCoIPURL() {
         return externalPCoIPURL;
      }

      public void setExternalPCoIPURL(String externalPCoIPURL) {
         this.externalPCoIPURL = externalPCoIPURL;
      }

      public String getExternalURL() {
         return externalURL;
      }

      public void setExternalURL(String externalURL) {
         this.externalURL = externalURL;
      }

      public Boolean getFipsModeEnabled() {
         return fipsModeEnabled;
      }

      public void setFipsModeEnabled(Boolean fipsModeEnabled) {
         this.fipsModeEnabled = fipsModeEnabled;
      }

      public String getFqhn() {
         return fqhn;
      }

      public void setFqhn(String fqhn) {
         this.fqhn = fqhn;
      }

      public Boolean getHasBlastGatewaySupport() {
         return hasBlastGatewaySupport;
      }

      public void setHasBlastGatewaySupport(Boolean hasBlastGatewaySupport) {
         this.hasBlastGatewaySupport = hasBlastGatewaySupport;
      }

      public Boolean getHasPCoIPGatewaySupport() {
         return hasPCoIPGatewaySupport;
      }

      public void setHasPCoIPGatewaySupport(Boolean hasPCoIPGatewaySupport) {
         this.hasPCoIPGatewaySupport = hasPCoIPGatewaySupport;
      }

      public Boolean getHostRedirection() {
         return hostRedirection;
      }

      public void setHostRedirection(Boolean hostRedirection) {
         this.hostRedirection = hostRedirection;
      }

      public String getIpMode() {
         return ipMode;
      }

      public void setIpMode(String ipMode) {
         this.ipMode = ipMode;
      }

      public Boolean getLocalConnectionServer() {
         return localConnectionServer;
      }

      public void setLocalConnectionServer(Boolean localConnectionServer) {
         this.localConnectionServer = localConnectionServer;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getServerAddress() {
         return serverAddress;
      }

      public void setServerAddress(String serverAddress) {
         this.serverAddress = serverAddress;
      }

      public String[] getTags() {
         return tags;
      }

      public void setTags(String[] tags) {
         this.tags = tags;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }

   public static class ConnectionServerInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AuthenticationData authentication;
      public Backup backup;
      public ConnectionServerGeneral general;
      public ConnectionServerId id;
      public MessageSecurity messageSecurity;
      public String refId;
      public String securityServerPairing;

      public AuthenticationData getAuthentication() {
         return authentication;
      }

      public void setAuthentication(AuthenticationData authentication) {
         this.authentication = authentication;
      }

      public Backup getBackup() {
         return backup;
      }

      public void setBackup(Backup backup) {
         this.backup = backup;
      }

      public ConnectionServerGeneral getGeneral() {
         return general;
      }

      public void setGeneral(ConnectionServerGeneral general) {
         this.general = general;
      }

      public ConnectionServerId getId() {
         return id;
      }

      public void setId(ConnectionServerId id) {
         this.id = id;
      }

      public MessageSecurity getMessageSecurity() {
         return messageSecurity;
      }

      public void setMessageSecurity(MessageSecurity messageSecurity) {
         this.messageSecurity = messageSecurity;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public String getSecurityServerPairing() {
         return securityServerPairing;
      }

      public void setSecurityServerPairing(String securityServerPairing) {
         this.securityServerPairing = securityServerPairing;
      }
   }

   public static class GssAPIConfig extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean allowReceivingNTLM;
      public GSSAPIAuthenticatorId gssAPIAuthenticator;
      public Boolean gssAPIEnabled;

      public Boolean getAllowReceivingNTLM() {
         return allowReceivingNTLM;
      }

      public void setAllowReceivingNTLM(Boolean allowReceivingNTLM) {
         this.allowReceivingNTLM = allowReceivingNTLM;
      }

      public GSSAPIAuthenticatorId getGssAPIAuthenticator() {
         return gssAPIAuthenticator;
      }

      public void setGssAPIAuthenticator(GSSAPIAuthenticatorId gssAPIAuthenticator) {
         this.gssAPIAuthenticator = gssAPIAuthenticator;
      }

      public Boolean getGssAPIEnabled() {
         return gssAPIEnabled;
      }

      public void setGssAPIEnabled(Boolean gssAPIEnabled) {
         this.gssAPIEnabled = gssAPIEnabled;
      }
   }

   public static class MessageSecurity extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean messageSecurityEnhancedModeSupported;
      public String msgSecurityPublicKey;
      public String routerSslThumbprints;

      public Boolean getMessageSecurityEnhancedModeSupported() {
         return messageSecurityEnhancedModeSupported;
      }

      public void setMessageSecurityEnhancedModeSupported(Boolean messageSecurityEnhancedModeSupported) {
         this.messageSecurityEnhancedModeSupported = messageSecurityEnhancedModeSupported;
      }

      public String getMsgSecurityPublicKey() {
         return msgSecurityPublicKey;
      }

      public void setMsgSecurityPublicKey(String msgSecurityPublicKey) {
         this.msgSecurityPublicKey = msgSecurityPublicKey;
      }

      public String getRouterSslThumbprints() {
         return routerSslThumbprints;
      }

      public void setRouterSslThumbprints(String routerSslThumbprints) {
         this.routerSslThumbprints = routerSslThumbprints;
      }
   }

   public static class RadiusConfig extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public RADIUSAuthenticatorId radiusAuthenticator;
      public Boolean radiusEnabled;
      public Boolean radiusNameMapping;
      public Boolean radiusSSO;

      public RADIUSAuthenticatorId getRadiusAuthenticator() {
         return radiusAuthenticator;
      }

      public void setRadiusAuthenticator(RADIUSAuthenticatorId radiusAuthenticator) {
         this.radiusAuthenticator = radiusAuthenticator;
      }

      public Boolean getRadiusEnabled() {
         return radiusEnabled;
      }

      public void setRadiusEnabled(Boolean radiusEnabled) {
         this.radiusEnabled = radiusEnabled;
      }

      public Boolean getRadiusNameMapping() {
         return radiusNameMapping;
      }

      public void setRadiusNameMapping(Boolean radiusNameMapping) {
         this.radiusNameMapping = radiusNameMapping;
      }

      public Boolean getRadiusSSO() {
         return radiusSSO;
      }

      public void setRadiusSSO(Boolean radiusSSO) {
         this.radiusSSO = radiusSSO;
      }
   }

   public static class RsaSecureIdConfig extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean clearNodeSecret;
      public Boolean nameMapping;
      public Boolean secureIdEnabled;
      public Binary securityFileData;
      public Boolean securityFileUploaded;

      public Boolean getClearNodeSecret() {
         return clearNodeSecret;
      }

      public void setClearNodeSecret(Boolean clearNodeSecret) {
         this.clearNodeSecret = clearNodeSecret;
      }

      public Boolean getNameMapping() {
         return nameMapping;
      }

      public void setNameMapping(Boolean nameMapping) {
         this.nameMapping = nameMapping;
      }

      public Boolean getSecureIdEnabled() {
         return secureIdEnabled;
      }

      public void setSecureIdEnabled(Boolean secureIdEnabled) {
         this.secureIdEnabled = secureIdEnabled;
      }

      public Binary getSecurityFileData() {
         return securityFileData;
      }

      public void setSecurityFileData(Binary securityFileData) {
         this.securityFileData = securityFileData;
      }

      public Boolean getSecurityFileUploaded() {
         return securityFileUploaded;
      }

      public void setSecurityFileUploaded(Boolean securityFileUploaded) {
         this.securityFileUploaded = securityFileUploaded;
      }
   }

   public static class SamlConfig extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public SAMLAuthenticatorId samlAuthenticator;
      public SAMLAuthenticatorId[] samlAuthenticators;
      public String samlSupport;
      public WorkspaceOneData workspaceOneData;

      public SAMLAuthenticatorId getSamlAuthenticator() {
         return samlAuthenticator;
      }

      public void setSamlAuthenticator(SAMLAuthenticatorId samlAuthenticator) {
         this.samlAuthenticator = samlAuthenticator;
      }

      public SAMLAuthenticatorId[] getSamlAuthenticators() {
         return samlAuthenticators;
      }

      public void setSamlAuthenticators(SAMLAuthenticatorId[] samlAuthenticators) {
         this.samlAuthenticators = samlAuthenticators;
      }

      public String getSamlSupport() {
         return samlSupport;
      }

      public void setSamlSupport(String samlSupport) {
         this.samlSupport = samlSupport;
      }

      public WorkspaceOneData getWorkspaceOneData() {
         return workspaceOneData;
      }

      public void setWorkspaceOneData(WorkspaceOneData workspaceOneData) {
         this.workspaceOneData = workspaceOneData;
      }
   }

   public static class UnauthenticatedAccessConfig extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean blockUnsupportedClients;
      public Integer clientPuzzleDifficulty;
      public UserOrGroupId defaultUser;
      public Boolean enabled;
      public Integer userIdleTimeout;

      public Boolean getBlockUnsupportedClients() {
         return blockUnsupportedClients;
      }

      public void setBlockUnsupportedClients(Boolean blockUnsupportedClients) {
         this.blockUnsupportedClients = blockUnsupportedClients;
      }

      public Integer getClientPuzzleDifficulty() {
         return clientPuzzleDifficulty;
      }

      public void setClientPuzzleDifficulty(Integer clientPuzzleDifficulty) {
         this.clientPuzzleDifficulty = clientPuzzleDifficulty;
      }

      public UserOrGroupId getDefaultUser() {
         return defaultUser;
      }

      public void setDefaultUser(UserOrGroupId defaultUser) {
         this.defaultUser = defaultUser;
      }

      public Boolean getEnabled() {
         return enabled;
      }

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
      }

      public Integer getUserIdleTimeout() {
         return userIdleTimeout;
      }

      public void setUserIdleTimeout(Integer userIdleTimeout) {
         this.userIdleTimeout = userIdleTimeout;
      }
   }

   public static class WorkspaceOneData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean workspaceOneBlockOldClients;
      public String workspaceOneHostName;
      public Boolean workspaceOneModeEnabled;

      public Boolean getWorkspaceOneBlockOldClients() {
         return workspaceOneBlockOldClients;
      }

      public void setWorkspaceOneBlockOldClients(Boolean workspaceOneBlockOldClients) {
         this.workspaceOneBlockOldClients = workspaceOneBlockOldClients;
      }

      public String getWorkspaceOneHostName() {
         return workspaceOneHostName;
      }

      public void setWorkspaceOneHostName(String workspaceOneHostName) {
         this.workspaceOneHostName = workspaceOneHostName;
      }

      public Boolean getWorkspaceOneModeEnabled() {
         return workspaceOneModeEnabled;
      }

      public void setWorkspaceOneModeEnabled(Boolean workspaceOneModeEnabled) {
         this.workspaceOneModeEnabled = workspaceOneModeEnabled;
      }
   }
}
