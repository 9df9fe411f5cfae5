/*
 * Reads and changes the cluster's license state for the remote API. get() combines a directory
 * license check with the current license mode into a LicenseInfo. It hides the key, edition, mode
 * and dates unless the caller may view global configuration. The four write methods each check a
 * privilege first, then call the license utilities with the directory context and base DN from the
 * shared ViewAPIContext. Each emits an audit event from a finally block; set emits it only for a
 * non-blank key. The event type starts as the failure type and switches to success only after the
 * write returns. A non-subscription key without an expiration date is stored with the local
 * server's version as consent, and get() compares the stored consent with that same version.
 */
package com.solbevo.vdi.vlsi.server.infrastructure;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.license.InvalidClusterGuidException;
import com.solbevo.vdi.common.winauth.license.InvalidStateException;
import com.solbevo.vdi.common.winauth.license.KeyNotFoundException;
import com.solbevo.vdi.common.winauth.license.KeyUnwrapException;
import com.solbevo.vdi.common.winauth.license.LicenseCheckResult;
import com.solbevo.vdi.common.winauth.license.LicenseCheckResult.FeatureFlag;
import com.solbevo.vdi.common.winauth.license.LicenseCheckResultCode;
import com.solbevo.vdi.common.winauth.license.LicenseModeUtils;
import com.solbevo.vdi.common.winauth.license.LicenseModeUtils.LicenseMode;
import com.solbevo.vdi.common.winauth.license.SignatureVerificationException;
import com.solbevo.vdi.common.winauth.license.SubscriptionLicenseDataKeyUtils;
import com.solbevo.vdi.common.winauth.license.SubscriptionLicenseUtils;
import com.solbevo.vdi.common.winauth.license.WinAuthLicenseUtils;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerException;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DALObjectStore.DALPartialObject;
import com.solbevo.vdi.events.enums.EventAttribute;
import com.solbevo.vdi.events.enums.EventType;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.infrastructure.License.LicenseInfo;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.solbevo.vdi.vlsi.server.health.ConnectionServerHealthEntityDefinition;
import com.solbevo.vdi.vlsi.server.util.CommonUtils;
import com.solbevo.vdi.vlsi.server.util.ErrorCodes;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;
import com.solbevo.vdi.vlsi.server.util.Util;
import com.solbevo.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;

import org.apache.commons.lang3.StringUtils;

public class LicenseManager {

   /**
    * Used only by set to log the message of a SecurityManagerException before it is turned into a
    * fault.
    */
   private static final Logger                     log               = Logger.getLogger(LicenseManager.class);

   private final ViewAPIContext                    ctx;
   /**
    * Object store taken from the connection server health entity definition; both get and set read
    * the local server's record from it to find its version number.
    */
   private final DALObjectStore                    ldapStore;

   /**
    * Translates the edition string from the license check into the edition name that get()
    * reports. It is static and filled once in the static block below. An edition missing from the
    * map is reported as null.
    */
   private static Map<String, String>              licenseEditionEnumMap = new HashMap<>();
   /**
    * Name of the common configuration setting that gates the three subscription-related write
    * methods.
    */
   private static final String SUBSCRIPTION_LICENSE_FEATURE_ENABLED_ATTRIBUTE = "pae-subscriptionLicenseFeatureEnabled";
   private static final boolean DEFAULT_VALUE_SUBSCRIPTION_LICENSE_FEATURE_ENABLED = true;

