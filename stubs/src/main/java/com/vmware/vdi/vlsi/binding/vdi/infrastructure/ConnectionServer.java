// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.ConnectionServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GSSAPIAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RADIUSAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.Binary;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface ConnectionServer extends ManagedObject {
   void backupNow(@name("csId") ConnectionServerId csId, Future<Void> f);

   void get(@name("csId") ConnectionServerId csId, Future<ConnectionServerInfo> f);

   void getKnownDomains(Future<String[]> f);

   void getTags(Future<String[]> f);

   void list(Future<ConnectionServerInfo[]> f);

   void update(@name("csId") ConnectionServerId csId, @name("updateMap") MapEntry[] updateMap, Future<Void> f);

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

      public GssAPIConfig getGssAPIConfig() {
         return gssAPIConfig;
      }

      public SamlConfig getSamlConfig() {
         return samlConfig;
      }

      public UnauthenticatedAccessConfig getUnauthenticatedAccessConfig() {
         return unauthenticatedAccessConfig;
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

      public void setIsBackupInProgress(Boolean isBackupInProgress) {
         this.isBackupInProgress = isBackupInProgress;
      }

      public void setLastLdapBackupStatus(String lastLdapBackupStatus) {
         this.lastLdapBackupStatus = lastLdapBackupStatus;
      }

      public void setLastLdapBackupTime(Calendar lastLdapBackupTime) {
         this.lastLdapBackupTime = lastLdapBackupTime;
      }

      public void setLdapBackupFrequencyTime(String ldapBackupFrequencyTime) {
         this.ldapBackupFrequencyTime = ldapBackupFrequencyTime;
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

      public void setAuxillaryExternalPCoIPIPv4Address(String auxillaryExternalPCoIPIPv4Address) {
         this.auxillaryExternalPCoIPIPv4Address = auxillaryExternalPCoIPIPv4Address;
      }

      public void setExternalAppblastURL(String externalAppblastURL) {
         this.externalAppblastURL = externalAppblastURL;
      }

      public void setExternalPCoIPURL(String externalPCoIPURL) {
         this.externalPCoIPURL = externalPCoIPURL;
      }

      public void setExternalURL(String externalURL) {
         this.externalURL = externalURL;
      }

      public void setFipsModeEnabled(Boolean fipsModeEnabled) {
         this.fipsModeEnabled = fipsModeEnabled;
      }

      public void setHasBlastGatewaySupport(Boolean hasBlastGatewaySupport) {
         this.hasBlastGatewaySupport = hasBlastGatewaySupport;
      }

      public void setHasPCoIPGatewaySupport(Boolean hasPCoIPGatewaySupport) {
         this.hasPCoIPGatewaySupport = hasPCoIPGatewaySupport;
      }

      public void setIpMode(String ipMode) {
         this.ipMode = ipMode;
      }

      public String[] getTags() {
         return tags;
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

      public ConnectionServerId getId() {
         return id;
      }

      public void setId(ConnectionServerId id) {
         this.id = id;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class GssAPIConfig extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean allowReceivingNTLM;
      public GSSAPIAuthenticatorId gssAPIAuthenticator;
      public Boolean gssAPIEnabled;

      public GSSAPIAuthenticatorId getGssAPIAuthenticator() {
         return gssAPIAuthenticator;
      }
   }

   public static class MessageSecurity extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean messageSecurityEnhancedModeSupported;
      public String msgSecurityPublicKey;
      public String[] routerSslThumbprints;

      public void setMsgSecurityPublicKey(String msgSecurityPublicKey) {
         this.msgSecurityPublicKey = msgSecurityPublicKey;
      }
   }

   public static class RadiusConfig extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public RADIUSAuthenticatorId radiusAuthenticator;
      public Boolean radiusEnabled;
      public Boolean radiusNameMapping;
      public Boolean radiusSSO;
   }

   public static class RsaSecureIdConfig extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean clearNodeSecret;
      public Boolean nameMapping;
      public Boolean secureIdEnabled;
      public Binary securityFileData;
      public Boolean securityFileUploaded;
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

      public void setSamlAuthenticators(SAMLAuthenticatorId[] samlAuthenticators) {
         this.samlAuthenticators = samlAuthenticators;
      }

      public String getSamlSupport() {
         return samlSupport;
      }
   }

   public static class UnauthenticatedAccessConfig extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean blockUnsupportedClients;
      public Integer clientPuzzleDifficulty;
      public UserOrGroupId defaultUser;
      public Boolean enabled;
      public Integer userIdleTimeout;

      public UserOrGroupId getDefaultUser() {
         return defaultUser;
      }
   }

   public static class WorkspaceOneData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean workspaceOneBlockOldClients;
      public String workspaceOneHostName;
      public Boolean workspaceOneModeEnabled;
   }
}
