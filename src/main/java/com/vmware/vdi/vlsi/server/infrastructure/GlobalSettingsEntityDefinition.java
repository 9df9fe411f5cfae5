/*
 * Maps the global settings object onto stored directory attributes. Each AttrDefn pairs an
 * API-side name with either a stored attribute, its codec and a default, or a transform over
 * another AttrDefn. The DALEntityDefinition groups near the end bundle these definitions per
 * object store. Many API values are not stored directly but pass through a stack of transforms,
 * for example a boolean turned into a string that lives as one key inside a shared name/value map
 * attribute. Static initializers run in source order, so each field and static block relies on the
 * fields declared above it. Two nested transforms handle the structured cases: client restriction
 * lists packed into a map of comma-joined strings, and the data recovery password, which is
 * written as a pipe-separated record and read back with a placeholder in place of the hash.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.common.admin.AdminException;
import com.vmware.vdi.common.admin.AdminUtils;
import com.vmware.vdi.commonutils.Base64;
import com.vmware.vdi.crypto.DestroyableString;
import com.vmware.vdi.crypto.SecurityManagerException;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.ldap.LDAPAttrDefn;
import com.vmware.vdi.dal.ldap.LDAPAttrTransform;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.transform.AbstractSingleAttrTransform;
import com.vmware.vdi.dal.transform.AbstractTransform;
import com.vmware.vdi.dal.transform.BooleanToIntegerTransform;
import com.vmware.vdi.dal.transform.BooleanToStringTransform;
import com.vmware.vdi.dal.transform.IntegerToStringTransform;
import com.vmware.vdi.dal.transform.LongToStringTransform;
import com.vmware.vdi.dal.transform.MapEntryTransform;
import com.vmware.vdi.dal.transform.MapReadOnlyTransform;
import com.vmware.vdi.dal.transform.MapTransform;
import com.vmware.vdi.dal.util.ChangeTrackingMap;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.messagesecurity.MessageSecurityHandler;
import com.vmware.vdi.mfwj.PropertyBag;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.GlobalSettings;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.GlobalSettingsCName;
import com.vmware.vdi.vlsi.server.util.CommonUtils;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.transform.NegateBooleanTransform;
import com.vmware.vim.binding.vmodl.Binary;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class GlobalSettingsEntityDefinition {
   /**
    * Used only by BackupProtectionTransform, to report a missing recovery password and failures to
    * encode or decode the hint.
    */
   private final static Logger log = Logger.getLogger(GlobalSettingsEntityDefinition.class);

   /**
    * Path builder whose cname() strings name the API members most definitions bind to;
    * BackupProtectionTransform also uses it to label invalid-argument faults.
    */
   public final static GlobalSettingsCName.GlobalSettingsInfoCName CNAME = new GlobalSettingsCName.GlobalSettingsInfoCName();
   public final static GlobalSettingsCName.EnvironmentSettingsCName ENVIRONMENT_SETTINGS_CNAME = new GlobalSettingsCName.EnvironmentSettingsCName();
   public final static GlobalSettingsCName.GatewayCertificateSpecCName GATEWAY_CERTIFICATE_SPEC_CNAME = new GlobalSettingsCName.GatewayCertificateSpecCName();

   // Placeholder returned instead of the real recovery password hash.
   private final static Binary RECOVERY_PASSWORD_HASH = Util.REDACTED_PASSWORD.utf8String;

   /**
    * Names starting with "$" are written out literally instead of coming from CNAME. The stored
    * default of 72000 seconds is 20 hours.
    */
   public static final AttrDefn<Integer> CLIENT_SESSION_TIMEOUT_SECONDS = new AttrDefn<>("$generalData.clientSessionTimeoutSeconds","pae-SessionTimeout", LDAPAttrTransform.INT, 72000);
   /**
    * A default of 36000 seconds is 10 hours.
    */
   public static final AttrDefn<Integer> CLIENT_MAX_SESSION_TIME_SECONDS = new AttrDefn<>("$generalData.clientMaxSessionTimeSeconds","pae-MaxSessionTime", LDAPAttrTransform.INT, 36000);
   public static final AttrDefn<Integer> DISCONNECT_WARNING_TIME_SECONDS = new AttrDefn<>("$generalData.disconnectWarningTimeSeconds", "pae-DisconnectWarningTime", LDAPAttrTransform.INT, 0);
   public static final AttrDefn<String>  DISCONNECT_WARNING_MESSAGE = new AttrDefn<>(CNAME.generalData.disconnectWarningMessage.cname(), "pae-DisconnectWarningMessage", LDAPAttrTransform.STRING, "Your virtual session is going to be logged off. Please save your work.");
   public static final AttrDefn<String>  DISCONNECT_MESSAGE = new AttrDefn<>(CNAME.generalData.disconnectMessage.cname(), "pae-DisconnectMessage", LDAPAttrTransform.STRING, "Your session has expired. Please re-connect to the portal and restart the session.");
   /**
    * Private, so the banner flag is reachable only through GLOBALSETTINGS_ENTITY, unlike the
    * public header and message below it.
    */
   private static final AttrDefn<Boolean> DISPLAY_PRE_LOGIN_ADMIN_BANNER = new AttrDefn<Boolean>(CNAME.generalData.displayPreLoginAdminBanner.cname(),"pae-DisplayPreLoginAdminBanner", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);
   public static final AttrDefn<String>   PRE_LOGIN_ADMIN_BANNER_HEADER = new AttrDefn<>(CNAME.generalData.preLoginAdminBannerHeader.cname(),"pae-PreLoginAdminBannerHeader", LDAPAttrTransform.STRING, "Attention");
   public static final AttrDefn<String>   PRE_LOGIN_ADMIN_BANNER_MESSAGE = new AttrDefn<>(CNAME.generalData.preLoginAdminBannerMessage.cname(),"pae-PreLoginAdminBannerMessage", LDAPAttrTransform.STRING, "On proceeding, you agree that you fully comply with the laws of this organisation.");

   private static final AttrDefn<Boolean> ENFORCE_CSRF_PROTECTION = new AttrDefn<Boolean>(CNAME.generalData.enforceCsrfProtection.cname(),"pae-EnforceCsrfProtection", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);
   private static final AttrDefn<Boolean> ENFORCE_E2E_ENCRYPTION = new AttrDefn<Boolean>(CNAME.generalData.enforceE2EEncryption.cname(),"pae-EnforceE2EEncryption", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);

   /**
    * A default of 900 seconds is 15 minutes.
    */
   public static final AttrDefn<Integer> CLIENT_IDLE_SESSION_TIMEOUT_SECONDS = new AttrDefn<>("$generalData.clientIdleSessionTimeoutSeconds","pae-UserIdleTimeout", LDAPAttrTransform.INT, 900);
   public static final AttrDefn<Integer> DESKTOP_SSO_DISABLE_AFTER_MINUTES = new AttrDefn<>("$generalData.desktopSSODisabledAfterMinutes","pae-SSOCredentialDiscardTimeout", LDAPAttrTransform.INT, -1);
   public static final AttrDefn<Integer> SSO_DISCARD_CONNECTION_TYPE = new AttrDefn<>("$generalData.ssoDiscardConnectionType","pae-SSOCredentialDiscardConnectionType", LDAPAttrTransform.INT, 3);
   public static final AttrDefn<Integer> APPLICATION_SSO_DISABLE_AFTER_MINUTES = new AttrDefn<>("$generalData.applicationSSODisabledAfterMinutes","pae-ApplicationSSOCredentialCacheTimeout", LDAPAttrTransform.INT, -1);
   public static final AttrDefn<Boolean> DISABLE_AGENT_LOG_COLLECTION = new AttrDefn<Boolean>("$pae-AgentLogCollectionDisabled", "pae-AgentLogCollectionDisabled", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);

   /**
    * The two timeouts here are in minutes, unlike the second-based client timeouts above.
    */
   public static final AttrDefn<Integer> API_SESSION_TIMEOUT_MINUTES = new AttrDefn<>(CNAME.generalData.viewAPISessionTimeoutMinutes.cname(),"pae-APISessionTimeout", LDAPAttrTransform.INT, 10);
   public static final AttrDefn<Integer> CONSOLE_SESSION_TIMEOUT_MINUTES = new AttrDefn<>(CNAME.generalData.consoleSessionTimeoutMinutes.cname(),"pae-ConsoleSessionTimeout", LDAPAttrTransform.INT, 30);
   /**
    * No default text, so the message is null until one is stored.
    */
   public static final AttrDefn<String> PRE_LOGIN_MESSAGE = new AttrDefn<>(CNAME.generalData.preLoginMessage.cname(),"pae-PreLoginMessage", LDAPAttrTransform.STRING, null);
   public static final AttrDefn<Boolean> DISPLAY_WARNING_BEFORE_FORCED_LOGOFF = new AttrDefn<>(CNAME.generalData.displayWarningBeforeForcedLogoff.cname(), "pae-ShowForcedLogoffMessage", LDAPAttrTransform.BOOLEAN, Boolean.TRUE);
   public static final AttrDefn<Integer> FORCED_LOGOFF_TIMEOUT_MINUTES = new AttrDefn<>(CNAME.generalData.forcedLogoffTimeoutMinutes.cname(), "pae-ForcedLogoffTimeout", LDAPAttrTransform.INT, 5);
   /**
    * The default text mentions 5 minutes to match FORCED_LOGOFF_TIMEOUT_MINUTES, but the two
    * values are independent: changing the timeout does not change this text.
    */
   public static final AttrDefn<String>  FORCED_LOGOFF_MESSAGE = new AttrDefn<>(CNAME.generalData.forcedLogoffMessage.cname(), "pae-PreForcedLogoffMessage", LDAPAttrTransform.STRING, "Your desktop is scheduled for an important update and will shut down in 5 minutes. Please save any unsaved work now");
   public static final AttrDefn<Boolean> ENABLE_SERVER_IN_SINGLE_USER_MODE = new AttrDefn<>(CNAME.generalData.enableServerInSingleUserMode.cname(), "pae-EnableServerInDesktopMode", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);

   /**
    * Both this field and NAME_VALUE_PAIR bind the same stored attribute under the same API name.
    * This one feeds only the reauthentication chain, which sits in the gateway entity backed by
    * GATEWAY_CONFIG. NAME_VALUE_PAIR feeds the COMMON_CONFIG entities.
    */
   public static final AttrDefn<ChangeTrackingMap<String, String>> GATEWAY_CONFIG_NAME_VALUE_PAIR = new AttrDefn<>("$nameValuePair", "pae-NameValuePair", LDAPAttrTransform.CHANGE_TRACKING_MAP, null);
   public static final AttrDefn<ChangeTrackingMap<String, String>> NAME_VALUE_PAIR = new AttrDefn<>("$nameValuePair", "pae-NameValuePair", LDAPAttrTransform.CHANGE_TRACKING_MAP, null);
   /**
    * Shared ChangeTrackingMap factory passed to most MapEntryTransforms below;
    * MAX_BROKER_SESSION_LIFETIME_STORED is built without it.
    */
   private static MapEntryTransform.Factory<ChangeTrackingMap<String, String>> emptyMapFactory = MapEntryTransform.getChangeTrackingMapFactory();

   private static final AttrDefn<String> RDSH_LICENSE_STORAGE_BROKER_STORED = new AttrDefn<>("$generalData.storeCALOnBroker", new MapEntryTransform(NAME_VALUE_PAIR, "cs-enablerdslicensing", emptyMapFactory));
   public static final AttrDefn<Boolean> RDSH_LICENSE_STORAGE_BROKER = new AttrDefn<>(CNAME.generalData.storeCALOnBroker.cname(), new BooleanToStringTransform(RDSH_LICENSE_STORAGE_BROKER_STORED, Boolean.TRUE));

   private static final AttrDefn<String> CACHE_USERNAME_IN_UI_STORED = new AttrDefn<>("$generalData.enableUIUsernameCaching", new MapEntryTransform(NAME_VALUE_PAIR, "cs-enableAdminUIUsernameCaching", emptyMapFactory));
   private static final AttrDefn<Integer> CACHE_USERNAME_IN_UI_INTEGER = new AttrDefn<>(CNAME.generalData.enableUIUsernameCaching.cname(), new IntegerToStringTransform(CACHE_USERNAME_IN_UI_STORED, 1));
   /**
    * Shares its API name with CACHE_USERNAME_IN_UI_INTEGER. Only this outer definition is listed
    * in the entity definitions, so the inner layers are reached through it.
    */
   public static final AttrDefn<Boolean> CACHE_USERNAME_IN_UI = new AttrDefn<>(CNAME.generalData.enableUIUsernameCaching.cname(), new BooleanToIntegerTransform(CACHE_USERNAME_IN_UI_INTEGER, Boolean.TRUE));

   public static final AttrDefn<Boolean> ENABLE_HELPDESK = new AttrDefn<>(CNAME.featureSettings.enableHelpdesk.cname(), "pae-EnableHelpdesk", LDAPAttrTransform.BOOLEAN, Boolean.TRUE);
   public static final AttrDefn<Boolean> CLOUD_MANAGED = new AttrDefn<>(CNAME.featureSettings.cloudManaged.cname(), "pae-CloudManaged", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);
   public static final AttrDefn<Boolean> SAML_KEY_SHARING_ENABLED = new AttrDefn<>(CNAME.featureSettings.SAMLKeySharingEnabled.cname(), "pae-SAMLKeySharingEnabled", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);
   public static final AttrDefn<Boolean> ENABLE_SYSPREP_DOMAIN_JOIN = new AttrDefn<>(CNAME.featureSettings.enableSysprepDomainJoin.cname(), "pae-icSysprepDomainJoinEnabled", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);
   /**
    * Raw map form of the client restriction policy. It is not listed in any entity itself and is
    * reached only through CLIENT_RESTRICTIONS_POLICY.
    */
   public static final AttrDefn<Map<String,String>> CLIENT_RESTRICTIONS_POLICY_STORED = new AttrDefn<>("$clientRestrictionPolicy", new LDAPAttrDefn("pae-clientRestrictionPolicy", LDAPAttrTransform.MAP, null));
   /**
    * ClientRestrictionTransform converts between the list of ClientData and the stored map; its
    * format is described on that class.
    */
   public static final AttrDefn<List<GlobalSettings.ClientData>> CLIENT_RESTRICTIONS_POLICY = new AttrDefn<>(CNAME.clientRestrictionConfiguration.clientData.cname(), new ClientRestrictionTransform(CLIENT_RESTRICTIONS_POLICY_STORED));
   private static final AttrDefn<String> CLIENT_RESTERICTION_MESSAGE = new AttrDefn<>(CNAME.clientRestrictionConfiguration.message.cname(), "pae-clientRestrictionMessage", LDAPAttrTransform.STRING, null);
   /**
    * Listed directly in GLOBALSETTINGS_ENTITY, so callers see the raw certificate map with no
    * conversion.
    */
   public static final AttrDefn<ChangeTrackingMap<String, String>> GATEWAY_CERTFICATES_STORED = new AttrDefn<>("$gatewayPublicCertificates", "pae-GatewayPublicCertificates", LDAPAttrTransform.CHANGE_TRACKING_MAP, null);
   private static final AttrDefn<String> CLIENT_RESTERICTION_WARNING_MESSAGE = new AttrDefn<>(CNAME.clientRestrictionConfiguration.warningMessage.cname(), "pae-clientRestrictionWarningMessage", LDAPAttrTransform.STRING, null);
   /**
    * Separate stored map, pae-ClientConfig. It holds the keys sendRdsLicense,
    * enableCredentialCleanupForHTMLAccess, clientHideServerInformation and clientHideDomainList
    * used below.
    */
   private static final AttrDefn<ChangeTrackingMap<String, String>> CLIENT_CONFIG_NAME_VALUE_PAIR = new AttrDefn<>("$nameValuePair", "pae-ClientConfig", LDAPAttrTransform.CHANGE_TRACKING_MAP, null);
   private static final AttrDefn<String> RDSH_LICENSE_STORAGE_CLIENT_STORED = new AttrDefn<>("$generalData.storeCALOnClient", new MapEntryTransform(CLIENT_CONFIG_NAME_VALUE_PAIR, "sendRdsLicense", emptyMapFactory));
   public static final AttrDefn<Boolean> RDSH_LICENSE_STORAGE_CLIENT = new AttrDefn<>(CNAME.generalData.storeCALOnClient.cname(), new BooleanToStringTransform(RDSH_LICENSE_STORAGE_CLIENT_STORED, Boolean.TRUE));

   /**
    * Chain for secure tunnel reauthentication: key "gw-allowAutoReconnection" in the gateway
    * name/value map, then a Boolean with default TRUE, then negated for the API. An API value of
    * true therefore corresponds to a stored "false".
    */
   public static final AttrDefn<String> REAUTH_SECURE_TUNNEL_AFTER_INTERRUPTION_STORED = new AttrDefn<>("$securityData.reauthSecureTunnelAfterInterruption", new MapEntryTransform(GATEWAY_CONFIG_NAME_VALUE_PAIR, "gw-allowAutoReconnection", emptyMapFactory));
   /**
    * The "$$" name keeps this typed layer distinct from the "$"-named string layer it wraps; the
    * same pattern appears for the broker lifetime and the snapshot settings.
    */
   public static final AttrDefn<Boolean> REAUTH_SECURE_TUNNEL_AFTER_INTERRUPTION_BOOL = new AttrDefn<>("$$securityData.reauthSecureTunnelAfterInterruption", new BooleanToStringTransform(REAUTH_SECURE_TUNNEL_AFTER_INTERRUPTION_STORED, Boolean.TRUE));
   public static final AttrDefn<Boolean> REAUTH_SECURE_TUNNEL_AFTER_INTERRUPTION = new AttrDefn<Boolean>(CNAME.securityData.reauthSecureTunnelAfterInterruption.cname(),new NegateBooleanTransform(REAUTH_SECURE_TUNNEL_AFTER_INTERRUPTION_BOOL));

   /**
    * Cluster identity attributes have no defaults and are grouped only in
    * GLOBALSETTINGS_ENVIRONMENT_ENTITY.
    */
   public static final AttrDefn<String> CLUSTER_NAME = new AttrDefn<>(ENVIRONMENT_SETTINGS_CNAME.clusterName.cname(), "pae-ClusterName", LDAPAttrTransform.STRING, null);
   public static final AttrDefn<String> CLUSTER_GUID = new AttrDefn<>(ENVIRONMENT_SETTINGS_CNAME.clusterGuid.cname(), "pae-GUID", LDAPAttrTransform.STRING, null);
   public static final AttrDefn<String> DEPLOYMENT_TYPE = new AttrDefn<>(ENVIRONMENT_SETTINGS_CNAME.deploymentType.cname(), "pae-DeploymentType", LDAPAttrTransform.STRING, null);

   /**
    * Stored mode with default "ON". Through the table below, "ON" appears to API callers as
    * ENABLED.
    */
   public static final AttrDefn<String> STORED_MESSAGE_SECURITY_MODE = new AttrDefn<>("$securityData.messageSecurityMode", "pae-MsgSecMode", LDAPAttrTransform.STRING, "ON");
   /**
    * Pairs each API mode name with its stored value. MIXED and ENHANCED are spelled the same on
    * both sides; only ENABLED/ON and DISABLED/OFF differ.
    */
   public static final MapTransform<String,String> MESSAGE_SECURITY_MODE_TRANSFORM = new MapTransform<>(STORED_MESSAGE_SECURITY_MODE);
   static {
      // API mode name -> stored pae-MsgSecMode value
      MESSAGE_SECURITY_MODE_TRANSFORM.add("ENABLED", "ON");
      MESSAGE_SECURITY_MODE_TRANSFORM.add("DISABLED", "OFF");
      MESSAGE_SECURITY_MODE_TRANSFORM.add("MIXED", "MIXED");
      MESSAGE_SECURITY_MODE_TRANSFORM.add("ENHANCED", "ENHANCED");
   }
   /**
    * All reads and writes of the mode go through MESSAGE_SECURITY_MODE_TRANSFORM, which the static
    * block above fills before this line runs.
    */
   public static final AttrDefn<String> MESSAGE_SECURITY_MODE = new AttrDefn<>(CNAME.securityData.messageSecurityMode.cname(), MESSAGE_SECURITY_MODE_TRANSFORM);

   // The security level is stored separately from the mode and exposed read-only.
   public static final AttrDefn<String> STORED_MESSAGE_SECURITY_STATUS = new AttrDefn<>("$msStatus", "pae-MsgSecLevel", LDAPAttrTransform.STRING, MessageSecurityHandler.MSSecLevel.NOTSET.toString());

   /**
    * Read-only counterpart for the security level. Each API name equals the MSSecLevel constant
    * name and maps to that constant's toString(), so the level can be displayed but not set
    * through this attribute.
    */
   private static final MapReadOnlyTransform<String, String> MESSAGE_SECURITY_STATUS_TRANSFORM = new MapReadOnlyTransform<>(STORED_MESSAGE_SECURITY_STATUS);
   static {
      MESSAGE_SECURITY_STATUS_TRANSFORM.add("NOTSET", MessageSecurityHandler.MSSecLevel.NOTSET.toString());
      MESSAGE_SECURITY_STATUS_TRANSFORM.add("ENHANCED", MessageSecurityHandler.MSSecLevel.ENHANCED.toString());
      MESSAGE_SECURITY_STATUS_TRANSFORM.add("WAITING_FOR_BUS_RESTARTS", MessageSecurityHandler.MSSecLevel.WAITING_FOR_BUS_RESTARTS.toString());
      MESSAGE_SECURITY_STATUS_TRANSFORM.add("PENDING_ENHANCED", MessageSecurityHandler.MSSecLevel.PENDING_ENHANCED.toString());
      MESSAGE_SECURITY_STATUS_TRANSFORM.add("LEAVING_ENHANCED", MessageSecurityHandler.MSSecLevel.LEAVING_ENHANCED.toString());
      MESSAGE_SECURITY_STATUS_TRANSFORM.add("PREPARING_ENHANCED", MessageSecurityHandler.MSSecLevel.PREPARING_ENHANCED.toString());
   }
   /**
    * Exposes the level read-only; its stored default is the NOTSET level.
    */
   public static final AttrDefn<String> MESSAGE_SECURITY_STATUS = new AttrDefn<>(CNAME.securityData.messageSecurityStatus.cname(), MESSAGE_SECURITY_STATUS_TRANSFORM);
   public static final AttrDefn<Boolean> DISALLOW_ENHANCED_SECURITY_MODE = new AttrDefn<>(CNAME.securityData.disallowEnhancedSecurityMode.cname(), "pae-DisallowEnhancedSecurityMode", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);

   /**
    * Key "cs-sessiontimeoutmaximum" in the shared pae-NameValuePair map, held as a string.
    */
   public static final AttrDefn<String> MAX_BROKER_SESSION_LIFETIME_STORED = new AttrDefn<>("$maxBrokerSessionLifetime", new MapEntryTransform(NAME_VALUE_PAIR, "cs-sessiontimeoutmaximum"));
   // This default is 24 hours * 2 days
   private static final IntegerToStringTransform MAX_BROKER_SESSION_LIFETIME_TRANSFORM = new IntegerToStringTransform(MAX_BROKER_SESSION_LIFETIME_STORED, 60*60*24*2);
   /**
    * The default 60*60*24*2 is 172800, the number of seconds in two days.
    */
   public static final AttrDefn<Integer> MAX_BROKER_SESSION_LIFETIME = new AttrDefn<>("$$maxBrokerSessionLifetime", MAX_BROKER_SESSION_LIFETIME_TRANSFORM);

   public static final AttrDefn<String> MIRAGE_SERVER_URL = new AttrDefn<>("$mirageServerURL", "pae-MirageServerURL", LDAPAttrTransform.STRING, null);

   /**
    * Held with a decryptable-string codec. It is private and appears in no entity list, so it is
    * reached only through BackupProtectionTransform.
    */
   private static final AttrDefn<String> BACKUP_PROTECTION = new AttrDefn<>("$backupProtection", "pae-BackupProtection", LDAPAttrTransform.DECRYPTABLE_STRING, null);
   /**
    * Must come after BACKUP_PROTECTION: the transform's constructor reads that field, and static
    * initializers run in source order, so an earlier position would capture null.
    */
   public static final AttrDefn<GlobalSettings.DataRecoveryPasswordData> DATA_RECOVERY_PASSWORD_DATA = new AttrDefn<>(CNAME.dataRecoveryPasswordData.cname(), new BackupProtectionTransform());

   /**
    * The API flag for automatic status updates is stored as pae-widgetPolling.
    */
   private static final AttrDefn<Boolean> AUTO_UPDATE = new AttrDefn<>(CNAME.generalData.enableAutomaticStatusUpdates.cname(), "pae-widgetPolling", LDAPAttrTransform.BOOLEAN, false);
   private static final AttrDefn<Boolean> SEND_DOMAIN_LIST = new AttrDefn<>(CNAME.generalData.sendDomainList.cname(), "pae-SendDomainList", LDAPAttrTransform.BOOLEAN, false);
   /**
    * The next three pairs store string entries in the pae-ClientConfig map and expose them as
    * Booleans that default to FALSE.
    */
   private static final AttrDefn<String> CREDENTIAL_CLEANUP_FOR_HTML_ACCESS_STORED = new AttrDefn<String>("$generalData.enableCredentialCleanupForHTMLAccess", new MapEntryTransform(CLIENT_CONFIG_NAME_VALUE_PAIR, "enableCredentialCleanupForHTMLAccess", emptyMapFactory));
   private static final AttrDefn<Boolean> CREDENTIAL_CLEANUP_FOR_HTML_ACCESS = new AttrDefn<Boolean>(CNAME.generalData.enableCredentialCleanupForHTMLAccess.cname(), new BooleanToStringTransform(CREDENTIAL_CLEANUP_FOR_HTML_ACCESS_STORED, Boolean.FALSE));
   private static final AttrDefn<String> HIDE_SERVER_INFO_CLIENT_STORED = new AttrDefn<String>("$generalData.hideServerInformationInClient", new MapEntryTransform(CLIENT_CONFIG_NAME_VALUE_PAIR, "clientHideServerInformation", emptyMapFactory));
   private static final AttrDefn<Boolean> HIDE_SERVER_INFO_CLIENT = new AttrDefn<Boolean>(CNAME.generalData.hideServerInformationInClient.cname(), new BooleanToStringTransform(HIDE_SERVER_INFO_CLIENT_STORED, Boolean.FALSE));
   private static final AttrDefn<String> HIDE_DOMAIN_LIST_CLIENT_STORED = new AttrDefn<String>("$generalData.hideDomainListInClient", new MapEntryTransform(CLIENT_CONFIG_NAME_VALUE_PAIR, "clientHideDomainList", emptyMapFactory));
   private static final AttrDefn<Boolean> HIDE_DOMAIN_LIST_CLIENT = new AttrDefn<Boolean>(CNAME.generalData.hideDomainListInClient.cname(), new BooleanToStringTransform(HIDE_DOMAIN_LIST_CLIENT_STORED, Boolean.FALSE));
   private static final AttrDefn<Boolean> DISPLAY_PRE_LOGIN_MESSAGE = new AttrDefn<>(CNAME.generalData.displayPreLoginMessage.cname(), "pae-ShowPreLoginMessage", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);

   /**
    * Gateway-side entity with one attribute, backed by the GATEWAY_CONFIG store rather than
    * COMMON_CONFIG; it is attached to GLOBALSETTINGS_ENTITY in the static block below.
    */
   public final static DALEntityDefinition GLOBALSETTINGS_GATEWAY_ENTITY = new DALEntityDefinition(LocalLDAPObjectStoreFactories.GATEWAY_CONFIG,
      REAUTH_SECURE_TUNNEL_AFTER_INTERRUPTION);

   public static final AttrDefn<Boolean> ENABLE_MULTI_FACTOR_RE_AUTH = new AttrDefn<>(CNAME.generalData.enableMultiFactorReAuth.cname(), "pae-EnableMultiFactorReAuth", LDAPAttrTransform.BOOLEAN, Boolean.FALSE);
   /**
    * Stored map pae-RestAuthConfig; only the refresh-token key is exposed here.
    */
   private static final AttrDefn<ChangeTrackingMap<String, String>> REST_AUTH_CONFIG = new AttrDefn<>("$restAuthConfig", "pae-RestAuthConfig", LDAPAttrTransform.CHANGE_TRACKING_MAP, null);
   private static final AttrDefn<String> REFRESH_TOKEN_TIMEOUT_MINUTES_STORED = new AttrDefn<>("$refreshTokenTimeoutStored", new MapEntryTransform(REST_AUTH_CONFIG, "restauth-refresh-token-validity-mins", emptyMapFactory));
   /**
    * The default of 480 minutes is 8 hours; the value sits as a string under
    * "restauth-refresh-token-validity-mins".
    */
   public static final AttrDefn<Integer> REFRESH_TOKEN_TIMEOUT_MINUTES = new AttrDefn<>("$refreshTokenTimeout", new IntegerToStringTransform(REFRESH_TOKEN_TIMEOUT_MINUTES_STORED, 480));

   /**
    * Listed directly in GLOBALSETTINGS_ENTITY as a raw set of strings.
    */
   public static final AttrDefn<Set<String>> CERT_AUTH_MAPPING = new AttrDefn<>("$certAuthMapping", "pae-CertAuthMapping", LDAPAttrTransform.SET, null);

   // Bitmask of selected mappings: bit 0 = LEGACY, bit 1 = CUSTOM, bit 2 = SID.
   public static final AttrDefn<Integer> CERT_AUTH_MAPPING_CONTROL_STORED = new AttrDefn<>("$certAuthMappingControl", "pae-CertAuthMappingControl", LDAPAttrTransform.INT, 0);
   /**
    * Converts the stored bitmask to a set of mapping names and back. For example, stored 5 (binary
    * 101, bits 0 and 2) reads as {SID, LEGACY}.
    */
   public static final AttrDefn<Set<String>> CERT_AUTH_MAPPING_CONTROL = new AttrDefn<>("$certAuthMappingControl", new AbstractSingleAttrTransform<Set<String>, Integer>(CERT_AUTH_MAPPING_CONTROL_STORED) {
      // Decodes by lookup rather than bit arithmetic. A null, 0, negative or above-7 stored value
      // reads as null, never as an empty set.
      @Override
      protected Set<String> get(Integer storedValue) {
         if (storedValue == null) {
            return null;
         }
         switch(storedValue) {
         case 0: // 0 -> 0 0 0
            return null;
         case 1: // 1 -> 0 0 1
            return Set.of("LEGACY");
         case 2: // 2 -> 0 1 0
            return Set.of("CUSTOM");
         case 3: // 3 -> 0 1 1
            return Set.of("CUSTOM", "LEGACY");
         case 4: // 4 -> 1 0 0
            return Set.of("SID");
         case 5: // 5 -> 1 0 1
            return Set.of("SID", "LEGACY");
         case 6: // 6 -> 1 1 0
            return Set.of("SID", "CUSTOM");
         case 7: // 7 -> 1 1 1
            return Set.of("CUSTOM", "LEGACY", "SID");
         default:
            return null;
         }
      }


      // Encodes by comparing against each supported set. Set.equals ignores order, so {"LEGACY",
      // "SID"} also yields 5. Null or any empty set yields 0. A set with any other member, such as
      // "OTHER" or a lower-case "sid", yields null.
      @Override
      protected Integer update(Set<String> newValue, Integer storedValue) {
         if (newValue == null || newValue.equals(Collections.emptySet())) {
            return 0;
         }
         if (newValue.equals(Set.of("LEGACY"))) { // 0 0 1
            return 1;
         } else if (newValue.equals(Set.of("CUSTOM"))) { // 0 1 0
            return 2;
         } else if (newValue.equals(Set.of("CUSTOM", "LEGACY"))) { // 0 1 1
            return 3;
         } else if (newValue.equals(Set.of("SID"))) { // 1 0 0
            return 4;
         } else if (newValue.equals(Set.of("SID", "LEGACY"))) { // 1 0 1
            return 5;
         } else if (newValue.equals(Set.of("SID", "CUSTOM"))) { // 1 1 0
            return 6;
         } else if (newValue.equals(Set.of("SID", "CUSTOM", "LEGACY"))) { // 1 1 1
            return 7;
         }

         // Unsupported combination.
         return null;
      }
   });

   // The attribute "pae-CrlRefreshPeriod" holds the refresh interval of the CRL in minutes.
   public static final AttrDefn<Integer> CRL_REFRESH_PERIOD_MINUTES = new AttrDefn<Integer>("CrlRefreshPeriod", "pae-CrlRefreshPeriod",
                                                                                            LDAPAttrTransform.INT, 60);

   // The attribute "pae-CrlFileMaxSize" holds the maximum size of the CRL in KB.
   public static final AttrDefn<Integer> CRL_FILE_MAX_SIZE_KB = new AttrDefn<Integer>("CrlFolderPath", "pae-CrlFileMaxSize",
                                                                                      LDAPAttrTransform.INT, 1024);

   // The attribute "pae-CrlDistributionPoints" holds the set of all distribution point endpoints.
   public static final AttrDefn<Set<String>> CRL_DISTRIBUTION_POINTS = new AttrDefn<Set<String>>("CrlDistributionPoints",
                                                                               "pae-CrlDistributionPoints", LDAPAttrTransform.SET, null);

   // The attribute "pae-ClientFoldersEnabled" holds a boolean, true if client folders are enabled.
   public static final AttrDefn<Boolean> CLIENT_FOLDERS_ENABLED = new AttrDefn<Boolean>(CNAME.generalData.clientFoldersEnabled.cname(), "pae-ClientFoldersEnabled", LDAPAttrTransform.BOOLEAN, Boolean.TRUE);

   /**
    * Main entity over COMMON_CONFIG. Some attributes also appear in the smaller entities below, so
    * the same stored values are reachable through several definitions.
    */
   public final static DALEntityDefinition GLOBALSETTINGS_ENTITY =
      new DALEntityDefinition(LocalLDAPObjectStoreFactories.COMMON_CONFIG,
            CLIENT_SESSION_TIMEOUT_SECONDS,
            CLIENT_MAX_SESSION_TIME_SECONDS,
            CLIENT_IDLE_SESSION_TIMEOUT_SECONDS,
            DESKTOP_SSO_DISABLE_AFTER_MINUTES,
            CONSOLE_SESSION_TIMEOUT_MINUTES,
            APPLICATION_SSO_DISABLE_AFTER_MINUTES,
            API_SESSION_TIMEOUT_MINUTES,
            PRE_LOGIN_MESSAGE,
            DISPLAY_WARNING_BEFORE_FORCED_LOGOFF,
            FORCED_LOGOFF_TIMEOUT_MINUTES,
            FORCED_LOGOFF_MESSAGE,
            MESSAGE_SECURITY_MODE,
            RDSH_LICENSE_STORAGE_BROKER,
            RDSH_LICENSE_STORAGE_CLIENT,
            MESSAGE_SECURITY_STATUS,
            ENABLE_SERVER_IN_SINGLE_USER_MODE,
            MAX_BROKER_SESSION_LIFETIME,
            MIRAGE_SERVER_URL,
            DATA_RECOVERY_PASSWORD_DATA,
            CACHE_USERNAME_IN_UI,
            ENABLE_HELPDESK,
            AUTO_UPDATE,
            SEND_DOMAIN_LIST,
            CREDENTIAL_CLEANUP_FOR_HTML_ACCESS,
            HIDE_SERVER_INFO_CLIENT,
            HIDE_DOMAIN_LIST_CLIENT,
            DISPLAY_PRE_LOGIN_MESSAGE,
            CLOUD_MANAGED,
            CLIENT_RESTRICTIONS_POLICY,
            CLIENT_RESTERICTION_MESSAGE,
            ENABLE_MULTI_FACTOR_RE_AUTH,
            CLIENT_RESTERICTION_WARNING_MESSAGE,
            DISABLE_AGENT_LOG_COLLECTION,
            DISALLOW_ENHANCED_SECURITY_MODE,
            GATEWAY_CERTFICATES_STORED,
            DISCONNECT_WARNING_TIME_SECONDS,
            DISCONNECT_WARNING_MESSAGE,
            DISCONNECT_MESSAGE,
            DISPLAY_PRE_LOGIN_ADMIN_BANNER,
            PRE_LOGIN_ADMIN_BANNER_HEADER,
            PRE_LOGIN_ADMIN_BANNER_MESSAGE,
            REFRESH_TOKEN_TIMEOUT_MINUTES,
            ENFORCE_CSRF_PROTECTION,
            ENFORCE_E2E_ENCRYPTION,
            CERT_AUTH_MAPPING,
            CERT_AUTH_MAPPING_CONTROL,
            SSO_DISCARD_CONNECTION_TYPE,
            CRL_REFRESH_PERIOD_MINUTES,
            CRL_DISTRIBUTION_POINTS,
            CRL_FILE_MAX_SIZE_KB,
            CLIENT_FOLDERS_ENABLED,
            ENABLE_SYSPREP_DOMAIN_JOIN,
            SAML_KEY_SHARING_ENABLED);
   static {
   	// Nests the gateway entity so the reauthentication attribute is handled together with the main
   	// settings while still being stored through GATEWAY_CONFIG. The block sits after both fields,
   	// so both are already initialized.
   	GLOBALSETTINGS_ENTITY.addEntityDefinition(GLOBALSETTINGS_GATEWAY_ENTITY);
   }

   /**
    * Exposes only the username-caching flag.
    */
   public final static DALEntityDefinition PRELOGON_GLOBALSETTINGS_ENTITY =
         new DALEntityDefinition(LocalLDAPObjectStoreFactories.COMMON_CONFIG,
               CACHE_USERNAME_IN_UI);

   // Forced logoff settings.
   public final static DALEntityDefinition RESOURCESETTINGS_ENTITY =
         new DALEntityDefinition(LocalLDAPObjectStoreFactories.COMMON_CONFIG,
               FORCED_LOGOFF_TIMEOUT_MINUTES,
               FORCED_LOGOFF_MESSAGE,
               DISPLAY_WARNING_BEFORE_FORCED_LOGOFF);

   /**
    * Environment entity with the three cluster attributes; none of them is in
    * GLOBALSETTINGS_ENTITY.
    */
   public final static DALEntityDefinition GLOBALSETTINGS_ENVIRONMENT_ENTITY =
         new DALEntityDefinition(LocalLDAPObjectStoreFactories.COMMON_CONFIG,
               CLUSTER_NAME,
               CLUSTER_GUID,
               DEPLOYMENT_TYPE);

   /**
    * Snapshot settings are keys in the shared pae-NameValuePair map, held as strings. They are
    * grouped only in SESSION_SNAPSHOT_LIFETIME_ENTITY, not in the main entity.
    */
   private static final AttrDefn<String> SESSION_SNAPSHOT_LIFETIME_STORED =
         new AttrDefn<String>(
               "$sessionSnapshotLifetime",
               new MapEntryTransform(
                     NAME_VALUE_PAIR, "cs-sessionSnapshotLifetime", emptyMapFactory));

   private static final AttrDefn<String> SESSION_NUMBER_OF_SNAPSHOTS_STORED =
         new AttrDefn<String>(
               "$sessionNumberOfSnapshots",
               new MapEntryTransform(
                     NAME_VALUE_PAIR, "cs-sessionNumberOfSnapshots", emptyMapFactory));

   /**
    * 10_000 ms is 10 seconds; it serves as the default of SESSION_SNAPSHOT_LIFETIME_TRANSFORM.
    */
   public static final long SESSION_SNAPSHOT_DEFAULT_DURATION_MS = 10_000;
   /**
    * Passed as the default of SESSION_NUMBER_OF_SNAPSHOTS_TRANSFORM.
    */
   public static final int SESSION_NUMBER_OF_SNAPSHOTS_DEFAULT = 6;
   private static final LongToStringTransform SESSION_SNAPSHOT_LIFETIME_TRANSFORM = new LongToStringTransform(SESSION_SNAPSHOT_LIFETIME_STORED, SESSION_SNAPSHOT_DEFAULT_DURATION_MS);
   private static final IntegerToStringTransform SESSION_NUMBER_OF_SNAPSHOTS_TRANSFORM = new IntegerToStringTransform(SESSION_NUMBER_OF_SNAPSHOTS_STORED, SESSION_NUMBER_OF_SNAPSHOTS_DEFAULT);
   public static final AttrDefn<Long> SESSION_SNAPSHOT_LIFETIME = new AttrDefn<Long>("$$sessionSnapshotLifetime", SESSION_SNAPSHOT_LIFETIME_TRANSFORM);
   public static final AttrDefn<Integer> SESSION_NUMBER_OF_SNAPSHOTS = new AttrDefn<Integer>("$$sessionNumberOfSnapshots", SESSION_NUMBER_OF_SNAPSHOTS_TRANSFORM);

   public final static DALEntityDefinition SESSION_SNAPSHOT_LIFETIME_ENTITY =
         new DALEntityDefinition(
               LocalLDAPObjectStoreFactories.COMMON_CONFIG,
               SESSION_SNAPSHOT_LIFETIME,
               SESSION_NUMBER_OF_SNAPSHOTS);

   /**
    * Packs a list of ClientData into a map from client type to one comma-joined string of the form
    * "version,block-<versions>,warn-<versions>", with absent parts left out. It also adds a marker
    * entry recording which default warning versions have already been applied. Reading parses the
    * strings back and merges in any default warning versions not yet recorded.
    */
   private static class ClientRestrictionTransform extends AbstractSingleAttrTransform<List<GlobalSettings.ClientData>, Map<String, String>> {
      private static final String blockSpecifier = "block-";
      private static final String warnSpecifier = "warn-";
      /**
       * Versions every client in the get() list is warned about, until the marker entry shows they
       * have been applied.
       */
      private static final String[] DEFAULT_WARN_VERSIONS = { "5.5.0" };
      /**
       * Marker key written by update() with DEFAULT_WARN_VERSIONS. get() skips it when building
       * entries and uses it to decide which defaults are still new.
       */
      private static final String defaultWarnSpecifier = "clientDefaultWarned";

      public ClientRestrictionTransform(AttrDefn<Map<String, String>> storedAttr) {
         super(storedAttr);
      }

      /**
       * Example: type WINDOWS, version "5.0.0", block "4.0.0", warn "4.5.0" is stored as WINDOWS
       * -> "5.0.0,block-4.0.0,warn-4.5.0". A null version gives "block-4.0.0,warn-4.5.0".
       */
      @Override
      protected Map<String, String> update(List<GlobalSettings.ClientData> newValue, Map<String, String> storedValue) {

         // A null list stores null, not a map holding only the marker.
         if (newValue == null)
               return null;

         Map<String, String> retVal = new HashMap<>();

         for (GlobalSettings.ClientData value : newValue) {

            // Null elements are skipped, so they produce no entry.
            if (value == null)
               continue;

            // The type is the map key, so if two elements share a type, the later one replaces the
            // earlier.
            String clientType = value.type;
            // Nulls are filtered before joining, so absent parts leave no empty fields or stray
            // commas. The literal prefixes match blockSpecifier and warnSpecifier, which get()
            // searches for.
            retVal.put(clientType,
                    Arrays.asList(value.version,
                            Optional.ofNullable(value.blockSpecificVersions)
                                    .map(p -> "block-" + p).orElse(null),
                            Optional.ofNullable(value.warnSpecificVersions)
                                    .map(p -> "warn-" + p).orElse(null))
                            .stream().filter(Objects::nonNull).collect(
                            Collectors.joining(",")));
         }

         // Always written for a non-null list, even an empty one, so the first read after any
         // update treats the current default versions as already applied.
         retVal.put(defaultWarnSpecifier, String.join(",", DEFAULT_WARN_VERSIONS));

         return retVal;
      }

      /**
       * Parses each entry except the marker. It then tops up warn lists with default versions not
       * yet recorded, and adds entries for known client types that have none. A null stored map
       * yields one entry per type in clientsToWarn, each carrying only the default warn versions.
       */
      @Override
      protected List<GlobalSettings.ClientData> get(Map<String, String> storedValue) {

         // Client types eligible for default warnings. A type is removed once it has been seen, so
         // only the types left at the end get a synthetic entry.
         Set<String> clientsToWarn =
         new HashSet<String>() {{
            add("WINDOWS");
            add("MAC");
            add("LINUX");
            add("IOS");
            add("ANDROID");
            add("CHROME");
         }};

         List<GlobalSettings.ClientData> retVal = new ArrayList<>();

         String newVersionsToWarnByDefault = null;
         // Starts from all default versions and drops those already listed under the marker. With
         // the marker holding "5.5.0", the list becomes empty and no defaults are merged.
         List<String> defaultVersionsToWarn = new ArrayList<>(Arrays.asList(DEFAULT_WARN_VERSIONS));
         if (storedValue != null && storedValue.containsKey(defaultWarnSpecifier)) {
            List<String> existingDefaultVersions =
                    Arrays.asList(storedValue.get(defaultWarnSpecifier).split(","));
            defaultVersionsToWarn.removeAll(existingDefaultVersions);
         }

         // When still non-empty, the list is joined once here. Later removals from
         // defaultVersionsToWarn do not change this string.
         if (defaultVersionsToWarn.size() > 0) {
            newVersionsToWarnByDefault = String.join(",", defaultVersionsToWarn);
         }

         if (storedValue != null) {
            for (Map.Entry<String, String> entry : storedValue.entrySet()) {

               // The marker is not a client and gets no ClientData.
               if (entry.getKey().equals(defaultWarnSpecifier))
                  continue;

               GlobalSettings.ClientData clientData =  new GlobalSettings.ClientData();
               clientData.type = entry.getKey();
               StringBuilder builder = new StringBuilder(entry.getValue());
               int index = 0;

               // Boolean.parseBoolean is true only for "true" in any case, so such a value is kept
               // verbatim as the version and block/warn parsing and the default merge are skipped.
               // "false" falls through and, not starting with a digit, leaves version null.
               if (Boolean.parseBoolean(entry.getValue().toLowerCase())) {
                  clientData.version = entry.getValue();
                  retVal.add(clientData);
                  continue;
               }

               // A version is present only when the string starts with a digit. It runs up to the
               // first comma, or to the end: "5.0.0,block-4.0.0" gives "5.0.0", and "block-4.0.0"
               // gives no version.
               if (builder.length() > 0 && Character.isDigit((builder.charAt(0))))
                  clientData.version =
                          builder.substring(0,
                                  (index = builder.indexOf(",")) == -1 ? builder.length()
                                          : index);

               // Takes the text after "block-" and stops one character before "warn-" to drop the
               // joining comma. In "5.0.0,block-4.0.0,warn-4.5.0", "block-" ends at index 12 and
               // "warn-" starts at 18, giving substring(12,17) = "4.0.0".
               if (entry.getValue().contains(blockSpecifier)) {
                  clientData.blockSpecificVersions =
                          builder.substring(
                                  builder.indexOf(blockSpecifier) + blockSpecifier.length(),
                                  (index = builder.indexOf(warnSpecifier)) == -1 ? builder.length()
                                          : index - 1);
               }

               // Everything after "warn-" is the warn list, since update() always places it last.
               if (entry.getValue().contains(warnSpecifier)) {
                  clientData.warnSpecificVersions =
                          builder.substring(
                                  builder.indexOf(warnSpecifier) + warnSpecifier.length());
               }

               // The merge applies only to the six known client types and only while default
               // versions remain.
               if (clientsToWarn.contains(clientData.type) &&
                       defaultVersionsToWarn.size() > 0) {
                  if (clientData.warnSpecificVersions == null) {
                     // A client with no warn list takes the joined default string as is.
                     clientData.warnSpecificVersions = newVersionsToWarnByDefault;
                  } else {
                     // This removal changes the shared list, so once a client's own warn list
                     // covers every default version, the size check skips the merge for clients
                     // processed after it.
                     defaultVersionsToWarn.removeAll(
                             Arrays.asList(clientData.warnSpecificVersions.split(",")));

                     if (defaultVersionsToWarn.size() > 0) {
                        // Example: own list "4.5.0" with "5.5.0" still pending becomes
                        // "4.5.0,5.5.0".
                        StringBuilder warnVersions =
                                new StringBuilder(clientData.warnSpecificVersions);
                        warnVersions.append(",");
                        warnVersions.append(String.join(",", defaultVersionsToWarn));
                        clientData.warnSpecificVersions = warnVersions.toString();
                     }
                  }
               }

               // Removing the type prevents a second, synthetic entry for it below.
               clientsToWarn.remove(clientData.type);

               retVal.add(clientData);
            }
         }

         // Known client types with no stored entry get a ClientData that has only the default warn
         // versions.
         if (newVersionsToWarnByDefault != null) {
            for (String client : clientsToWarn) {
               GlobalSettings.ClientData clientData = new GlobalSettings.ClientData();
               clientData.type = client;
               clientData.warnSpecificVersions = newVersionsToWarnByDefault;
               retVal.add(clientData);
            }
         }

         // Entry order follows HashMap and HashSet iteration order, which is unspecified.
         return retVal;
      }
   }


   /**
    * Converts between DataRecoveryPasswordData and a single stored string of pipe-separated
    * fields: three fields from AdminUtils, then an optional fourth field holding the
    * Base64-encoded hint.
    */
   private static class BackupProtectionTransform extends AbstractTransform<GlobalSettings.DataRecoveryPasswordData> {
      public BackupProtectionTransform() {
         // Declares BACKUP_PROTECTION as the only stored attribute this transform reads and
         // writes.
         super(new AttrDefn<?>[]{BACKUP_PROTECTION});
      }

      /**
       * Never exposes the stored value. It returns the fixed placeholder as the hash, plus the
       * decoded hint when the record has one. With nothing stored, it logs a warning and returns a
       * null hint.
       */
      @Override
      public GlobalSettings.DataRecoveryPasswordData get(DALObjectStore.DALPartialObject po) {

         String hint = null;
         String backupProtection = po.get(BACKUP_PROTECTION);
         if (backupProtection == null) {
            log.warn("No data recovery password set.");
         } else {
            // "[|]" is a character class, so the pipe is matched literally. A record written
            // without a hint splits into 3 parts and yields a null hint.
            String parts[] = backupProtection.split("[|]");

            if (parts.length == 4) {
               // The fourth field holds the Base64-encoded hint.
               try {
                  // A decoding failure is logged at debug level and leaves the hint null; the
                  // placeholder is still returned.
                  hint = com.vmware.vdi.commonutils.Base64.decode(parts[3], "UTF-8");
               } catch (UnsupportedEncodingException e) {
                  log.debug("Failed to decode hint.", e);
               }
            }
         }
         return new GlobalSettings.DataRecoveryPasswordData(RECOVERY_PASSWORD_HASH, hint);
      }

      /**
       * Unpacks the submitted hash and ignores the placeholder value that get() returns. It then
       * checks the length, encodes the hash through AdminUtils, appends the optional hint and
       * writes the whole record. A fault thrown at any step prevents the write.
       */
      @Override
      public void set(DALObjectStore.DALPartialObject po, GlobalSettings.DataRecoveryPasswordData value) {

         byte[] recoveryPasswordSHA256Bytes;
         // try-with-resources closes the DestroyableString once its bytes are copied out. A
         // SecurityManagerException becomes an invalid-argument fault on dataRecoveryPasswordData.
         try (DestroyableString encryptedPassword = CommonUtils.unpackSensitiveData(value.recoveryPasswordSHA256.asArray(), null)) {
            recoveryPasswordSHA256Bytes = encryptedPassword.getBytes();
         } catch (SecurityManagerException ex) {
            throw FaultUtil.createInvalidArgument(
                  CNAME.dataRecoveryPasswordData,
                  "Cannot decrypt recovery password.");
         }
         // Echoing back the placeholder from get() leaves the stored record, hint included,
         // untouched. This check comes before the length check, so the echo returns early without
         // reaching it.
         if (Arrays.equals(RECOVERY_PASSWORD_HASH.asArray(), recoveryPasswordSHA256Bytes)) {
            // The placeholder returned by get() means the password was not changed.
            return;
         }

         // 32 bytes is the length of a SHA-256 digest; any other length is rejected before
         // anything is encoded.
         if (recoveryPasswordSHA256Bytes.length != 32) {
            throw FaultUtil.createInvalidArgument(
                  CNAME.dataRecoveryPasswordData,
                  "Invalid recovery password hash.");
         }


         StringBuilder ldapValue = new StringBuilder();

         try {

            // The hash is Base64-encoded before AdminUtils builds the key and salt fields from it.
            String base64Hash = Base64.encodeToString(recoveryPasswordSHA256Bytes);

            PropertyBag encBackupProtectionInfo =
                  AdminUtils.getEncodedBackupProtectionInfo(base64Hash);




            // Record layout: the public key, private key and salt from the property bag, separated
            // by "|". This order matches the fourth-field position that get() reads.
            ldapValue.append(encBackupProtectionInfo.get("keyK1PubBase64", null));
            ldapValue.append("|");
            ldapValue.append(encBackupProtectionInfo.get("keyK1PriBase64", null));
            ldapValue.append("|");
            ldapValue.append(encBackupProtectionInfo.get("saltBase64", null));

         } catch (AdminException e){
        	 // AdminException becomes an unexpected fault. The finally block zeroes the hash bytes
        	 // whether encoding succeeded or threw.
        	 throw FaultUtil.createUnexpectedFault(e, "Failed to encode password");
         } finally {
			// ensure plain text hash is cleared
			Arrays.fill(recoveryPasswordSHA256Bytes, (byte) 0);
         }

         // Restrict the hint to at most 128 characters.

         if (value.recoveryPasswordHint != null) {
            // String.matches must cover the whole hint, and '.' excludes line terminators. A
            // 129-character hint, or one containing a newline, is rejected, and because this runs
            // before po.set, nothing is written.
            if (!value.recoveryPasswordHint.matches(".{0,128}"))
               throw FaultUtil.createInvalidArgument(CNAME.dataRecoveryPasswordData.cname() + ".recoveryPasswordHint","Invalid value for member.");

            try {
               // The encoded hint becomes the fourth field that get() decodes when the split gives
               // exactly four parts.
               String encodedHint = com.vmware.vdi.commonutils.Base64
                     .encode(value.recoveryPasswordHint, "UTF-8");
               ldapValue.append("|").append(encodedHint);
            } catch (UnsupportedEncodingException e) {
               // If encoding fails, the record is written with three fields, so a later get()
               // returns a null hint.
               log.debug("Failed to encode hint", e);
            }
         }
         // Replaces the stored record in full. A null hint writes three fields, dropping any
         // earlier hint.
         po.set(BACKUP_PROTECTION, ldapValue.toString());
      }
   }
}