   static {
      licenseEditionEnumMap.put("vdm.horizonStandard.concurrentUser", "HORIZON_STANDARD_CONCURRENT_USER");
      licenseEditionEnumMap.put("vdm.horizonAdvanced.namedUser", "HORIZON_ADVANCED_NAMED_USER");
      licenseEditionEnumMap.put("vdm.horizonAdvanced.concurrentUser", "HORIZON_ADVANCED_CONCURRENT_USER");
      licenseEditionEnumMap.put("vdm.horizonEnterprise.namedUser", "HORIZON_ENTERPRISE_NAMED_USER");
      licenseEditionEnumMap.put("vdm.horizonEnterprise.concurrentUser", "HORIZON_ENTERPRISE_CONCURRENT_USER");
      licenseEditionEnumMap.put("vdm.enterprise.concurrentUser", "ENTERPRISE_CONCURRENT_USER");
      licenseEditionEnumMap.put("vdm.horizonappsStandard.concurrentUser", "HORIZON_APPS_STANDARD_CONCURRENT_USER");
      licenseEditionEnumMap.put("vdm.horizonappsStandard.namedUser", "HORIZON_APPS_STANDARD_NAMED_USER");
      licenseEditionEnumMap.put("vdm.horizonAppsAdvanced.concurrentUser", "HORIZON_APPS_ADVANCED_CONCURRENT_USER");
      licenseEditionEnumMap.put("vdm.horizonappsAdvanced.namedUser", "HORIZON_APPS_ADVANCED_NAMED_USER");
      licenseEditionEnumMap.put("vdm.ws1enterprise.namedUser", "WS1_ENTERPRISE_NAMED_USER");
      licenseEditionEnumMap.put("vdm.ws1enterprisewithvdi.namedUser", "WS1_ENTERPRISE_WITH_VDI_NAMED_USER");
   }

   public LicenseManager(
            ViewAPIContext ctx) {
      this.ctx = ctx;
      // The store is resolved once per manager from the request's DAL context, so a manager should
      // not be reused across requests.
      this.ldapStore = ConnectionServerHealthEntityDefinition.CSH_ENTITY_DEFINITION.getObjectStore(ctx.getDALContext());
   }

