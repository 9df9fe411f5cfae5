// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.GSSAPIAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RADIUSAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SAMLAuthenticatorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.ConnectionServer;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vim.binding.vmodl.Binary;

public class ConnectionServerCName {
   public static class AuthenticationDataCName extends CName<ConnectionServer.AuthenticationData> {
      public final CName<Boolean> enableSmartCardUserNameHint;
      public final GssAPIConfigCName gssAPIConfig;
      public final CName<Boolean> logoffWhenRemoveSmartCard;
      public final RadiusConfigCName radiusConfig;
      public final RsaSecureIdConfigCName rsaSecureIdConfig;
      public final SamlConfigCName samlConfig;
      public final CName<String> smartCardSupport;
      public final CName<String> smartCardSupportForAdmin;
      public final UnauthenticatedAccessConfigCName unauthenticatedAccessConfig;

      public AuthenticationDataCName() {
         this("");
      }

      public AuthenticationDataCName(String prefix) {
         super(prefix);
         this.enableSmartCardUserNameHint = new CName<>(child("enableSmartCardUserNameHint"));
         this.gssAPIConfig = new GssAPIConfigCName(child("gssAPIConfig"));
         this.logoffWhenRemoveSmartCard = new CName<>(child("logoffWhenRemoveSmartCard"));
         this.radiusConfig = new RadiusConfigCName(child("radiusConfig"));
         this.rsaSecureIdConfig = new RsaSecureIdConfigCName(child("rsaSecureIdConfig"));
         this.samlConfig = new SamlConfigCName(child("samlConfig"));
         this.smartCardSupport = new CName<>(child("smartCardSupport"));
         this.smartCardSupportForAdmin = new CName<>(child("smartCardSupportForAdmin"));
         this.unauthenticatedAccessConfig = new UnauthenticatedAccessConfigCName(child("unauthenticatedAccessConfig"));
      }
   }

   public static class BackupCName extends CName<ConnectionServer.Backup> {
      public final CName<String> ldapBackupFolder;
      public final CName<Integer> ldapBackupMaxNumber;
      public final CName<Integer> ldapBackupTimeOffset;

      public BackupCName() {
         this("");
      }

      public BackupCName(String prefix) {
         super(prefix);
         this.ldapBackupFolder = new CName<>(child("ldapBackupFolder"));
         this.ldapBackupMaxNumber = new CName<>(child("ldapBackupMaxNumber"));
         this.ldapBackupTimeOffset = new CName<>(child("ldapBackupTimeOffset"));
      }
   }

   public static class ConnectionServerGeneralCName extends CName<ConnectionServer.ConnectionServerGeneral> {
      public final CName<String> auxillaryExternalPCoIPIPv4Address;
      public final CName<Boolean> bypassAppBlastGateway;
      public final CName<Boolean> bypassPCoIPGateway;
      public final CName<Boolean> bypassTunnel;
      public final CName<String> clusterName;
      public final CName<Boolean> directHTMLABSG;
      public final CName<Boolean> discloseServicePrincipalName;
      public final CName<Boolean> enabled;
      public final CName<String> externalAppblastURL;
      public final CName<String> externalPCoIPURL;
      public final CName<String> externalURL;
      public final CName<String> fqhn;
      public final CName<Boolean> hostRedirection;
      public final CName<String> name;
      public final CName<String> serverAddress;
      public final CName<String[]> tags;
      public final CName<String> version;

      public ConnectionServerGeneralCName() {
         this("");
      }

      public ConnectionServerGeneralCName(String prefix) {
         super(prefix);
         this.auxillaryExternalPCoIPIPv4Address = new CName<>(child("auxillaryExternalPCoIPIPv4Address"));
         this.bypassAppBlastGateway = new CName<>(child("bypassAppBlastGateway"));
         this.bypassPCoIPGateway = new CName<>(child("bypassPCoIPGateway"));
         this.bypassTunnel = new CName<>(child("bypassTunnel"));
         this.clusterName = new CName<>(child("clusterName"));
         this.directHTMLABSG = new CName<>(child("directHTMLABSG"));
         this.discloseServicePrincipalName = new CName<>(child("discloseServicePrincipalName"));
         this.enabled = new CName<>(child("enabled"));
         this.externalAppblastURL = new CName<>(child("externalAppblastURL"));
         this.externalPCoIPURL = new CName<>(child("externalPCoIPURL"));
         this.externalURL = new CName<>(child("externalURL"));
         this.fqhn = new CName<>(child("fqhn"));
         this.hostRedirection = new CName<>(child("hostRedirection"));
         this.name = new CName<>(child("name"));
         this.serverAddress = new CName<>(child("serverAddress"));
         this.tags = new CName<>(child("tags"));
         this.version = new CName<>(child("version"));
      }
   }

   public static class ConnectionServerInfoCName extends CName<ConnectionServer.ConnectionServerInfo> {
      public final AuthenticationDataCName authentication;
      public final BackupCName backup;
      public final ConnectionServerGeneralCName general;
      public final MessageSecurityCName messageSecurity;
      public final CName<String> securityServerPairing;

      public ConnectionServerInfoCName() {
         this("");
      }

