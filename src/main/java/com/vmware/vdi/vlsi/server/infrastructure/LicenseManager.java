/*
 * Serves the license read and write operations of the API. Each instance is bound to one caller's
 * ViewAPIContext and reads the license check result and license mode from the directory through
 * WinAuthLicenseUtils and LicenseModeUtils. Every write method first enforces an admin privilege,
 * then stores a license key, mode, data key or subscription payload, and finally sends an audit
 * event that starts as the failure type and switches to success only after the store call returns.
 * set and get share the perpetual-key consent rule: set records the local Connection Server
 * version together with a non-expiring key, and get reports the license as unlicensed when that
 * recorded version differs from the running one. The mode, data key and subscription writes are
 * also gated by a feature flag taken from the supported feature map.
 */
package com.vmware.vdi.vlsi.server.infrastructure;

import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.utilities.Utility;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.ceip.ArtemisClient;
import com.vmware.vdi.ceip.IRecordList;
import com.vmware.vdi.ceip.collector.VACOperationalDataCollector;
import com.vmware.vdi.common.winauth.WinAuthException;
import com.vmware.vdi.common.winauth.license.InvalidClusterGuidException;
import com.vmware.vdi.common.winauth.license.InvalidStateException;
import com.vmware.vdi.common.winauth.license.KeyNotFoundException;
import com.vmware.vdi.common.winauth.license.KeyUnwrapException;
import com.vmware.vdi.common.winauth.license.LicenseCheckResult;
import com.vmware.vdi.common.winauth.license.LicenseCheckResultCode;
import com.vmware.vdi.common.winauth.license.LicenseModeUtils;
import com.vmware.vdi.common.winauth.license.LicenseModeUtils.LicenseMode;
import com.vmware.vdi.common.winauth.license.SignatureVerificationException;
import com.vmware.vdi.common.winauth.license.SubscriptionLicenseDataKeyUtils;
import com.vmware.vdi.common.winauth.license.SubscriptionLicenseUtils;
import com.vmware.vdi.common.winauth.license.WinAuthLicenseUtils;
import com.vmware.vdi.crypto.DestroyableString;
import com.vmware.vdi.crypto.SecurityManagerException;
import com.vmware.vdi.crypto.SecurityManagerUtil;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DALObjectStore.DALPartialObject;
import com.vmware.vdi.events.enums.EventAttribute;
import com.vmware.vdi.events.enums.EventType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.License;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ConnectionServerIdX;
import com.vmware.vdi.vlsi.server.health.ConnectionServerHealthEntityDefinition;
import com.vmware.vdi.vlsi.server.util.CommonUtils;
import com.vmware.vdi.vlsi.server.util.ErrorCodes;
import com.vmware.vdi.vlsi.server.util.ErrorCodes.ERROR_CODES;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;
import com.vmware.vdi.vlsi.server.util.Util;
import com.vmware.vdi.vlsi.server.util.ViewAPIEventLogger;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;

import org.apache.commons.lang3.StringUtils;

public class LicenseManager {

   private static final Logger log = Logger.getLogger(LicenseManager.class);

   private final ViewAPIContext ctx;
   /**
    * Store for Connection Server health entities, used only to read the local server's version
    * number for the perpetual-key consent check.
    */
   private final DALObjectStore ldapStore;
   /**
    * Translates the raw edition string of a license into the enum name the API returns; an edition
    * not listed here makes get report a null licenseEdition.
    */
   private static Map<String, String> licenseEditionEnumMap = new HashMap<String, String>();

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

   public LicenseManager(ViewAPIContext ctx) {
      this.ctx = ctx;
      this.ldapStore = ConnectionServerHealthEntityDefinition.CSH_ENTITY_DEFINITION.getObjectStore(ctx.getDALContext());
   }