   public LicenseInfo get()
            throws WinAuthException {

      // Each call runs a fresh license check and mode lookup against the directory, so the result
      // reflects the stored state at call time.
      VDIContext vdiCtx = ctx.getVDIContext();
      LicenseCheckResult licenseState = getLicenseCheckResult();
      LicenseMode mode = LicenseModeUtils.get(vdiCtx.getDirContext(), vdiCtx.getBaseDN());
      LicenseInfo info = new LicenseInfo();
      // View Composer is reported as disabled whatever the license contains.
      info.setViewComposerEnabled(false);
      info.setDesktopLaunchingEnabled(licenseState.getDesktopFeatureEnabled());
      info.setApplicationLaunchingEnabled(licenseState.getApplicationFeatureEnabled());
      info.setInstantCloneEnabled(licenseState.getInstantEnabled());
      info.setHelpDeskEnabled(licenseState.getHelpdeskEnabled());
      info.setCollaborationEnabled(licenseState.getCollaborationEnabled());
      info.setAgentAutoUpgradeEnabled(licenseState.getAgentAutoUpgradeEnabled());

      // Licensed means the check returned the success code; the consent block below can still turn
      // this back to false.
      boolean licensed = isLicensed(licenseState);
      info.setLicensed(licensed);

      // set only if user has global config view permission
      if (PermissionUtil.checkPrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW)) {
         info.setLicenseKey(licenseState.getLicenseKey());
         // An edition string that has no entry in licenseEditionEnumMap yields a null edition
         // rather than an error.
         info.setLicenseEdition(licenseEditionEnumMap.get(licenseState.getLicenseEdition()));
         info.setLicenseMode(mode.name());

         // Outside subscription mode the key's own expiration date becomes expirationTime.
         if (mode != (LicenseMode.SUBSCRIPTION)) {
            info.setExpirationTime(Util.toCalendar(licenseState.getExpirationDate()));
         }
         if (mode == LicenseMode.SUBSCRIPTION) {
            if (licenseState.getLicenseHealth() != null) {
               info.setLicenseHealth(licenseState.getLicenseHealth().name());
            }
            // In subscription mode the grace period comes straight from the check, and the 120-day
            // calculation below is skipped.
            info.setGracePeriodDays(licenseState.getGracePeriodDays());

            // The license expiration date is reported as the subscription slice expiry.

            info.setSubscriptionSliceExpiry(Util.toCalendar(licenseState.getExpirationDate()));

            // The overall subscription expiry, when present, is reported as expirationTime.

            Date subscriptionExpiry = licenseState.getSubscriptionExpiry();
            if (subscriptionExpiry != null) {
               info.setExpirationTime(Util.toCalendar(subscriptionExpiry));
            }

            // The originator and sync time come from the stored subscription data; the sync time
            // is set only when the check returned one.
            info.setOriginator(licenseState.getOriginator());
            if(licenseState.getLicenseSyncTime() != null ) {
               info.setLicenseSyncTime(Util.toCalendar(licenseState.getLicenseSyncTime()));
            }
         }

         // Only DEFAULT and PERPETUAL_ONLY modes with a known expiration time get a grace period
         // derived from today's date.
         if ((mode == LicenseMode.DEFAULT || mode == LicenseMode.PERPETUAL_ONLY) && info.expirationTime != null && info.expirationTime.isWeekDateSupported()) {
            Calendar todayCalendar = new GregorianCalendar(Locale.US);
            long diff = info.expirationTime.getTimeInMillis() - todayCalendar.getTimeInMillis();
            // convert truncates toward zero. For example, an expiry 10 days and 12 hours away
            // gives 10. An expiry already passed gives a negative count, which is still at most
            // 120, so it is reported.
            int expiryWithGraceDays = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            // only set GracePeriodDays if expiration is at most 120 days away.
            if (expiryWithGraceDays <= 120) {
               info.setGracePeriodDays(expiryWithGraceDays);
            }
            // This is the same Calendar object held by info, so the 30-day shift takes effect even
            // before the setter runs. An expiry on 31 March is reported as 1 March, while the
            // grace days above were computed from the unshifted date.
            Calendar expiryCalendar = info.expirationTime;
            expiryCalendar.add(Calendar.DAY_OF_MONTH, -30);
            info.setExpirationTime(expiryCalendar);
         }

         // Reached only when no expiration time was set above, which is the case for keys stored
         // with a version consent by set().
         if (((mode == LicenseMode.DEFAULT || mode == LicenseMode.PERPETUAL_ONLY) &&
               info.expirationTime == null)) {
            String consentVersion = licenseState.getConsent();
            boolean consent = false;
            // An empty or null stored consent leaves consent false without reading the server
            // record.
            if (StringUtils.isNotEmpty(consentVersion)) {
               String localCsInternalId = ConnectionServerIdX.getLocalInternalId();
               DALPartialObject po = ldapStore.get(localCsInternalId);
               String viewVersionNumber = po.<String>get(ConnectionServerEntityDefinition.VIEW_VERSION_NUMBER);
               // Drops everything from the last hyphen, so "8.10.0-123" becomes "8.10.0", matching
               // the value set() stores. A version string without a hyphen makes substring throw
               // StringIndexOutOfBoundsException.
               String csVersion = viewVersionNumber.substring(0, viewVersionNumber.lastIndexOf("-"));
               consent = consentVersion.equals(csVersion);
            }

            info.setConsent(consent);
            if (!consent) {
               // Without consent for this version the key is reported as unlicensed.
               info.setLicensed(false);
            }
         }

      }
      // This runs whatever the caller's privileges are. Capacity types other than the two handled
      // here leave the usage model unset.
      if (licenseState.getCapacityType() != null) {
         switch (licenseState.getCapacityType()) {
            case CONCURRENT_USER:
               info.setUsageModel("CONCURRENT_USER");
               break;
            case NAMED_USER:
               info.setUsageModel("NAMED_USER");
               break;
         }
      }