      public ConnectionServerInfoCName(String prefix) {
         super(prefix);
         this.authentication = new AuthenticationDataCName(child("authentication"));
         this.backup = new BackupCName(child("backup"));
         this.general = new ConnectionServerGeneralCName(child("general"));
         this.messageSecurity = new MessageSecurityCName(child("messageSecurity"));
         this.securityServerPairing = new CName<>(child("securityServerPairing"));
      }
   }

   public static class GssAPIConfigCName extends CName<ConnectionServer.GssAPIConfig> {
      public final CName<GSSAPIAuthenticatorId> gssAPIAuthenticator;

      public GssAPIConfigCName() {
         this("");
      }

      public GssAPIConfigCName(String prefix) {
         super(prefix);
         this.gssAPIAuthenticator = new CName<>(child("gssAPIAuthenticator"));
      }
   }

   public static class MessageSecurityCName extends CName<ConnectionServer.MessageSecurity> {
      public final CName<Boolean> messageSecurityEnhancedModeSupported;
      public final CName<String> routerSslThumbprints;

      public MessageSecurityCName() {
         this("");
      }

      public MessageSecurityCName(String prefix) {
         super(prefix);
         this.messageSecurityEnhancedModeSupported = new CName<>(child("messageSecurityEnhancedModeSupported"));
         this.routerSslThumbprints = new CName<>(child("routerSslThumbprints"));
      }
   }

   public static class RadiusConfigCName extends CName<ConnectionServer.RadiusConfig> {
      public final CName<RADIUSAuthenticatorId> radiusAuthenticator;
      public final CName<Boolean> radiusNameMapping;
      public final CName<Boolean> radiusSSO;

      public RadiusConfigCName() {
         this("");
      }

      public RadiusConfigCName(String prefix) {
         super(prefix);
         this.radiusAuthenticator = new CName<>(child("radiusAuthenticator"));
         this.radiusNameMapping = new CName<>(child("radiusNameMapping"));
         this.radiusSSO = new CName<>(child("radiusSSO"));
      }
   }

   public static class RsaSecureIdConfigCName extends CName<ConnectionServer.RsaSecureIdConfig> {
      public final CName<Boolean> clearNodeSecret;
      public final CName<Boolean> nameMapping;
      public final CName<Boolean> secureIdEnabled;
      public final CName<Binary> securityFileData;

      public RsaSecureIdConfigCName() {
         this("");
      }

      public RsaSecureIdConfigCName(String prefix) {
         super(prefix);
         this.clearNodeSecret = new CName<>(child("clearNodeSecret"));
         this.nameMapping = new CName<>(child("nameMapping"));
         this.secureIdEnabled = new CName<>(child("secureIdEnabled"));
         this.securityFileData = new CName<>(child("securityFileData"));
      }
   }

   public static class SamlConfigCName extends CName<ConnectionServer.SamlConfig> {
      public final CName<SAMLAuthenticatorId> samlAuthenticator;
      public final CName<SAMLAuthenticatorId[]> samlAuthenticators;
      public final CName<String> samlSupport;
      public final WorkspaceOneDataCName workspaceOneData;

      public SamlConfigCName() {
         this("");
      }

      public SamlConfigCName(String prefix) {
         super(prefix);
         this.samlAuthenticator = new CName<>(child("samlAuthenticator"));
         this.samlAuthenticators = new CName<>(child("samlAuthenticators"));
         this.samlSupport = new CName<>(child("samlSupport"));
         this.workspaceOneData = new WorkspaceOneDataCName(child("workspaceOneData"));
      }
   }

   public static class UnauthenticatedAccessConfigCName extends CName<ConnectionServer.UnauthenticatedAccessConfig> {
      public final CName<Boolean> blockUnsupportedClients;
      public final CName<Integer> clientPuzzleDifficulty;
      public final CName<UserOrGroupId> defaultUser;
      public final CName<Boolean> enabled;
      public final CName<Integer> userIdleTimeout;

      public UnauthenticatedAccessConfigCName() {
         this("");
      }

      public UnauthenticatedAccessConfigCName(String prefix) {
         super(prefix);
         this.blockUnsupportedClients = new CName<>(child("blockUnsupportedClients"));
         this.clientPuzzleDifficulty = new CName<>(child("clientPuzzleDifficulty"));
         this.defaultUser = new CName<>(child("defaultUser"));
         this.enabled = new CName<>(child("enabled"));
         this.userIdleTimeout = new CName<>(child("userIdleTimeout"));
      }
   }

   public static class WorkspaceOneDataCName extends CName<ConnectionServer.WorkspaceOneData> {
      public final CName<Boolean> workspaceOneBlockOldClients;
      public final CName<String> workspaceOneHostName;
      public final CName<Boolean> workspaceOneModeEnabled;

      public WorkspaceOneDataCName() {
         this("");
      }

      public WorkspaceOneDataCName(String prefix) {
         super(prefix);
         this.workspaceOneBlockOldClients = new CName<>(child("workspaceOneBlockOldClients"));
         this.workspaceOneHostName = new CName<>(child("workspaceOneHostName"));
         this.workspaceOneModeEnabled = new CName<>(child("workspaceOneModeEnabled"));
      }
   }
}
