// Stand-in for the licence service (no registry serves it): it always refuses; no key is made or accepted.
package com.vmware.vdi.common.winauth.license;

import com.vmware.vdi.common.winauth.license.LicenseModeUtils.LicenseMode;

import java.util.Date;

/**
 * The outcome of a licence check. The stand-in service licenses nothing, so every result carries a
 * failure code, no key and no enabled feature.
 */
public class LicenseCheckResult {

   public enum FeatureFlag {
      INSTANT_CLONE;
   }

   public enum LicenseHealth {
      GREEN, YELLOW, RED;
   }

   public enum CapacityType {
      CONCURRENT_USER, NAMED_USER;
   }

   private final LicenseCheckResultCode resultCode;
   private final LicenseMode licenseMode;

   public LicenseCheckResult(LicenseCheckResultCode resultCode, LicenseMode licenseMode) {
      this.resultCode = resultCode;
      this.licenseMode = licenseMode;
   }

   public LicenseCheckResultCode getResultCode() {
      return resultCode;
   }

   public LicenseMode getLicenseMode() {
      return licenseMode;
   }

   public boolean isFeatureEnabled(FeatureFlag feature) {
      return false;
   }

   public String getLicenseKey() {
      return null;
   }

   public LicenseHealth getLicenseHealth() {
      return null;
   }

   public Date getExpirationDate() {
      return null;
   }

   public Date getSubscriptionExpiry() {
      return null;
   }

   public Date getLicenseSyncTime() {
      return null;
   }

   public CapacityType getCapacityType() {
      return null;
   }

   public String getLicenseEdition() {
      return null;
   }

   public String getConsent() {
      return null;
   }

   public String getOriginator() {
      return null;
   }

   public int getGracePeriodDays() {
      return 0;
   }

   public boolean getDesktopFeatureEnabled() {
      return false;
   }

   public boolean getApplicationFeatureEnabled() {
      return false;
   }

   public boolean getInstantEnabled() {
      return false;
   }

   public boolean getHelpdeskEnabled() {
      return false;
   }

   public boolean getCollaborationEnabled() {
      return false;
   }

   public boolean getAgentAutoUpgradeEnabled() {
      return false;
   }
}