      return info;
   }

   private boolean isLicensed(LicenseCheckResult licenseState) {

      // Any result code other than success, including expired or invalid serials, counts as
      // unlicensed.
      return (LicenseCheckResultCode.LICENSECHECK_RESULT_SUCCESS == licenseState.getResultCode());
   }

   private LicenseCheckResult getLicenseCheckResult()
            throws WinAuthException {

      VDIContext vdiCtx = ctx.getVDIContext();
      LicenseCheckResult licenseState;
      licenseState = WinAuthLicenseUtils.checkLicense(vdiCtx.getDirContext(), vdiCtx.getBaseDN());
      return licenseState;
   }

   public void set(
            final String licenseKey,
            final boolean consent)
            throws WinAuthException {

      // The privilege check runs before the try block, so a caller without permission causes no
      // audit event.
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
               "Insufficient permission to set license");

      // A null or blank key makes the call a no-op, with no validation, no write and no event.
      if (StringUtils.isNotBlank(licenseKey)) {
         // The event type stays the failure type unless every step below completes, so a rejected
         // key, a missing consent or a decryption error is audited as a failed add.
         EventType eventType = EventType.ADMIN_ADD_LICENSE_FAILED;

         // Put the license key back into Destroyable string so it can be erased later
         // from memory
         try (DestroyableString reEncryptLicenseKey = CommonUtils.unpackSensitiveData(licenseKey.getBytes(), null,
                  false)) {
            String decryptedLicenseKey = (String) SecurityManagerUtil.decryptAsText(reEncryptLicenseKey);

            LicenseCheckResultCode licenseState;
            // The key is validated before anything is written. Each non-success code is mapped to
            // a specific error code by getErrorCode.
            licenseState = WinAuthLicenseUtils.checkLicenseForSet(decryptedLicenseKey);
            if (licenseState != LicenseCheckResultCode.LICENSECHECK_RESULT_SUCCESS) {
               String errorCode = getErrorCode(licenseState);
               throw FaultUtil.createInvalidLicense(errorCode, "License not valid");
            }

            VDIContext vdiCtx = ctx.getVDIContext();
            // A second check on the raw key gives its mode and expiration date, which decide
            // whether consent is required.
            LicenseCheckResult result = WinAuthLicenseUtils.checkLicense(decryptedLicenseKey);
            LicenseMode mode = result.getLicenseMode();
            // Subscription keys and keys with an expiration date are stored as they are, without
            // consent.
            if ((mode == LicenseMode.SUBSCRIPTION || result.getExpirationDate() != null)) {
               WinAuthLicenseUtils.setLicenseKey(vdiCtx.getDirContext(), vdiCtx.getBaseDN(), decryptedLicenseKey);
            } else {
               // The remaining keys need explicit consent. They are stored together with the local
               // server version, which get() later compares against the stored consent.
               if(!consent) {
                  throw FaultUtil.createInvalidLicense(ErrorCodes.ERROR_CODES.LICENSE_CONSENT_ERROR.name(),
                  "Perpetual key consent not provided");
               }
               String localCsInternalId = ConnectionServerIdX.getLocalInternalId();
               DALPartialObject po = ldapStore.get(localCsInternalId);
               String viewVersionNumber = po.<String>get(ConnectionServerEntityDefinition.VIEW_VERSION_NUMBER);
               String csVersion = viewVersionNumber.substring(0, viewVersionNumber.lastIndexOf("-"));
               WinAuthLicenseUtils.setLicenseKey(vdiCtx.getDirContext(), vdiCtx.getBaseDN(), decryptedLicenseKey,csVersion);
            }
            eventType = EventType.ADMIN_ADD_LICENSE;
         } catch (InvalidStateException e) {
            // Only InvalidStateException and SecurityManagerException are converted here. Other
            // WinAuthException subtypes, including the invalid-license faults thrown above,
            // propagate unchanged after the finally block logs the event.
            throw FaultUtil.createInvalidState(e.getMessage());
         } catch (SecurityManagerException e) {
            log.error("Error unpacking sensitive data : {}", e.getMessage());
            throw FaultUtil.createInvalidState(e.getMessage());
         } finally {
            ViewAPIEventLogger eventLog = new ViewAPIEventLogger();
            eventLog.createAndSend(eventType, this.ctx, null);
         }
      }
   }

   public LicenseInfo setLicenseMode(String licenseMode)
            throws WinAuthException {

      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
      "Insufficient permission to change license mode");

      enforceSubscriptionLicenseFeatureEnabled();

      // As in set, the success event type is assigned only after switchMode returns.
      EventType eventType = EventType.VLSI_SET_LICENSE_MODE_FAILED;

      VDIContext vdiCtx = ctx.getVDIContext();
      final Map<EventAttribute, String> attributes = new HashMap<>();
      try {

         // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
         // for null. Neither is caught here, so both still produce a failure event from the
         // finally block.
         LicenseMode toMode = LicenseMode.valueOf(licenseMode);

         if (toMode == null) {
            attributes.put(EventAttribute.PROP_FAILURE_REASON, "Server has received invalid license mode : " + licenseMode);
            FaultUtil.createInvalidArgument("licenseMode", "Server has received invalid license mode : " + licenseMode);
         }

         // Switching mode is gated by both the management privilege and the subscription feature
         // setting checked above.
         LicenseModeUtils.switchMode(vdiCtx.getDirContext(), vdiCtx.getBaseDN(), toMode);
         eventType = EventType.VLSI_SET_LICENSE_MODE;
      } catch (InvalidStateException e) {
         attributes.put(EventAttribute.PROP_FAILURE_REASON, e.getMessage());
         throw FaultUtil.createInvalidState(e.getMessage());
      } finally {
         ViewAPIEventLogger eventLog = new ViewAPIEventLogger();
         // The requested mode string is always recorded in the event, on success and on failure
         // alike.
         attributes.put(EventAttribute.PROP_LICENSE_MODE, licenseMode);
         eventLog.createAndSend(eventType, this.ctx, attributes);
      }
      // Returns a fresh read of the license state, so the caller sees the mode as stored after the
      // switch.
      return get();

   }

   public void setSubscriptionLicenseDataKey(String keyPayload)
            throws WinAuthException {
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.SUBSCRIPTION_LICENSE_ADD,
               "Insufficient permission to set subscription license data key");

      enforceSubscriptionLicenseFeatureEnabled();

      EventType eventType = EventType.VLSI_SET_SUBSCRIPTION_LICENSE_DATA_KEY_FAILED;

      VDIContext vdiCtx = ctx.getVDIContext();
      final Map<EventAttribute, String> attributes = new HashMap<>();
      try {
         // Malformed payloads surface as DataFormatException and unwrap failures as
         // KeyUnwrapException. Each is recorded as the failure reason and mapped to its own error
         // code.
         SubscriptionLicenseDataKeyUtils.addKeyBlob(vdiCtx.getDirContext(), vdiCtx.getBaseDN(), keyPayload);

         eventType = EventType.VLSI_SET_SUBSCRIPTION_LICENSE_DATA_KEY;
      } catch (DataFormatException e) {
         attributes.put(EventAttribute.PROP_FAILURE_REASON, e.getMessage());
         throw FaultUtil.createUnexpectedFault(ErrorCodes.ERROR_CODES.REQUIRED_FIELDS_MISSING.name(), e.getMessage());
      } catch (KeyUnwrapException e) {
         attributes.put(EventAttribute.PROP_FAILURE_REASON, e.getMessage());
         throw FaultUtil.createUnexpectedFault(ErrorCodes.ERROR_CODES.KEY_UNWRAP_FAILED.name(), e.getMessage());
      } finally {
         ViewAPIEventLogger eventLog = new ViewAPIEventLogger();
         eventLog.createAndSend(eventType, this.ctx, attributes);
      }
   }

   public void setSubscriptionLicense(String jwsSubscriptionLicensePayload) throws WinAuthException {
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.SUBSCRIPTION_LICENSE_ADD,
               "Insufficient permission to set subscription license data");

      enforceSubscriptionLicenseFeatureEnabled();

      EventType eventType = EventType.VLSI_SET_SUBSCRIPTION_LICENSE_DATA_FAILED;

      VDIContext vdiCtx = ctx.getVDIContext();
      final Map<EventAttribute, String> attributes = new HashMap<>();
      // The payload is marked as originating from a cloud admin session when the current session
      // is one, and get() later reports this as the originator.
      boolean originator = ctx.isCloudAdminSession();
      try {
         SubscriptionLicenseUtils.update(vdiCtx.getDirContext(), vdiCtx.getBaseDN(), jwsSubscriptionLicensePayload,
                  originator);

         eventType = EventType.VLSI_SET_SUBSCRIPTION_LICENSE_DATA;
      } catch (InvalidStateException e) {
         attributes.put(EventAttribute.PROP_FAILURE_REASON, e.getMessage());
         // An InvalidStateException here is reported with the same error code used when the
         // subscription feature is turned off.
         throw FaultUtil.createUnexpectedFault(ErrorCodes.ERROR_CODES.CLIENT_IN_PERPETUAL_MODE.name(), e.getMessage());
      } catch (DataFormatException e) {
         attributes.put(EventAttribute.PROP_FAILURE_REASON, e.getMessage());
         throw FaultUtil.createUnexpectedFault(ErrorCodes.ERROR_CODES.REQUIRED_FIELDS_MISSING.name(), e.getMessage());
      } catch (InvalidClusterGuidException e) {
         attributes.put(EventAttribute.PROP_FAILURE_REASON, e.getMessage());
         throw FaultUtil.createUnexpectedFault(ErrorCodes.ERROR_CODES.TARGET_MISMATCH.name(), e.getMessage());
      } catch (SignatureVerificationException | KeyUnwrapException | KeyNotFoundException e) {
         attributes.put(EventAttribute.PROP_FAILURE_REASON, e.getMessage());
         throw FaultUtil.createUnexpectedFault(ErrorCodes.ERROR_CODES.SIGNATURE_VERIFICATION_FAILED.name(),
                  e.getMessage());
      } finally {
         ViewAPIEventLogger eventLog = new ViewAPIEventLogger();
         eventLog.createAndSend(eventType, this.ctx, attributes);
      }
   }

   public boolean isFeatureLicensed(FeatureFlag featureType) {
      try {
         LicenseCheckResult licenseState = getLicenseCheckResult();
         // Both the success result code and the specific feature flag are required. A failed
         // lookup is logged and treated as not licensed rather than thrown.
         return isLicensed(licenseState) && licenseState.isFeatureEnabled(featureType);
      } catch (WinAuthException e) {
         log.warn("Unable to fetch license information");
      }
      return false;
   }

   private void enforceSubscriptionLicenseFeatureEnabled() {
      // Falls back to true, so the subscription operations stay allowed unless the setting
      // explicitly disables them.
      boolean enabled = CommonConfigCache.getInstance().getBoolNVP(
            SUBSCRIPTION_LICENSE_FEATURE_ENABLED_ATTRIBUTE,
            DEFAULT_VALUE_SUBSCRIPTION_LICENSE_FEATURE_ENABLED);

      if (!enabled) {
         throwSubscriptionLicenseFeatureDisabledFault();
      }
   }

   private void throwSubscriptionLicenseFeatureDisabledFault() {
      // Thrown as an unchecked fault from a private helper, so callers need no extra throws
      // clause.
      throw FaultUtil.createUnexpectedFault(ErrorCodes.ERROR_CODES.CLIENT_IN_PERPETUAL_MODE.name(), "Feature disabled");
   }

   private String getErrorCode(LicenseCheckResultCode code) {
      // SUCCESS and any code not listed here both map to LICENSE_UNKNOWN. set() only calls this
      // for non-success codes.
      switch (code) {
         case LICENSECHECK_RESULT_EXPIRED_SERIAL:
            return ErrorCodes.ERROR_CODES.LICENSE_EXPIRED.name();
         case LICENSECHECK_RESULT_INVALID_SERIAL:
            return ErrorCodes.ERROR_CODES.LICENSE_INVALID.name();
         case LICENSECHECK_RESULT_NONE_FOUND:
            return ErrorCodes.ERROR_CODES.LICENSE_MISSING.name();
         case LICENSECHECK_VMLICENSE_LOAD_FAILURE:
            return ErrorCodes.ERROR_CODES.LICENSE_LOAD_ERROR.name();
         case LICENSECHECK_RESULT_SUCCESS:
         default:
            return ErrorCodes.ERROR_CODES.LICENSE_UNKNOWN.name();
      }
   }
}