   /**
    * Builds the license view for the caller from one license check. The feature flags and the
    * licensed state are always filled in, while the key, edition, mode, expiry, grace and consent
    * fields are filled only for callers with GLOBAL_CONFIG_VIEW. Even for such callers, licensed
    * can still be forced to false by the consent check further down.
    */
   public License.LicenseInfo get() throws WinAuthException {
      VDIContext vdiCtx = this.ctx.getVDIContext();
      LicenseCheckResult licenseState = getLicenseCheckResult();

      License.LicenseInfo info = new License.LicenseInfo();

      // The view composer flag is always reported as off, whatever the license says.
      info.setViewComposerEnabled(false);

      info.setDesktopLaunchingEnabled(licenseState.getDesktopFeatureEnabled());
      info.setApplicationLaunchingEnabled(licenseState.getApplicationFeatureEnabled());
      info.setInstantCloneEnabled(licenseState.getInstantEnabled());
      info.setHelpDeskEnabled(licenseState.getHelpdeskEnabled());
      info.setCollaborationEnabled(licenseState.getCollaborationEnabled());
      info.setAgentAutoUpgradeEnabled(licenseState.getAgentAutoUpgradeEnabled());

      // Licensed means the check result code is exactly SUCCESS; any other code, such as expired
      // or none found, reports false.
      boolean licensed = isLicensed(licenseState);
      info.setLicensed(licensed);

      // Only callers with GLOBAL_CONFIG_VIEW see the key, edition, mode and dates; other callers
      // get just the feature flags, licensed and usage model.
      if (PermissionUtil.checkPrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_VIEW)) {
         info.setLicenseKey(licenseState.getLicenseKey());
         info.setLicenseEdition(licenseEditionEnumMap.get(licenseState.getLicenseEdition()));
         LicenseModeUtils.LicenseMode mode = LicenseModeUtils.get(vdiCtx.getDirContext(), vdiCtx.getBaseDN());
         info.setLicenseMode(mode.name());

         // Outside subscription mode, the expiration time is the license's own expiration date.
         if (mode != LicenseMode.SUBSCRIPTION) {
            info.setExpirationTime(Util.toCalendar(licenseState.getExpirationDate()));
         }

         if (mode == LicenseMode.SUBSCRIPTION) {
            if (licenseState.getLicenseHealth() != null) {
               info.setLicenseHealth(licenseState.getLicenseHealth().name());
            }
            info.setGracePeriodDays(licenseState.getGracePeriodDays());
            // In subscription mode the license expiration date is reported as the slice expiry,
            // and the expiration time is taken from the subscription expiry instead, left unset
            // when that is null.
            info.setSubscriptionSliceExpiry(Util.toCalendar(licenseState.getExpirationDate()));
            Date subscriptionExpiry = licenseState.getSubscriptionExpiry();
            if (subscriptionExpiry != null) {
               info.setExpirationTime(Util.toCalendar(subscriptionExpiry));
            }
            info.setOriginator(licenseState.getOriginator());
            if (licenseState.getLicenseSyncTime() != null) {
               info.setLicenseSyncTime(Util.toCalendar(licenseState.getLicenseSyncTime()));
            }
         }

         // Validate the expiration time of the license in case of default License mode or perpetualOnly mode
         if ((mode == LicenseMode.DEFAULT || mode == LicenseMode.PERPETUAL_ONLY)
               && info.expirationTime != null
               && info.expirationTime.isWeekDateSupported()) {
            Calendar todayCalendar = Calendar.getInstance();
            // The day count truncates toward zero, so an expiry 100 days and 5 hours away gives
            // 100, which is within 120 and becomes the grace period. An expiry already past gives
            // a negative count, which is also stored.
            long diff = info.expirationTime.getTimeInMillis() - todayCalendar.getTimeInMillis();
            int expiryWithGraceDays = (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            if (expiryWithGraceDays <= 120) {
               info.setGracePeriodDays(expiryWithGraceDays);
            }

            // The 30-day shift is applied after the day count above, so the grace days are
            // measured from the unshifted date. Calendar.add changes the same Calendar object info
            // already holds.
            Calendar expiryCalendar = info.expirationTime;
            expiryCalendar.add(Calendar.DATE, -30);
            info.setExpirationTime(expiryCalendar);
         }

         // Consent is checked only for a license with no expiration time in DEFAULT or
         // PERPETUAL_ONLY mode, which is the kind of key set() stores with a recorded version.
         if ((mode == LicenseMode.DEFAULT || mode == LicenseMode.PERPETUAL_ONLY)
               && info.expirationTime == null) {
            String consentVersion = licenseState.getConsent();
            boolean consent = false;
            // An empty stored consent version leaves consent false, which marks the license as
            // unlicensed below.
            if (StringUtils.isNotEmpty(consentVersion)) {
               String localCsInternalId = ConnectionServerIdX.getLocalInternalId();
               DALPartialObject po = ldapStore.get(localCsInternalId);
               String viewVersionNumber = (String) po.get(ConnectionServerEntityDefinition.VIEW_VERSION_NUMBER);
               // The recorded version is compared without the part after the last hyphen, so
               // "8.0.0-123" becomes "8.0.0". A version string without a hyphen makes substring
               // throw.
               String csVersion = viewVersionNumber.substring(0, viewVersionNumber.lastIndexOf("-"));

               consent = consentVersion.equals(csVersion);
            }
            info.setConsent(consent);
            // A consent version that no longer matches the running server, for example after an
            // upgrade, reports the license as unlicensed even when the check result was SUCCESS.
            if (!consent) {
               info.setLicensed(false);
            }
         }
      }

      // The usage model is reported to all callers, but only for the concurrent and named capacity
      // types; any other type leaves it unset.
      if (licenseState.getCapacityType() != null) {
         switch(licenseState.getCapacityType()) {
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
      return LicenseCheckResultCode.LICENSECHECK_RESULT_SUCCESS == licenseState.getResultCode();
   }

   /**
    * Runs a fresh license check against the directory on each call; get, setLicenseMode and
    * isFeatureLicensed all go through here.
    */
   private LicenseCheckResult getLicenseCheckResult() throws WinAuthException {
      VDIContext vdiCtx = this.ctx.getVDIContext();
      LicenseCheckResult licenseState = WinAuthLicenseUtils.checkLicense(vdiCtx.getDirContext(), vdiCtx.getBaseDN());
      return licenseState;
   }

   /**
    * Validates and stores a license key that arrives as packed sensitive data. A blank key does
    * nothing, not even an audit event. Otherwise the ADD_LICENSE event is sent on success and
    * ADD_LICENSE_FAILED on any failure, including faults thrown inside the try.
    */
   public void set(String licenseKey, boolean consent) throws WinAuthException {
      PermissionUtil.enforcePrivilege(ctx,
            AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
            "Insufficient permission to set license");

      if (StringUtils.isNotBlank(licenseKey)) {
         EventType eventType = EventType.ADMIN_ADD_LICENSE_FAILED;
         // try-with-resources closes the unpacked DestroyableString once the key has been
         // decrypted and stored, on both the success and the failure path.
         try (DestroyableString reEncryptLicenseKey = CommonUtils.unpackSensitiveData(licenseKey.getBytes(), null)) {
            String decryptedLicenseKey = SecurityManagerUtil.decryptAsText(reEncryptLicenseKey);
            // A key that fails validation is rejected before anything is written, and its result
            // code is mapped to an API error code by getErrorCode.
            LicenseCheckResultCode licenseState = WinAuthLicenseUtils.checkLicenseForSet(decryptedLicenseKey);
            if (licenseState != LicenseCheckResultCode.LICENSECHECK_RESULT_SUCCESS) {
               String errorCode = getErrorCode(licenseState);
               throw FaultUtil.createInvalidLicense(errorCode, "License not valid");
            }
            VDIContext vdiCtx = ctx.getVDIContext();
            // The license is checked a second time only to learn its mode and expiration, which
            // decide whether consent is needed.
            LicenseCheckResult result = WinAuthLicenseUtils.checkLicense(decryptedLicenseKey);
            LicenseMode mode = result.getLicenseMode();
            // A non-subscription key with no expiration date counts as perpetual; it needs
            // explicit consent and is stored with the local server version, which get later
            // compares to decide whether consent still holds.
            if (mode != LicenseMode.SUBSCRIPTION
                  && result.getExpirationDate() == null) {
               if (!consent) {
                  throw FaultUtil.createInvalidLicense(
                     ErrorCodes.ERROR_CODES.LICENSE_CONSENT_ERROR.name(),
                     "Perpetual key consent not provided");
               }

               String localCsInternalId = ConnectionServerIdX.getLocalInternalId();
               DALPartialObject po = ldapStore.get(localCsInternalId);
               String viewVersionNumber = (String) po.get(ConnectionServerEntityDefinition.VIEW_VERSION_NUMBER);
               String csVersion = viewVersionNumber.substring(0, viewVersionNumber.lastIndexOf("-"));

               WinAuthLicenseUtils.setLicenseKey(vdiCtx.getDirContext(), vdiCtx.getBaseDN(), decryptedLicenseKey, csVersion);
            } else {
               // Subscription keys and keys with an expiration date are stored without a version,
               // so get skips the consent check for them.
               WinAuthLicenseUtils.setLicenseKey(vdiCtx.getDirContext(), vdiCtx.getBaseDN(), decryptedLicenseKey);
            }

            // Reached only after the key is stored, so any exception before this point leaves the
            // failure event type for the finally block.
            eventType = EventType.ADMIN_ADD_LICENSE;
         } catch (InvalidStateException e) {
            throw FaultUtil.createInvalidState(e.getMessage());
         } catch (SecurityManagerException e) {
            log.error("Error unpacking sensitive data : {}", e.getMessage());
            throw FaultUtil.createInvalidState(e.getMessage());
         } finally {
            ViewAPIEventLogger eventLog = new ViewAPIEventLogger();
            eventLog.createAndSend(eventType, ctx, null);
         }
      }
   }

   /**
    * Switches the license mode after the privilege and feature-flag checks, then returns a fresh
    * get() so the caller sees the state after the switch. The audit event always carries the
    * requested mode string, and a failure reason when one was recorded.
    */
   public License.LicenseInfo setLicenseMode(String licenseMode) throws WinAuthException {
      PermissionUtil.enforcePrivilege(ctx, AdminPrivilege.GLOBAL_CONFIG_MANAGEMENT,
         "Insufficient permission to change license mode");
      enforceSubscriptionLicenseFeatureEnabled();
      EventType eventType = EventType.VLSI_SET_LICENSE_MODE_FAILED;
      VDIContext vdiCtx = this.ctx.getVDIContext();
      Map<EventAttribute, String> attributes = new HashMap<>();
      try {
         // An unknown name makes valueOf throw IllegalArgumentException. This method does not
         // catch it, so the finally block still sends the failed event and the exception reaches
         // the caller.
         LicenseMode toMode = LicenseModeUtils.LicenseMode.valueOf(licenseMode);
         if (toMode == null) {
            attributes.put(EventAttribute.PROP_FAILURE_REASON, "Server has received invalid license mode : " + licenseMode);
            FaultUtil.createInvalidArgument("licenseMode", "Server has received invalid license mode : " + licenseMode);
         }
         LicenseModeUtils.switchMode(vdiCtx.getDirContext(), vdiCtx.getBaseDN(), toMode);
         eventType = EventType.VLSI_SET_LICENSE_MODE;
      } catch (InvalidStateException e) {
         attributes.put(EventAttribute.PROP_FAILURE_REASON, e.getMessage());
         throw FaultUtil.createInvalidState(e.getMessage());
      } finally {
         ViewAPIEventLogger eventLog = new ViewAPIEventLogger();
         attributes.put(EventAttribute.PROP_LICENSE_MODE, licenseMode);
         eventLog.createAndSend(eventType, ctx, attributes);
      }
      return get();
   }

   /**
    * Stores a key blob for subscription license data in the directory. Malformed data is reported
    * as REQUIRED_FIELDS_MISSING and an unwrap failure as KEY_UNWRAP_FAILED. The finally block
    * sends the success or failure event either way.
    */
   public void setSubscriptionLicenseDataKey(String keyPayload) throws WinAuthException {

      PermissionUtil.enforcePrivilege(ctx,
         AdminPrivilege.SUBSCRIPTION_LICENSE_ADD,
         "Insufficient permission to set subscription license data key");
      enforceSubscriptionLicenseFeatureEnabled();

      EventType eventType = EventType.VLSI_SET_SUBSCRIPTION_LICENSE_DATA_KEY_FAILED;
      VDIContext vdiCtx = this.ctx.getVDIContext();
      Map<EventAttribute, String> attributes = new HashMap<>();
      try {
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
         eventLog.createAndSend(eventType, ctx, attributes);
      }
   }

   /**
    * Applies a signed subscription license payload. Each known failure is mapped to its own error
    * code, and the exception message is recorded as the failure reason in the audit event.
    */
   public void setSubscriptionLicense(String jwsSubscriptionLicensePayload)
         throws WinAuthException {

      PermissionUtil.enforcePrivilege(ctx,
         AdminPrivilege.SUBSCRIPTION_LICENSE_ADD,
         "Insufficient permission to set subscription license data");
      enforceSubscriptionLicenseFeatureEnabled();

      EventType eventType = EventType.VLSI_SET_SUBSCRIPTION_LICENSE_DATA_FAILED;
      VDIContext vdiCtx = this.ctx.getVDIContext();
      Map<EventAttribute, String> attributes = new HashMap<>();
      // The payload is marked as coming from a cloud admin when the current session is one; get
      // later reports this as the originator.
      boolean originator = ctx.isCloudAdminSession();

      try {
         SubscriptionLicenseUtils.update(
            vdiCtx.getDirContext(),
            vdiCtx.getBaseDN(),
            jwsSubscriptionLicensePayload,
            originator);

         eventType = EventType.VLSI_SET_SUBSCRIPTION_LICENSE_DATA;
      } catch (InvalidStateException e) {
         attributes.put(EventAttribute.PROP_FAILURE_REASON, e.getMessage());
         // An InvalidStateException from the update is reported with the CLIENT_IN_PERPETUAL_MODE
         // code.
         throw FaultUtil.createUnexpectedFault(ErrorCodes.ERROR_CODES.CLIENT_IN_PERPETUAL_MODE.name(), e.getMessage());
      } catch (DataFormatException e) {
         attributes.put(EventAttribute.PROP_FAILURE_REASON, e.getMessage());
         throw FaultUtil.createUnexpectedFault(ErrorCodes.ERROR_CODES.REQUIRED_FIELDS_MISSING.name(), e.getMessage());
      } catch (InvalidClusterGuidException e) {
         attributes.put(EventAttribute.PROP_FAILURE_REASON, e.getMessage());
         throw FaultUtil.createUnexpectedFault(ErrorCodes.ERROR_CODES.TARGET_MISMATCH.name(), e.getMessage());
      } catch (SignatureVerificationException | KeyUnwrapException | KeyNotFoundException e) {
         attributes.put(EventAttribute.PROP_FAILURE_REASON, e.getMessage());
         // Signature, unwrap and missing-key failures all share the SIGNATURE_VERIFICATION_FAILED
         // code.
         throw FaultUtil.createUnexpectedFault(ErrorCodes.ERROR_CODES.SIGNATURE_VERIFICATION_FAILED.name(), e.getMessage());
      } finally {
         ViewAPIEventLogger eventLog = new ViewAPIEventLogger();
         eventLog.createAndSend(eventType, ctx, attributes);

         // Operational data is collected and sent after every attempt, successful or not, right
         // after the audit event.
         IRecordList recs = VACOperationalDataCollector.collect();
         ArtemisClient.sendData(recs, "hze8_opd");
      }
   }

   /**
    * Returns true only when the license check succeeds and the given feature is enabled. A
    * WinAuthException while reading the license is logged and treated as not licensed rather than
    * passed to the caller.
    */
   public boolean isFeatureLicensed(LicenseCheckResult.FeatureFlag featureType) {
      try {
         LicenseCheckResult licenseState = getLicenseCheckResult();
         return isLicensed(licenseState) && licenseState.isFeatureEnabled(featureType);
      } catch (WinAuthException e) {
         log.warn("Unable to fetch license information");
         return false;
      }
   }

   /**
    * Throws a fault unless subscription licensing is enabled. A missing feature map or a blank
    * attribute falls back to the built-in default; otherwise the attribute must parse as the
    * integer 1.
    */
   private void enforceSubscriptionLicenseFeatureEnabled() {
      Map<String, String> featureMap = Utility.getSupportedFeatureMap();
      if (featureMap == null ||
            StringUtils.isBlank(featureMap.get(SUBSCRIPTION_LICENSE_FEATURE_ENABLED_ATTRIBUTE))) {
         enforceDefaultSubscriptionLicenseFeatureFlag();
      } else {
         String featureFlag = featureMap.get(SUBSCRIPTION_LICENSE_FEATURE_ENABLED_ATTRIBUTE);
         if (!isEnabled(featureFlag)) {
            throwSubscriptionLicenseFeatureDisabledFault();
         }
      }
   }

   private boolean isEnabled(String featureFlag) {
      try {
         // "1" enables the feature, while "0", "true" or " 1" do not, because parseInt rejects
         // surrounding spaces and the exception is turned into false.
         return Integer.parseInt(featureFlag) == 1;
      } catch (NumberFormatException e) {
         return false;
      }
   }

   private void enforceDefaultSubscriptionLicenseFeatureFlag() {
      if (!DEFAULT_VALUE_SUBSCRIPTION_LICENSE_FEATURE_ENABLED) {
         throwSubscriptionLicenseFeatureDisabledFault();
      }
   }

   /**
    * The disabled-feature fault reuses the CLIENT_IN_PERPETUAL_MODE error code.
    */
   private void throwSubscriptionLicenseFeatureDisabledFault() {
      throw FaultUtil.createUnexpectedFault(
            ErrorCodes.ERROR_CODES.CLIENT_IN_PERPETUAL_MODE.name(),
            "Feature disabled");
   }

   /**
    * Maps a failed check result to the API error name; any code not listed, including SUCCESS,
    * becomes LICENSE_UNKNOWN, though set calls this only after a non-success result.
    */
   private String getErrorCode(LicenseCheckResultCode code) {
      switch (code) {
         case LICENSECHECK_RESULT_EXPIRED_SERIAL:
            return ERROR_CODES.LICENSE_EXPIRED.name();

         case LICENSECHECK_RESULT_INVALID_SERIAL:
            return ERROR_CODES.LICENSE_INVALID.name();

         case LICENSECHECK_RESULT_NONE_FOUND:
            return ERROR_CODES.LICENSE_MISSING.name();

         case LICENSECHECK_VMLICENSE_LOAD_FAILURE:
            return ERROR_CODES.LICENSE_LOAD_ERROR.name();

         default:
            return ERROR_CODES.LICENSE_UNKNOWN.name();
      }
   }

   private static final String SUBSCRIPTION_LICENSE_FEATURE_ENABLED_ATTRIBUTE = "pae-subscriptionLicenseFeatureEnabled";
   /**
    * Used only when the feature map has no value for the attribute above; true lets subscription
    * operations proceed by default.
    */
   private static final boolean DEFAULT_VALUE_SUBSCRIPTION_LICENSE_FEATURE_ENABLED = true;
}
