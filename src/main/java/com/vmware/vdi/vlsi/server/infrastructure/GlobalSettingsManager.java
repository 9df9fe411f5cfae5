/*
 * Loads, validates and saves the single global-settings record, its stored gateway certificates
 * and the separate environment-settings record, all through DAL object stores. Each public
 * operation fetches the record with objectStore.get(null), reads or changes the returned partial
 * object, and calls write() to persist it. populateInfo turns stored encodings (minus-one and zero
 * sentinels, seconds) into the policy strings and minute values of GlobalSettingsInfo. update
 * applies the caller's changes on top of a freshly populated copy, runs the reverse mapping, and
 * reports success or failure as events from a finally block. The VDIContext constructor leaves ctx
 * null, which isImageManagementEnabled treats as no image management.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import static com.vmware.vdi.events.enums.EventAttribute.PROP_CERTIFICATE_NAME;
import static com.vmware.vdi.events.enums.EventAttribute.PROP_USER_DISPLAY;
import static com.vmware.vdi.events.enums.EventType.VLSI_GATEWAY_CERTIFICATE_ADDED;
import static com.vmware.vdi.events.enums.EventType.VLSI_GATEWAY_CERTIFICATE_DELETED;
import static com.vmware.vdi.events.enums.EventType.VLSI_GLOBAL_SETTINGS_UPDATED;
import static com.vmware.vdi.events.enums.EventType.VLSI_GLOBAL_SETTINGS_UPDATE_FAILED;
import static com.vmware.vdi.vlsi.server.infrastructure.GlobalSettingsEntityDefinition.*;
import static com.vmware.vdi.vlsi.server.util.FaultUtil.createInvalidArgument;
import static com.vmware.vdi.vlsi.server.util.FaultUtil.createInvalidArgumentWithErrorCode;
import static com.vmware.vdi.vlsi.server.util.FaultUtil.createInvalidRequest;

import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.common.saml.SamlLdapUtil;
import com.vmware.vdi.commonutils.JCA;
import com.vmware.vdi.commonutils.NetworkAddressUtil;
import com.vmware.vdi.commonutils.SslUtils;
import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.AttrFilter;
import com.vmware.vdi.dal.DALContext;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.dal.util.ChangeTrackingMap;
import com.vmware.vdi.dal.util.HashChangeTrackingMap;
import com.vmware.vdi.events.Event;
import com.vmware.vdi.events.client.EventLogger;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.linkedmode.data.Pod;
import com.vmware.vdi.linkedmode.data.TopologyManager;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.messagesecurity.MessageSecurityHandler.MSSecLevel;
import com.vmware.vdi.orchestratorj.keyvault.CertificateValidationResults;
import com.vmware.vdi.orchestratorj.keyvault.KeyVault;
import com.vmware.vdi.orchestratorj.keyvault.KeyVaultException;
import com.vmware.vdi.orchestratorj.keyvault.NativeKeyVault;
import com.vmware.vdi.vlsi.binding.vdi.fault.InvalidArgument;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.GlobalSettings;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.GlobalSettings.ClientData;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.GlobalSettings.ClientRestrictionConfiguration;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.GlobalSettings.EnvironmentSettings;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.GlobalSettings.GatewayCertificateInfo;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.GlobalSettings.GatewayCertificateSpec;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.GlobalSettings.GlobalSettingsInfo;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.GlobalSettings.PreLogonSettings;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.cname.vdi.infrastructure.GlobalSettingsCName.GlobalSettingsInfoCName;
import com.vmware.vdi.vlsi.server.ChangeDescription;
import com.vmware.vdi.vlsi.server.ChangeDescription.ChangeType;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.vmware.vdi.vlsi.server.util.ErrorCodes.ERROR_CODES;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.GlobalSettingsUtil.EnvironmentSettingsUtil;
import com.vmware.vdi.vlsi.server.vdi.infrastructure.GlobalSettingsUtil.GlobalSettingsInfoUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helper class for managing Global settings.
 */
public class GlobalSettingsManager {

   /**
    * Generic mapper between GlobalSettingsInfo fields and entity attributes; read, update and
    * write handle every field that the explicit code below does not derive or convert itself.
    */
   private static final GlobalSettingsInfoUtil UTIL = new GlobalSettingsInfoUtil();
   private static final EnvironmentSettingsUtil GLOBAL_ENV_SETTING_UTIL = new EnvironmentSettingsUtil();
   private static final ViewAPIEventLogger EVENT = new ViewAPIEventLogger();
   private static final GlobalSettingsInfoCName GLOBAL_SETTINGS_INFO_CNAME = new GlobalSettingsInfoCName();
   /**
    * Names allowed inside %...% placeholders of a certificate mapping, matched exactly and
    * case-sensitively by verifyCertAuthMappingName. The two entries ending in a colon match
    * because checkCertAuthMappingFormat splits a placeholder after its colon and keeps the colon
    * on the first piece. The list is also handed to clients as certAuthMappingNames.
    */
   private static final List<String> CERT_AUTH_MAPPING_NAMES = new ArrayList<>(
                          Arrays.asList("subject_dn", "issuer_dn", "subject_key_id",
                                        "serial", "san_dns", "ian_dns", "san_822",
                                        "public_key_sha1", "san_other:", "oid:"));
   private static final Logger log = Logger.getLogger(GlobalSettingsManager.class);

   /**
    * Raw event logger used only by createAndSendEvent for per-attribute change events;
    * whole-object change and failure events go through EVENT instead.
    */
   private final static EventLogger events = new EventLogger();

   /**
    * Global-settings store; depending on the constructor it is bound to the full entity or to the
    * pre-logon entity definition.
    */
   private final DALObjectStore objectStore;
   private final DALObjectStore envStore;
   private final ViewAPIContext ctx;

   /**
    * Builds both stores on the caller's DAL context, so permission checks and event attribution in
    * the public methods use this ctx.
    */
   public GlobalSettingsManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      objectStore = GLOBALSETTINGS_ENTITY.getObjectStore(ctx.getDALContext());
      envStore = GLOBALSETTINGS_ENVIRONMENT_ENTITY.getObjectStore(ctx.getDALContext());
   }

   /**
    * Builds a separate DALContext for each store from the LDAP context and binds objectStore to
    * the pre-logon entity definition; ctx stays null.
    */
   public GlobalSettingsManager(VDIContext vdiContext) {
      ctx = null;
      objectStore = PRELOGON_GLOBALSETTINGS_ENTITY.getObjectStore(new DALContext(vdiContext.getLdapContext()));
      envStore = GLOBALSETTINGS_ENVIRONMENT_ENTITY.getObjectStore(new DALContext(vdiContext.getLdapContext()));
   }

   /**
    * Builds the API view of the stored record: generic fields via UTIL.read, then derived fields
    * overwrite or fill in what the generic read does not cover. update calls this twice and relies
    * on the result for both the baseline and the object to change.
    */
   private GlobalSettingsInfo populateInfo(DALPartialObject po) {
      GlobalSettingsInfo info = new GlobalSettingsInfo();
      UTIL.read(info, GLOBALSETTINGS_ENTITY, po);

      // -1 maps to ALWAYS_ENABLED, 0 to DISABLED, and any other value to DISABLE_AFTER with that
      // many minutes, e.g. 30 gives DISABLE_AFTER and 30. The discard connection type is only
      // translated in the DISABLE_AFTER case.
      int ssoDisabledAfterMinutes = po.get(DESKTOP_SSO_DISABLE_AFTER_MINUTES);
      if (ssoDisabledAfterMinutes == -1) {
         info.generalData.desktopSSOTimeoutPolicy = "ALWAYS_ENABLED";
      } else if (ssoDisabledAfterMinutes == 0) {
         info.generalData.desktopSSOTimeoutPolicy = "DISABLED";
      } else {
         info.generalData.desktopSSOTimeoutPolicy = "DISABLE_AFTER";
         info.generalData.desktopSSOTimeoutMinutes = ssoDisabledAfterMinutes;
         populateDiscardSSOConnectionType(po, info);
      }

      // Same sentinel scheme as the desktop SSO timeout, but with no discard connection type.
      int applicationSSODisabledAfterMinutes = po.get(APPLICATION_SSO_DISABLE_AFTER_MINUTES);
      if (applicationSSODisabledAfterMinutes == -1) {
         info.generalData.applicationSSOTimeoutPolicy = "ALWAYS_ENABLED";
      } else if (applicationSSODisabledAfterMinutes == 0) {
         info.generalData.applicationSSOTimeoutPolicy = "DISABLED";
      } else {
         info.generalData.applicationSSOTimeoutPolicy = "DISABLE_AFTER";
         info.generalData.applicationSSOTimeoutMinutes = applicationSSODisabledAfterMinutes;
      }
      int clientSessionTimeoutSeconds = po.get(CLIENT_SESSION_TIMEOUT_SECONDS);
      // Stored in seconds, shown in minutes; integer division drops any remainder, e.g. 1830
      // seconds gives 30 minutes.
      info.generalData.clientSessionTimeoutMinutes = clientSessionTimeoutSeconds / 60;

      int clientMaxSessionTimeSeconds = po.get(CLIENT_MAX_SESSION_TIME_SECONDS);
      // -1 means no maximum; otherwise seconds become minutes, e.g. 36000 gives TIMEOUT_AFTER with
      // 600. The minutes field is left as UTIL.read set it in the NEVER case.
      if (clientMaxSessionTimeSeconds == -1) {
         info.generalData.clientMaxSessionTimePolicy = "NEVER";
      } else {
         info.generalData.clientMaxSessionTimePolicy = "TIMEOUT_AFTER";
         info.generalData.clientMaxSessionTimeMinutes = clientMaxSessionTimeSeconds / 60;
      }
      int disconnectWarningTimeSeconds = po.get(DISCONNECT_WARNING_TIME_SECONDS);
      // Also stored in seconds; update writes minutes times 60 back, so 300 seconds reads as 5.
      info.generalData.disconnectWarningTime = disconnectWarningTimeSeconds / 60;
      info.generalData.disconnectWarningMessage =
         po.get(DISCONNECT_WARNING_MESSAGE);
      info.generalData.disconnectMessage =
         po.get(DISCONNECT_MESSAGE);


      int clientIdleSessionTimeoutSeconds = po.get(CLIENT_IDLE_SESSION_TIMEOUT_SECONDS);
      // Any non-positive value, including the -1 that update writes for NEVER and a stored 0,
      // reads as NEVER; e.g. 900 seconds gives TIMEOUT_AFTER with 15 minutes.
      if (clientIdleSessionTimeoutSeconds > 0) {
         info.generalData.clientIdleSessionTimeoutPolicy = "TIMEOUT_AFTER";
         info.generalData.clientIdleSessionTimeoutMinutes = clientIdleSessionTimeoutSeconds / 60;
      } else {
         info.generalData.clientIdleSessionTimeoutPolicy = "NEVER";
      }

      info.mirageConfiguration = new GlobalSettings.MirageConfiguration();
      info.mirageConfiguration.url = po.get(MIRAGE_SERVER_URL);
      // There is no separate enabled attribute: the feature counts as enabled exactly when a URL
      // is stored, which is why update writes null to turn it off.
      info.mirageConfiguration.enabled = (info.mirageConfiguration.url != null);

      // Computed live by counting image management streams rather than read from the record.
      info.featureSettings.setEnableImageManagement(isImageManagementEnabled());

      // Reported as false on every read; update rejects any request whose merged value differs
      // from this.
      info.securityData.enableIPSecForSecurityServerPairing = false;

      // Derives a display status from the stored mode and status: mode ENHANCED with status NOTSET
      // shows PREPARING_ENHANCED, status ENHANCED with another mode shows LEAVING_ENHANCED, and
      // NOTSET with another mode shows the stored mode attribute. Any other combination keeps the
      // status UTIL.read produced.
      boolean modeEnhanced = "ENHANCED".equals(info.securityData.messageSecurityMode);
      boolean statusNotset = "NOTSET".equals(info.securityData.messageSecurityStatus);
      boolean statusEnhanced =  "ENHANCED".equals(info.securityData.messageSecurityStatus);

      if (modeEnhanced && statusNotset) {
         info.securityData.messageSecurityStatus = MSSecLevel.PREPARING_ENHANCED.toString();
      } else if (!modeEnhanced && statusEnhanced) {
         info.securityData.messageSecurityStatus = MSSecLevel.LEAVING_ENHANCED.toString();
      } else if (!modeEnhanced && statusNotset) {
         info.securityData.messageSecurityStatus = (String) po.get(MESSAGE_SECURITY_MODE);
      }

      info.securityData.setNoManagedCerts(SslUtils.isNoManagedCertificate());
      
      // The blockAdditionalClients flag is stored as a pseudo client entry whose version holds
      // "true" or "false". The first entry whose lowercased type occurs within the string
      // blockadditionalclients is turned into the boolean and removed from the array, so callers
      // see a flag instead of an extra client entry.
      if (info.clientRestrictionConfiguration != null) {
         info.clientRestrictionConfiguration.blockAdditionalClients = false;
         if (info.clientRestrictionConfiguration.clientData != null) {
            int index = 0;
            for (ClientData clientRestrictionPolicy : info.clientRestrictionConfiguration.clientData) {
              if ("blockadditionalclients".contains(clientRestrictionPolicy.type.toLowerCase())) {
                info.clientRestrictionConfiguration.blockAdditionalClients = Boolean.parseBoolean(
                           clientRestrictionPolicy.version);
                 info.clientRestrictionConfiguration.clientData = (GlobalSettings.ClientData[]) ArrayUtils.remove(
                           info.clientRestrictionConfiguration.clientData, index);
                 // Only the first matching entry is removed; index tracks its position because
                 // ArrayUtils.remove returns a new, shorter array by position.
                 break;
              }
              index++;
            }
         }
      }

      // Built fresh on every read; either array stays null when its attribute is absent, while the
      // allowed names list is attached every time.
      GlobalSettings.CertificateAuthenticationData certAuthData = new GlobalSettings.CertificateAuthenticationData();
      Set<String> certAuthMapping = po.get(CERT_AUTH_MAPPING);
      if (certAuthMapping != null) {
         certAuthData.certAuthMapping = (String[]) certAuthMapping.toArray(new String[0]);
      }
      Set<String> certAuthMappingControl = po.get(CERT_AUTH_MAPPING_CONTROL);
      if (certAuthMappingControl != null) {
         certAuthData.certAuthMappingControl = (String[]) certAuthMappingControl.toArray(new String[0]);
      }
      certAuthData.certAuthMappingNames = (String[]) CERT_AUTH_MAPPING_NAMES.toArray(new String[0]);
      info.securityData.certAuthData = certAuthData;

      // Same pattern as the mapping data: distribution points stay null when the attribute is
      // absent, and the two numeric limits are copied as stored.
      GlobalSettings.CrlPrefetchConfiguration crlPrefetchConfig = new GlobalSettings.CrlPrefetchConfiguration();
      Set<String> crlDistributionPoints = po.get(CRL_DISTRIBUTION_POINTS);
      if (crlDistributionPoints != null) {
         crlPrefetchConfig.distributionPoints = (String[]) crlDistributionPoints.toArray(new String[0]);
      }
      crlPrefetchConfig.refreshPeriodMinutes = po.get(CRL_REFRESH_PERIOD_MINUTES);
      crlPrefetchConfig.fileMaxSizeKb = po.get(CRL_FILE_MAX_SIZE_KB);
      info.securityData.crlPrefetchConfiguration = crlPrefetchConfig;
      
      return info;
   }

   /**
    * Decodes the stored number: 1 is INTERNAL, 2 is EXTERNAL, and every other value, including the
    * 3 written by setSSODiscardConnectionType, is BOTH.
    */
   private static void populateDiscardSSOConnectionType(DALPartialObject po, GlobalSettingsInfo info) {
      int ssoDiscardConnectionType = po.get(SSO_DISCARD_CONNECTION_TYPE);
      if (ssoDiscardConnectionType == 1) {
         info.generalData.ssoDiscardConnectionType = "INTERNAL";
      } else if (ssoDiscardConnectionType == 2) {
         info.generalData.ssoDiscardConnectionType = "EXTERNAL";
      } else {
         info.generalData.ssoDiscardConnectionType = "BOTH";
      }
   }

   /**
    * Requires the view privilege before reading; the returned object is the same derived view that
    * update starts from.
    */
   public GlobalSettingsInfo get() {
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW,
               "Insufficient permission to get global settings");

      DALPartialObject po = objectStore.get(null);

      return populateInfo(po);
   }

   /**
    * Performs no permission check and reads only the username caching flag; the boolean cast
    * unboxes the stored attribute value.
    */
   public PreLogonSettings getPreLogonSettings() {
      DALPartialObject po = objectStore.get(null);
      PreLogonSettings preLogonSettings = new PreLogonSettings();
      preLogonSettings.setEnableUIUsernameCaching((boolean) po.get(CACHE_USERNAME_IN_UI));
      return preLogonSettings;
   }

   /**
    * Performs no permission check; agentLogCollectionAllowed is reported as the inverse of the
    * stored DISABLE_AGENT_LOG_COLLECTION attribute, so a stored true means collection is not
    * allowed.
    */
   public GlobalSettings.FeatureSettings getFeatureSettings() {
      DALPartialObject po = objectStore.get(null);
      GlobalSettings.FeatureSettings featureSettings = new GlobalSettings.FeatureSettings();
      featureSettings.setEnableHelpdesk((boolean) po.get(ENABLE_HELPDESK));
      featureSettings.setEnableImageManagement(isImageManagementEnabled());
      featureSettings.setCloudManaged((boolean) po.get(CLOUD_MANAGED));
      featureSettings.setAgentLogCollectionAllowed(!((boolean)po.get(DISABLE_AGENT_LOG_COLLECTION)));
      featureSettings.setEnableSysprepDomainJoin((boolean) po.get(ENABLE_SYSPREP_DOMAIN_JOIN));
      featureSettings.setSAMLKeySharingEnabled((boolean) po.get(SAML_KEY_SHARING_ENABLED));
      return featureSettings;
   }

   /**
    * Creates a stream store with an empty attribute collection only to count entries; one stream
    * or more counts as enabled.
    */
   private boolean isImageManagementEnabled() {
      if (ctx != null) {
         DALObjectStore imStreamStore =
            LocalLDAPObjectStoreFactories.IMAGE_MANAGEMENT_STREAM
               .createObjectStore(ctx.getDALContext(), AttrDefn.emptyCollection());
         return imStreamStore.count() > 0;
      }
      return false;
   }

   /**
    * Merges the requested MapEntry changes into the current settings, validates cross-field rules,
    * encodes values back into stored form and writes the record once. Any exception, from the
    * permission check onward, leaves success false and produces a failure event in the finally
    * block while the exception itself still propagates to the caller.
    */
   public void update(MapEntry[] updates) {
      boolean success = false;
      GlobalSettingsInfo info = null;
      GlobalSettingsInfo originalInfo = null;
      try {
         PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
               "Insufficient permission to change global settings");

         DALPartialObject po = objectStore.get(null);

         // Populate the entire info object - we need our changes on top of them
         originalInfo = populateInfo(po);
         // A second, independent population: originalInfo must stay untouched as the baseline for
         // transition checks and change events, while UTIL.update mutates this copy.
         info = populateInfo(po);
         // Replaces the display status computed by populateInfo with the stored attribute, so info
         // carries the stored status rather than a PREPARING_ENHANCED or LEAVING_ENHANCED view.
         info.securityData.messageSecurityStatus = po.get(MESSAGE_SECURITY_STATUS);

         // Keys are cname strings; the containsKey checks further down use this map to tell which
         // properties the request actually named, as opposed to values merely carried over from
         // the current record.
         Map<String, Object> updateMap = Util.mapEntryArrayToMap(updates);

         // Apply the updates to the complete info object
         UTIL.update(info, updateMap);

         // Rejected whenever the merged info carries a JMP configuration, before anything is set
         // on the record.
         if (info.jmpConfiguration != null) {
            throw new UnsupportedOperationException("JMP configuration is no longer be supported");
         }

         // Checks the session timeout against the stored broker maximum before any attribute is
         // written.
         validateBrokerSessionTimeout(po, info);

         // populateInfo reports false, so any request that sets this flag to true fails here.
         if (originalInfo.securityData.enableIPSecForSecurityServerPairing
               != info.securityData.enableIPSecForSecurityServerPairing) {
            throw new UnsupportedOperationException("This property cannot be updated since security server"
                  + " is no longer supported. Please use VMware Unified Access Gateway instead.");
         }

         // Encodes the policy back into the sentinel scheme populateInfo decodes; an unrecognised
         // policy string falls to default and leaves the stored value as it was. The minutes are
         // stored as given, with no conversion.
         switch (info.generalData.desktopSSOTimeoutPolicy) {
         case "DISABLE_AFTER":
            po.set(DESKTOP_SSO_DISABLE_AFTER_MINUTES, info.generalData.desktopSSOTimeoutMinutes);
            // The discard connection type is written only for DISABLE_AFTER, matching
            // populateInfo, which reads it only in that case.
            setSSODiscardConnectionType(info, po);
            break;
         case "ALWAYS_ENABLED":
            po.set(DESKTOP_SSO_DISABLE_AFTER_MINUTES, -1);
            break;
         case "DISABLED":
            po.set(DESKTOP_SSO_DISABLE_AFTER_MINUTES, 0);
            break;
         default:
            break;
         }

         // Same encoding as the desktop policy, without a discard connection type.
         switch (info.generalData.applicationSSOTimeoutPolicy) {
         case "DISABLE_AFTER":
            po.set(APPLICATION_SSO_DISABLE_AFTER_MINUTES, info.generalData.applicationSSOTimeoutMinutes);
            break;
         case "ALWAYS_ENABLED":
            po.set(APPLICATION_SSO_DISABLE_AFTER_MINUTES, -1);
            break;
         case "DISABLED":
            po.set(APPLICATION_SSO_DISABLE_AFTER_MINUTES, 0);
            break;
         default:
            break;
         }

         switch (info.generalData.clientMaxSessionTimePolicy) {
         case "NEVER":
            po.set(CLIENT_MAX_SESSION_TIME_SECONDS, -1);
            break;
         case "TIMEOUT_AFTER":
            // Minutes are converted to seconds, e.g. 600 minutes is stored as 36000.
            po.set(CLIENT_MAX_SESSION_TIME_SECONDS, info.generalData.clientMaxSessionTimeMinutes * 60);
            break;
         default:
            break;
         }

         // A missing warning time counts as 0 minutes.
         int disconnectWarningTimeMinutes = info.generalData.disconnectWarningTime == null ? 0 :
                                          info.generalData.disconnectWarningTime;
         // With no maximum session time the warning time is forced to 0 whatever was requested.
         // Otherwise it may equal but not exceed the maximum, e.g. maximum 600 with warning 5
         // stores 300 seconds, while warning 700 is rejected.
         if (info.generalData.clientMaxSessionTimePolicy
               .equals("NEVER")) {
            po.set(DISCONNECT_WARNING_TIME_SECONDS, 0);
         } else {
            if (disconnectWarningTimeMinutes >
                  info.generalData.clientMaxSessionTimeMinutes) {
               throw createInvalidArgumentWithErrorCode(
                     ERROR_CODES.ERROR_DISCONNECT_WARNING_TIME.name(),
                     CNAME.generalData.disconnectWarningTime.cname(),
                     "Disconnect warning time should be less then Client max session time");
            }
            po.set(DISCONNECT_WARNING_TIME_SECONDS, (disconnectWarningTimeMinutes * 60));
         }
         // Disconnect messages are not saved when they equal the default message
         if (!"Your virtual session is going to be logged off. Please save your work."
               .equals(info.generalData.disconnectWarningMessage)) {
            po.set(DISCONNECT_WARNING_MESSAGE, info.generalData.disconnectWarningMessage);
         } else {
            info.generalData.disconnectWarningMessage = null;
         }
         if (!"Your session has expired. Please re-connect to the portal and restart the session."
               .equals(info.generalData.disconnectMessage)) {
            po.set(DISCONNECT_MESSAGE, info.generalData.disconnectMessage);
         } else {
            info.generalData.disconnectMessage = null;
         }
         // NEVER is stored as -1, which populateInfo reads back as NEVER; TIMEOUT_AFTER needs at
         // least one minute, so 0 is rejected rather than silently stored as NEVER.
         switch (info.generalData.clientIdleSessionTimeoutPolicy) {
         case "NEVER":
            po.set(CLIENT_IDLE_SESSION_TIMEOUT_SECONDS, -1);
            break;
         case "TIMEOUT_AFTER":
            if (info.generalData.clientIdleSessionTimeoutMinutes < 1) {
               throw new InvalidArgument(CNAME.generalData.clientIdleSessionTimeoutMinutes.cname(),
                  "must be greater than 0");
            }
            po.set(CLIENT_IDLE_SESSION_TIMEOUT_SECONDS, info.generalData.clientIdleSessionTimeoutMinutes * 60);
            break;
         default:
            break;
         }

         // storeCALOnClient true requires storeCALOnBroker true; a null broker value counts as not
         // true and is rejected in that combination.
         if (BooleanUtils.isNotTrue(info.generalData.storeCALOnBroker) &&
               BooleanUtils.isTrue(info.generalData.storeCALOnClient)) {
            throw createInvalidArgument(CNAME.generalData.storeCALOnBroker,
                  "If the CAL is stored on the client, then it must also be stored on the broker.");
         }

         if (BooleanUtils.isTrue(info.generalData.displayPreLoginMessage) &&
                 StringUtils.isEmpty(info.generalData.preLoginMessage)) {
            throw createInvalidRequest("preLoginMessage cannot be empty when " +
                    "displayPreLoginMessage is set to true.");
         }

         // An enabled configuration must carry a URL that passes validateMirageURL; disabling
         // writes null, which populateInfo reads back as disabled.
         if (info.mirageConfiguration.enabled) {
            validateMirageURL(info.mirageConfiguration.url,
                    CNAME.mirageConfiguration.url);
            po.set(MIRAGE_SERVER_URL, info.mirageConfiguration.url);
         } else {
            po.set(MIRAGE_SERVER_URL, null);
         }

         // Mode transition rules: moving into ENHANCED is refused when the disallow flag or the
         // no-managed-certificates condition holds, leaving ENHANCED is always refused, and
         // leaving ENABLED is refused when the disallow flag is set. Only the final branch, which
         // includes an unchanged mode, removes the stored message security status; an accepted
         // move into ENHANCED keeps it.
         boolean currentModeEnhanced = "ENHANCED".equals(originalInfo.securityData.messageSecurityMode);
         boolean updatedModeEnhanced = "ENHANCED".equals(info.securityData.messageSecurityMode);
         boolean updatedModeEnabled = "ENABLED".equals(info.securityData.messageSecurityMode);
         boolean currentModeEnabled = "ENABLED".equals(originalInfo.securityData.messageSecurityMode);
         boolean disallowEnhancedSecMode = originalInfo.securityData.disallowEnhancedSecurityMode;
         if (!currentModeEnhanced && updatedModeEnhanced) {
            if (disallowEnhancedSecMode || SslUtils.isNoManagedCertificate()) {
               throw createInvalidArgument(CNAME.securityData.messageSecurityMode,
                     "Message security mode cannot be changed to ENHANCED when disallowEnhancedSecurityMode or NoManagedCerts is set.");
            }
         } else if (currentModeEnhanced && !updatedModeEnhanced) {
            throw createInvalidArgument(CNAME.securityData.messageSecurityMode,
                  "Message security mode cannot be changed from ENHANCED");
         } else if (currentModeEnabled && !updatedModeEnabled && disallowEnhancedSecMode) {
            throw createInvalidArgument(CNAME.securityData.messageSecurityMode,
                  "Message security mode cannot be changed from ENABLED to any other mode");
         } else {
            po.remove(STORED_MESSAGE_SECURITY_STATUS);
         }

         // Checked only when the request names cloudManaged; only a cloud admin session may change
         // it, and switching from true to false additionally requires that no pool is cloud
         // managed.
         if (updateMap.containsKey(GLOBAL_SETTINGS_INFO_CNAME.featureSettings.cloudManaged.cname())) {
            if (!ctx.isCloudAdminSession()) {
               throw createInvalidArgument(GLOBAL_SETTINGS_INFO_CNAME.featureSettings.cloudManaged,
                       "Cloud managed value can be changed from cloud-session only");
            }
            boolean currentCloudManaged = originalInfo.featureSettings.cloudManaged;
            boolean updatedCloudManaged = info.featureSettings.cloudManaged;
            if (currentCloudManaged != updatedCloudManaged && !updatedCloudManaged) {
               checkIfCloudManagedDesktopPoolsExists();
            }
         }
         if (updateMap.containsKey(GLOBAL_SETTINGS_INFO_CNAME.featureSettings.SAMLKeySharingEnabled.cname())) {
            // Enabling SAML key sharing requires the whole cluster to be on 2406 or later;
            // disabling it needs no such check.
            if (info.featureSettings.SAMLKeySharingEnabled && !SamlLdapUtil.canShareSamlKeys()) {
               throw createInvalidArgument(GLOBAL_SETTINGS_INFO_CNAME.featureSettings.SAMLKeySharingEnabled,
                       "SAML key sharing feature cannot be enabled " +
                               "because cluster not fully upgraded to version 2406 or later");
            }
            po.set(GlobalSettingsEntityDefinition.SAML_KEY_SHARING_ENABLED,
                   info.featureSettings.SAMLKeySharingEnabled);
         }
         // Written only when the request names the property, so an omitted value leaves the stored
         // attribute untouched here.
         if (updateMap.containsKey(GLOBAL_SETTINGS_INFO_CNAME.featureSettings.enableSysprepDomainJoin.cname())) {
            po.set(ENABLE_SYSPREP_DOMAIN_JOIN, info.featureSettings.enableSysprepDomainJoin);
         }
         // populateInfo removed the blockAdditionalClients entry from clientData. It is appended
         // again below, whether or not the request names clientRestrictionConfiguration.
         if (updateMap.containsKey(CNAME.clientRestrictionConfiguration.cname())) {
            // Validation also appends the blockAdditionalClients pseudo entry when the flag is
            // true; both messages are trimmed only after validation and only when non-empty.
            validateClientRestrictionConfiguration(info.clientRestrictionConfiguration);
            if (StringUtils.isNotEmpty(info.clientRestrictionConfiguration.message)) {
               info.clientRestrictionConfiguration.message = info.clientRestrictionConfiguration.message.trim();
            }

            if (StringUtils.isNotEmpty(info.clientRestrictionConfiguration.warningMessage)) {
               info.clientRestrictionConfiguration.warningMessage
                  = info.clientRestrictionConfiguration.warningMessage.trim();
            }
         } else if (info.clientRestrictionConfiguration != null
               && BooleanUtils.isTrue(info.clientRestrictionConfiguration.blockAdditionalClients)) {
            // When the configuration is null or the flag is false, no pseudo entry is rebuilt, so
            // the written clientData carries none.
            ClientData clientData = new ClientData();
            clientData.type = "blockAdditionalClients";
            clientData.version = "true";
            info.clientRestrictionConfiguration.clientData = ArrayUtils.add(
                     info.clientRestrictionConfiguration.clientData, clientData);
         }
         // Session timeout is converted from minutes to seconds, while the refresh token timeout
         // is stored in minutes unchanged.
         po.set(CLIENT_SESSION_TIMEOUT_SECONDS, info.generalData.clientSessionTimeoutMinutes * 60);
         po.set(REFRESH_TOKEN_TIMEOUT_MINUTES, info.generalData.viewAPISessionTimeoutMinutes);

         // Stays null when the merged info has no mappings; the CUSTOM check below relies on that
         // null.
         Set<String> certAuthMappings = null;
         Set<String> resultSet = new HashSet<>();
         String[] certAuthMappingArray = info.securityData.certAuthData.certAuthMapping;
         if (certAuthMappingArray != null) {
            // The set drops duplicate mappings and loses their order before the format check runs.
            certAuthMappings = new HashSet<>(Arrays.asList(info.securityData.certAuthData.certAuthMapping));
            checkCertAuthMappingFormat(certAuthMappings);
            for (String certAuthMapping : certAuthMappings) {
               // Normalises the prefix: a mapping without any prefix gets X509: added, e.g.
               // %subject_dn% becomes X509:%subject_dn%, and a lowercase x509: prefix is rewritten
               // to X509:.
               if (!certAuthMapping.startsWith("X509:")) {
                  if (!certAuthMapping.startsWith("x509:")) {
                     certAuthMapping = "X509:" + certAuthMapping;
                  } else {
                     certAuthMapping = certAuthMapping.replaceFirst("(?i)^x509:","X509:");
                  }
               }
               resultSet.add(certAuthMapping);
            }
            // The normalised set replaces the stored mappings, and addChangeEvent sends a
            // per-attribute event only when the old and new values differ under Objects.equals.
            po.set(CERT_AUTH_MAPPING, resultSet);
            addChangeEvent("securityData.certAuthData.certAuthMapping",
                    originalInfo.securityData.certAuthData.certAuthMapping,
                    resultSet, ctx);
         }

         Set<String> certAuthMappingControl = null;
         String[] certAuthMappingControlArray = info.securityData.certAuthData.certAuthMappingControl;
         // CUSTOM needs at least one mapping; the mappings come from the merged info, so already
         // stored mappings satisfy the rule when the request changes only the control.
         if (certAuthMappingControlArray != null) {
            certAuthMappingControl = new HashSet<>(Arrays.asList(certAuthMappingControlArray));
            if (certAuthMappingControl.contains("CUSTOM") &&
                            (certAuthMappings == null || certAuthMappings.size() == 0)) {
               throw createInvalidArgumentWithErrorCode(
                            ERROR_CODES.CERT_AUTH_MAPPING_NAME_NULL.name(),
                            CNAME.securityData.certAuthData.certAuthMapping.cname(),
                            "Certificate authentication mapping should not be null or empty if CUSTOM is selected for certificate authentication mapping control");
            }
         }
         // Written even when the merged info has no control array, in which case null is set.
         po.set(CERT_AUTH_MAPPING_CONTROL, certAuthMappingControl);
         addChangeEvent("securityData.certAuthData.certAuthMappingControl",
                    originalInfo.securityData.certAuthData.certAuthMappingControl,
                    certAuthMappingControl, ctx);
         // Each distribution point is validated before anything is set; a null array writes null,
         // and the two limits are copied as given.
         if (info.securityData.crlPrefetchConfiguration != null) {
            Set<String> crlDistributionPoint = null;
            String[] crlDistributionPointArray = info.securityData.crlPrefetchConfiguration.distributionPoints;
            if (crlDistributionPointArray != null) {
               crlDistributionPoint = new HashSet<>(Arrays.asList(crlDistributionPointArray));
               crlDistributionPoint.forEach(this::validateCrlDistributionPoint);
            }
            po.set(CRL_DISTRIBUTION_POINTS, crlDistributionPoint);
            po.set(CRL_REFRESH_PERIOD_MINUTES,
                    info.securityData.crlPrefetchConfiguration.refreshPeriodMinutes);
            po.set(CRL_FILE_MAX_SIZE_KB, info.securityData.crlPrefetchConfiguration.fileMaxSizeKb);
         }

         // Generic fields are written after the explicit sets, and po.write then persists every
         // change in a single write.
         UTIL.write(info, GLOBALSETTINGS_ENTITY, po);

         po.write();
         // Set only after the write has returned, so a failure in write itself still produces the
         // failure event.
         success = true;
      } finally {
         if (success) {
            // The success event compares the baseline and the merged info through UTIL to describe
            // what changed.
            EVENT.createAndSendChanges(VLSI_GLOBAL_SETTINGS_UPDATED, ctx, UTIL, originalInfo, info);
         } else {
            EVENT.createAndSend(VLSI_GLOBAL_SETTINGS_UPDATE_FAILED, ctx, null);
         }
      }
   }

   /**
    * Validates the crl distribution point url.
    * Throws InvalidArgument if the url is not of http scheme
    * or does not point to a .crl or .pem file.
    *
    * @param cdpUrl - Url of crl distribution point
    */
   private void validateCrlDistributionPoint(String cdpUrl) {
      try {
         URI url = NetworkAddressUtil.getURIWithScheme(cdpUrl);
         if (!"http".equalsIgnoreCase(url.getScheme())) {

            throw createInvalidArgumentWithErrorCode(
                         ERROR_CODES.CRL_DISTRIBUTION_POINTS_SCHEME_INCORRECT.name(),
                         CNAME.securityData.crlPrefetchConfiguration.distributionPoints.cname(),
                         "Only http scheme urls are supported.");
         }
         if (!(url.getPath().toLowerCase().endsWith(".crl") ||
                    url.getPath().toLowerCase().endsWith(".pem"))) {
            throw createInvalidArgumentWithErrorCode(
                         ERROR_CODES.CRL_DISTRIBUTION_POINTS_FILE_INCORRECT.name(),
                         CNAME.securityData.crlPrefetchConfiguration.distributionPoints.cname(),
                         "Only crl and pem extension files are supported.");
         }
      } catch (URISyntaxException exp) {
         throw createInvalidArgumentWithErrorCode(
                      ERROR_CODES.CRL_DISTRIBUTION_POINTS_INCORRECT.name(),
                      CNAME.securityData.crlPrefetchConfiguration.distributionPoints.cname(),
                      exp.getReason());
      }
   }

   /**
    * Encodes INTERNAL as 1, EXTERNAL as 2, and anything else, null included, as 3, which
    * populateInfo decodes as BOTH.
    */
   private static void setSSODiscardConnectionType(GlobalSettingsInfo info, DALPartialObject po) {
      if ("INTERNAL".equals(info.generalData.ssoDiscardConnectionType)) {
         po.set(SSO_DISCARD_CONNECTION_TYPE, 1);
      } else if ("EXTERNAL".equals(info.generalData.ssoDiscardConnectionType)) {
         po.set(SSO_DISCARD_CONNECTION_TYPE, 2);
      } else {
         po.set(SSO_DISCARD_CONNECTION_TYPE, 3);
      }
   }

   /**
    * Checks every client entry: at least one of version, blocked versions and warned versions must
    * be non-blank, version and blocked versions are mutually exclusive, and the specific-version
    * lists are refused for two client types. When blockAdditionalClients is true the pseudo entry
    * is appended and the array replaced; otherwise the array is left as given. The warning
    * suppression covers the anonymous list subclass built inside the loop.
    */
   @SuppressWarnings("serial")
   private void validateClientRestrictionConfiguration(ClientRestrictionConfiguration
                                                       clientRestrictionConfiguration) {
      List<ClientData> clientDataList = new ArrayList<>();
      if (clientRestrictionConfiguration.clientData != null) {
         Collections.addAll(clientDataList, clientRestrictionConfiguration.clientData);
         for (ClientData clientData : clientDataList) {
            String version = clientData.version;
            String blockedVersions = clientData.blockSpecificVersions;
            String warnedVersions = clientData.warnSpecificVersions;
            if (StringUtils.isBlank(version) && StringUtils.isBlank(blockedVersions) &&
                          StringUtils.isBlank(warnedVersions)) {
               throw createInvalidArgumentWithErrorCode(ERROR_CODES.CLIENT_VERSION_EMPTY.name(),
                  CNAME.clientRestrictionConfiguration.clientData.cname(),
                  "Client version cannot be empty when client type is provided");
            }
            // A minimum version and a list of blocked versions cannot be combined in one entry,
            // though either may be combined with warned versions.
            if (!StringUtils.isBlank(version) && !StringUtils.isBlank(blockedVersions)) {
               throw createInvalidArgumentWithErrorCode(ERROR_CODES.CLIENT_RESTRICTION_CATEGORY_CONFLICT.name(),
                  CNAME.clientRestrictionConfiguration.clientData.cname(),
                  "Range based and specific blocked client versions cannot be configured together");
            }

            if (!StringUtils.isBlank(version)) {
               validateVersionFormat(version);
            }

            if (!StringUtils.isBlank(blockedVersions) || !StringUtils.isBlank(warnedVersions)) {
               String clientType = clientData.type;
               // Anonymous subclass with an instance initializer, rebuilt on every loop pass; the
               // type match below ignores case.
               List<String> unsupportedClientTypes  = new ArrayList<String>() {
                  {
                     add("HTMLACCESS");
                     add("WINSTORE");
                  }
               };
               if (unsupportedClientTypes.stream().anyMatch(clientType::equalsIgnoreCase)) {
                  throw createInvalidArgumentWithErrorCode(ERROR_CODES.CLIENT_RESTRICTION_NOT_ALLOWED.name(),
                     CNAME.clientRestrictionConfiguration.clientData.cname(),
                     "blockSpecificVersions and warnSpecificVersions property cannot be used with " +
                     "the specified client type");
               }
            }

            if (!StringUtils.isBlank(blockedVersions)) {
               // The limit of -1 keeps empty pieces, so a trailing or doubled comma such as
               // "5.0,,6.0" yields an empty version and fails the format check.
               Stream.of(blockedVersions.split(",", -1))
               .map(String::trim).forEach(this::validateVersionFormat);
            }

            if (!StringUtils.isBlank(warnedVersions) ) {
               // Each warned version is checked against this entry's own minimum version and
               // blocked list; the blocked list has already passed its own format check above.
               Stream.of(warnedVersions.split(",", -1))
               .map(String::trim).forEach((p) ->
                       validateWarningVersions(p, version, blockedVersions));
            }
         }
      }
      // The appended entry uses the same type and version text that populateInfo later recognises
      // and strips back out.
      if (BooleanUtils.isTrue(clientRestrictionConfiguration.blockAdditionalClients)) {
         ClientData clientData = new ClientData();
         clientData.type = "blockAdditionalClients";
         clientData.version = "true";
         clientDataList.add(clientData);
         clientRestrictionConfiguration.clientData = clientDataList.stream()
                  .toArray(ClientData[]::new);
      }
   }

    /**
     * Validates if client version is non-empty and contains only numerics
     *
     * @param version - client version
     */
   private void validateVersionFormat(String version) {
      // Dots are removed before the digit check, so 8.10.2 passes as 8102 while 8.x fails; more
      // than two dots fails, e.g. 8.1.2.3.
      if (StringUtils.isBlank(version)) {
         throw createInvalidArgumentWithErrorCode(ERROR_CODES.CLIENT_VERSION_EMPTY.name(),
                           CNAME.clientRestrictionConfiguration.clientData.cname(),
                           "Client version cannot be empty when client type is provided");
      }
      if (!StringUtils.isNumeric(version.replace(".", ""))) {
         throw createInvalidArgumentWithErrorCode(ERROR_CODES.CLIENT_VERSION_NONNUMERIC.name(),
                           CNAME.clientRestrictionConfiguration.clientData.cname(),
                           "Client version can only accept numeric values");
      }
      if (StringUtils.countMatches(version, ".") > 2) {
         throw createInvalidArgumentWithErrorCode(ERROR_CODES.CLIENT_VERSION_INVALID.name(),
                           CNAME.clientRestrictionConfiguration.clientData.cname(),
                           "Client versions can be specified only upto subminor version");
      }
   }

   /**
    * Validates if warning versions conflict with minimum allowed version
    * or with specific blocked versions.
    *
    * @param warnVersion - warning version
    * @param minVersionAllowed - minimum client version allowed
    * @param blockedVersions - comma-separated blocked client versions
    */
    private void validateWarningVersions(String warnVersion,
       String minVersionAllowed, String blockedVersions) {

       // A warned version conflicts when Util.compareVersions ranks it below the entry's minimum
       // version, or when it compares equal to any blocked version.
       validateVersionFormat(warnVersion);
       if ((!StringUtils.isBlank(minVersionAllowed) &&
             Util.compareVersions(warnVersion, minVersionAllowed) < 0) ||
             (!StringUtils.isBlank(blockedVersions) &&
                   Stream.of(blockedVersions.split(","))
               .map(String::trim).anyMatch((p -> {
                  if (Util.compareVersions(p, warnVersion) == 0) {
                     return true;
                  }
                  return false;
               }
             )))) {
          throw createInvalidArgumentWithErrorCode(
                   ERROR_CODES.CLIENT_WARN_BLOCK_VERSION_CONFLICT.name(),
                   CNAME.clientRestrictionConfiguration.clientData.cname(),
                   "The same client version cannot be used for showing warning message "
                   + "and restricting access to client");
       }
    }

   /**
    * Verifies if there are cloud managed desktop pools prior to
    * cloudManaged attribute being changed from true to false.
    *
    * @throws InvalidArgument - if there are one or more cloud managed desktop pools
    */
   private void checkIfCloudManagedDesktopPoolsExists() {
      // Counts pools whose CLOUD_MANAGED attribute equals true; any positive count fails with the
      // count in the message, e.g. 3 desktop pools.
      DALObjectStore desktopPoolStore =
            LocalLDAPObjectStoreFactories.POOL.createObjectStore(ctx.getDALContext(),
                    AttrDefn.emptyCollection());
      int count = desktopPoolStore.countWithFilter(AttrFilter.Equals(DesktopEntityDefinition.CLOUD_MANAGED, true));
      if (count > 0) {
         String error = String.format("Cloud managed value cannot be changed as there are " +
                 "%d desktop pools of the environment being cloud managed.", count);

         throw createInvalidArgument(GLOBAL_SETTINGS_INFO_CNAME.featureSettings.cloudManaged, error);
      }
   }

   /**
    * Performs no permission check. FIPS and IP mode come from process-wide utilities, and IPv6 is
    * reported whenever the host is not IPv4-only. The local pod name is set only when federation
    * is initialised and a current pod exists.
    */
   public EnvironmentSettings getEnvironmentSettings() {
      EnvironmentSettings settings = new EnvironmentSettings();
      settings.setFipsModeEnabled(JCA.isFips());
      if (NetworkAddressUtil.isIPv4Only()) {
         settings.setIpMode("IPv4");
      } else {
         settings.setIpMode("IPv6");
      }
      DALPartialObject po = envStore.get(null);
      GLOBAL_ENV_SETTING_UTIL.read(settings, GLOBALSETTINGS_ENVIRONMENT_ENTITY, po);
      if (FederationUtil.isPodFederationInitialized()) {
         TopologyManager tm = new TopologyManager();
         Pod localPod = tm.getCurrentPod();
         if (localPod != null) {
            settings.setLocalPodName(localPod.getFriendlyName());
         }
      }
      // Offset of the JVM's default zone right now, in seconds, e.g. UTC+05:30 gives 19800.
      settings.setTimezoneOffset(ZonedDateTime.now().getOffset().getTotalSeconds());
      return settings;
   }

   /**
    * Public and static so other callers can check the same rule: the scheme must be one of two
    * accepted values, compared case-insensitively, and an explicit port is required because
    * getPort returns -1 when the URI has none.
    */
   public static void validateMirageURL(String url, CName<String> cname) {
      try {
         URI uri = NetworkAddressUtil.getURIWithScheme(url);
         if (!StringUtils.equalsIgnoreCase(uri.getScheme(), "mirage") &&
             !StringUtils.equalsIgnoreCase(uri.getScheme(), "mirages")) {
            throw createInvalidArgument(cname, "Protocol (scheme) must be mirage or mirages");
         }
         if (uri.getPort() == -1) {
            throw createInvalidArgument(cname, "A port must be specified");
         }
      } catch (URISyntaxException use) {
         throw createInvalidArgument(cname, use.getReason());
      }
   }

   /**
    * The stored maximum is in seconds and is converted to minutes, e.g. 36000 allows up to 600;
    * 601 is rejected, 600 is accepted. An idle timeout longer than the session timeout only logs a
    * warning.
    */
   private void validateBrokerSessionTimeout(DALPartialObject po, GlobalSettingsInfo info) {
      String cname = CNAME.generalData.clientSessionTimeoutMinutes.cname();
      int clientSessionTimeoutMaxDefaultMinutes =
            (Integer) po.get(MAX_BROKER_SESSION_LIFETIME) / 60;
      if (info.generalData.clientSessionTimeoutMinutes > clientSessionTimeoutMaxDefaultMinutes) {
         throw new InvalidArgument(cname, " cannot be more than cs-sessiontimeoutmaximum");
      }
      if ((info.generalData.clientIdleSessionTimeoutMinutes != null) &&
          (info.generalData.clientIdleSessionTimeoutMinutes > 0) &&
          (info.generalData.clientSessionTimeoutMinutes < info.generalData.clientIdleSessionTimeoutMinutes)) {
         log.warn("A user idle timeout of {} minutes may lead to resource exhaustion",
               info.generalData.clientIdleSessionTimeoutMinutes);
      }
   }

   /**
    * Requires the manage privilege, checks the spec, parses and validates the PEM, refuses a
    * duplicate name or a duplicate certificate, then writes the updated map and sends an added
    * event naming the user and the certificate.
    */
   public void addGatewayCertificate(GatewayCertificateSpec spec) {
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
            "Insufficient permission to add gateway certificate");

      validateGatewayCertificateSpec(spec);
      X509Certificate gatewayCertificateInput = null;
      // Only CertificateException is caught here, so faults thrown by validateGatewayCertificate
      // pass through unchanged.
      try {
         gatewayCertificateInput =
               Utility.convertBase64PemToX509Certificate(spec.certificate);
         validateGatewayCertificate(gatewayCertificateInput);
      } catch (CertificateException e) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(
               ERROR_CODES.GATEWAY_CERTIFICATE_INVALID.name(),
               GATEWAY_CERTIFICATE_SPEC_CNAME.certificate.cname(),
               "Invalid certificate");
      }

      DALPartialObject po = objectStore.get(null);
      @SuppressWarnings("unchecked")
      ChangeTrackingMap<String, String> gatewayCertificates =
         po.get(GlobalSettingsEntityDefinition.GATEWAY_CERTFICATES_STORED);
      // A record with no stored map starts an empty one; the name check runs only against an
      // existing map, since a new one has nothing to clash with.
      if (gatewayCertificates == null) {
         gatewayCertificates = new HashChangeTrackingMap<String, String>();
      } else if (gatewayCertificates.get(spec.certificateName) != null) {
               throw FaultUtil.createInvalidArgumentWithErrorCode(
                     ERROR_CODES.GATEWAY_CERTIFICATE_NAME_ALREADY_EXISTS.name(),
                     GATEWAY_CERTIFICATE_SPEC_CNAME.certificateName.cname(),
                     "Certificate name already exists. Remove and try adding again");
      }

      // Rejects the same certificate content even when it is stored under a different name.
      validateIfCertificateAlreadyPresent(gatewayCertificateInput, gatewayCertificates);

      gatewayCertificates.put(spec.certificateName, spec.certificate);
      // The modified change-tracking map is set back on the partial object before write, so the
      // added entry is persisted.
      po.set(GlobalSettingsEntityDefinition.GATEWAY_CERTFICATES_STORED, gatewayCertificates);
      po.write();
      String userName = ctx.getVDIContext().getUserContext().getUserName();

      Map<EventAttribute, String> attrs = new EnumMap<>(EventAttribute.class);
      attrs.put(PROP_USER_DISPLAY, userName);
      attrs.put(PROP_CERTIFICATE_NAME, spec.certificateName);
      EVENT.createAndSend(VLSI_GATEWAY_CERTIFICATE_ADDED, ctx, attrs);
   }

   /**
    * Validates the certificate as a one-element chain with no extra trust anchors passed. A
    * self-signed certificate must not be expired and must verify against its own public key;
    * isValid is not consulted on that path. Any other certificate must pass chain validation, and
    * the failure reasons are logged. A KeyVaultException becomes an unexpected fault instead of an
    * invalid argument.
    */
   private void validateGatewayCertificate(X509Certificate gatewayCertificate) {
      KeyVault keyVault = new NativeKeyVault();
      X509Certificate[] certificates = new X509Certificate[] {gatewayCertificate};
      try {
         CertificateValidationResults results = keyVault.validateCertificateChain(certificates, null);
         if (results.isSelfSigned()) {
            if (results.isExpired()) {
               log.error("Invalid Gateway certificate:Self signed Certificate is expired");
               throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.GATEWAY_CERTIFICATE_EXPIRED.name(),
                     GATEWAY_CERTIFICATE_SPEC_CNAME.certificate.cname(),
                     "gateway self signed certificate is expired");
            }
            try {
               gatewayCertificate.verify(gatewayCertificate.getPublicKey());
            } catch (Exception e) {
               log.error("invalid Gateway certificate: self signed certificate might get tampered");
               throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.GATEWAY_CERTIFICATE_INVALID.name(),
                     GATEWAY_CERTIFICATE_SPEC_CNAME.certificate.cname(),
                     "Invalid certificate");
            }
         } else if (!results.isValid()) {
           StringBuilder msg = new StringBuilder("ValidateCertificateChain Result: ");
           msg.append(results.getValidationResult());
           msg.append(", EndEntityReasons: ").append(results.getEndEntityInvalidReasons());
           msg.append(", ChainReasons: ").append(results.getChainInvalidReasons());
           msg.append(", WeakCryptoReasons: ").append(results.getStrongCryptoValidationError());
           log.error("invalid Gateway Certificate :"+ msg.toString());
           throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.GATEWAY_CERTIFICATE_INVALID.name(),
                 GATEWAY_CERTIFICATE_SPEC_CNAME.certificate.cname(),
                 "Invalid certificate");
         }
      } catch (KeyVaultException e) {
         throw FaultUtil.createUnexpectedFaultWithErrorCode(
               ERROR_CODES.UNABLE_TO_VALIDATE_GATEWAY_CERTIFICATE.name(),
               "Unable to validate the gateway certificate.");
      }
   }

   /**
    * Parses each stored PEM and compares it with the new certificate using X509Certificate.equals,
    * which compares encoded forms. An entry that fails to parse is logged and skipped; a match
    * throws out of the lambda and stops the iteration.
    */
   private void validateIfCertificateAlreadyPresent(X509Certificate certificate, Map<String, String> values) {
      values.forEach((name, cert) -> {
         try {
            if (Utility.convertBase64PemToX509Certificate(cert).equals(certificate)) {
               throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.GATEWAY_CERTIFICATE_ALREADY_EXISTS.name(),
                     GATEWAY_CERTIFICATE_SPEC_CNAME.certificate.cname(),
                     "Certificate already exists with key "+ name);
            }
         } catch (CertificateException e) {
            log.error("Exception for gateway certificate: {}", name);
         }
         });
   }

   /**
    * Both fields are logged at trace level before the blank checks, which reject an empty name
    * first and then empty certificate content.
    */
   private void validateGatewayCertificateSpec(GatewayCertificateSpec spec) {
      log.trace("Certificate Name: {}", spec.certificateName);
      log.trace("Certificate: {}", spec.certificate);

      if (StringUtils.isBlank(spec.certificateName)) {
         throw createInvalidArgument(GATEWAY_CERTIFICATE_SPEC_CNAME.certificateName,
                "Certificate name cannot be empty");
      }

      if (StringUtils.isBlank(spec.certificate)) {
         throw createInvalidArgument(GATEWAY_CERTIFICATE_SPEC_CNAME.certificate,
                "Certificate cannot be empty");
      }
   }

   /**
    * Requires the view privilege and returns an empty array when nothing is stored. Entries that
    * fail to parse, or parse to null, are left out, so the result can be shorter than the stored
    * map. The common name field receives the full subject DN string.
    */
   public GatewayCertificateInfo[] listGatewayCertificate() {
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW,
                  "Insufficient permission to get list of gateway certificates");

      DALPartialObject po = objectStore.get(null);
      @SuppressWarnings("unchecked")
      ChangeTrackingMap<String, String> gatewayCertificateMap
               = po.get(GlobalSettingsEntityDefinition.GATEWAY_CERTFICATES_STORED);
       if (gatewayCertificateMap == null || gatewayCertificateMap.isEmpty()) {
         return new GatewayCertificateInfo[0];
       }

       List<GatewayCertificateInfo> certificateInfoList = new ArrayList<>();
       gatewayCertificateMap.forEach((certificateNameKey, certificateContent) -> {
         GatewayCertificateInfo gatewayCertificateInfo = new GatewayCertificateInfo();
         try {
            X509Certificate x509Certificate = Utility.convertBase64PemToX509Certificate(certificateContent);
            if (x509Certificate != null) {
               gatewayCertificateInfo.setCertificateName(certificateNameKey);
               gatewayCertificateInfo.setCommonName(x509Certificate.getSubjectDN().toString());
               gatewayCertificateInfo.setExpiryDate(Util.toCalendar(x509Certificate.getNotAfter()));
               gatewayCertificateInfo.setIssuer(x509Certificate.getIssuerDN().toString());
               gatewayCertificateInfo.setSerialNum(x509Certificate.getSerialNumber().toString());
               certificateInfoList.add(gatewayCertificateInfo);
            }
         } catch (CertificateException e) {
            log.error("Exception parsing certificate: {}", certificateNameKey);
         }
      });

       return certificateInfoList.toArray(new GatewayCertificateInfo[certificateInfoList.size()]);
   }

   /**
    * Requires the manage privilege; a missing map or an unknown name is reported as not existing.
    */
   public void deleteGatewayCertificate(String certificateName) {
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
               "Insufficient permission to change global settings");
      log.trace("Certificate Name: {}", certificateName);
      DALPartialObject po = objectStore.get(null);
      @SuppressWarnings("unchecked")
      ChangeTrackingMap<String, String> gatewayCertificateMap
               = po.get(GlobalSettingsEntityDefinition.GATEWAY_CERTFICATES_STORED);
      // remove runs inside the condition, so the entry is already gone from the tracking map when
      // the else branch sets and writes it.
      if (gatewayCertificateMap == null || gatewayCertificateMap.remove(certificateName) == null) {
         throw FaultUtil.createInvalidArgumentWithErrorCode(ERROR_CODES.GATEWAY_CERTIFICATE_NOT_EXISTS.name(),
               GATEWAY_CERTIFICATE_SPEC_CNAME.certificateName.cname(),
               "Certificate doesn't exist");
      } else {
         po.set(GlobalSettingsEntityDefinition.GATEWAY_CERTFICATES_STORED, gatewayCertificateMap);
         po.write();
         String userName = ctx.getVDIContext().getUserContext().getUserName();

         Map<EventAttribute, String> attrs = new EnumMap<>(EventAttribute.class);
         attrs.put(PROP_USER_DISPLAY, userName);
         attrs.put(PROP_CERTIFICATE_NAME, certificateName);
         EVENT.createAndSend(VLSI_GATEWAY_CERTIFICATE_DELETED, ctx, attrs);
      }
   }

   /**
    * A mapping made only of an x509 prefix and colons, such as X509: or x509::, is rejected.
    * Otherwise every %...% placeholder must start with an allowed name; splitting after each colon
    * keeps the colon on the first piece, so oid:abc is checked as oid:, while %% gives an empty
    * name and fails. Text outside placeholders is not checked, and a mapping without placeholders
    * passes.
    */
   public static void checkCertAuthMappingFormat(Set<String> certAuthMappings) {
      Pattern pattern1 = Pattern.compile("^(x|X)509:+$");
      Pattern pattern2 = Pattern.compile("%([^%]*)%");
      for (String certAuthMapping: certAuthMappings) {
         Matcher matcher1 = pattern1.matcher(certAuthMapping);
         if (!matcher1.matches()) {
            Matcher matcher2 = pattern2.matcher(certAuthMapping);
            while (matcher2.find()) {
               String[] mappingNames = matcher2.group(1).split("(?<=:)");
               verifyCertAuthMappingName(mappingNames[0]);
            }
         } else {
            throw createInvalidArgumentWithErrorCode(
                         ERROR_CODES.CERT_AUTH_MAPPING_FORMAT_ERROR.name(),
                         CNAME.securityData.certAuthData.certAuthMapping.cname(),
                         "Certificate authentication mapping is not in correct format");
         }
      }
   }

   /**
    * Membership is exact and case-sensitive, so Subject_DN is rejected.
    */
   public static void verifyCertAuthMappingName(String key) {
      if (!CERT_AUTH_MAPPING_NAMES.contains(key)) {
         throw createInvalidArgumentWithErrorCode(
                      ERROR_CODES.CERT_AUTH_MAPPING_NAME_INCORRECT.name(),
                      CNAME.securityData.certAuthData.certAuthMapping.cname(),
                      "Invalid certificate authentication mapping name.");
      }
   }

   /**
    * When the values differ under Objects.equals, sends one MODIFY event carrying the string
    * forms, where a null value becomes the text null; equal values send nothing.
    */
   public static void addChangeEvent(String propertyName, Object oldValue,
               Object newValue, ViewAPIContext ctx) {
      ChangeDescription change = null;
      if (!Objects.equals(oldValue, newValue)) {
         change = new ChangeDescription(propertyName,
               ChangeDescription.ChangeType.MODIFY,
               Objects.toString(oldValue), Objects.toString(newValue));
      }
      if (change != null) {
         createAndSendEvent(VLSI_GLOBAL_SETTINGS_UPDATED, change, ctx);
      }
   }

   /**
    * The event carries the user display name, the MODIFY type, the attribute name and only the new
    * value; the old value in the description is not included.
    */
   public static void createAndSendEvent(EventType eventType, ChangeDescription change,
               ViewAPIContext ctx) {
      Event event = events.create(eventType);
      event.put("UserDisplayName", ctx.getVDIContext().getUserContext().getUserDisplayName());
      event.put("AttrChangeType", ChangeType.MODIFY.name());
      event.put("AttrName", change.getName());
      event.put("AttrValue", change.getNewValue());
      events.send(event);
   }

}
