// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface License extends ManagedObject {
   void get(Future<LicenseInfo> f);

   void set(String licenseKey, boolean consent, Future<Void> f);

   void setLicenseMode(String licenseMode, Future<LicenseInfo> f);

   void setSubscriptionLicense(String subscriptionLicensePayload, Future<Void> f);

   void setSubscriptionLicenseDataKey(String keyBlob, Future<Void> f);

   public static class LicenseInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean agentAutoUpgradeEnabled;
      public Boolean applicationLaunchingEnabled;
      public Boolean collaborationEnabled;
      public Boolean consent;
      public Boolean desktopLaunchingEnabled;
      public Calendar expirationTime;
      public Integer gracePeriodDays;
      public Boolean helpDeskEnabled;
      public Boolean instantCloneEnabled;
      public String licenseEdition;
      public String licenseHealth;
      public String licenseKey;
      public String licenseMode;
      public Calendar licenseSyncTime;
      public Boolean licensed;
      public String originator;
      public Calendar subscriptionSliceExpiry;
      public String usageModel;
      public Boolean viewComposerEnabled;

      public Boolean getAgentAutoUpgradeEnabled() {
         return agentAutoUpgradeEnabled;
      }

      public void setAgentAutoUpgradeEnabled(Boolean agentAutoUpgradeEnabled) {
         this.agentAutoUpgradeEnabled = agentAutoUpgradeEnabled;
      }

      public Boolean getApplicationLaunchingEnabled() {
         return applicationLaunchingEnabled;
      }

      public void setApplicationLaunchingEnabled(Boolean applicationLaunchingEnabled) {
         this.applicationLaunchingEnabled = applicationLaunchingEnabled;
      }

      public Boolean getCollaborationEnabled() {
         return collaborationEnabled;
      }

      public void setCollaborationEnabled(Boolean collaborationEnabled) {
         this.collaborationEnabled = collaborationEnabled;
      }

      public Boolean getConsent() {
         return consent;
      }

      public void setConsent(Boolean consent) {
         this.consent = consent;
      }

      public Boolean getDesktopLaunchingEnabled() {
         return desktopLaunchingEnabled;
      }

      public void setDesktopLaunchingEnabled(Boolean desktopLaunchingEnabled) {
         this.desktopLaunchingEnabled = desktopLaunchingEnabled;
      }

      public Calendar getExpirationTime() {
         return expirationTime;
      }

      public void setExpirationTime(Calendar expirationTime) {
         this.expirationTime = expirationTime;
      }

      public Integer getGracePeriodDays() {
         return gracePeriodDays;
      }

      public void setGracePeriodDays(Integer gracePeriodDays) {
         this.gracePeriodDays = gracePeriodDays;
      }

      public Boolean getHelpDeskEnabled() {
         return helpDeskEnabled;
      }

      public void setHelpDeskEnabled(Boolean helpDeskEnabled) {
         this.helpDeskEnabled = helpDeskEnabled;
      }

      public Boolean getInstantCloneEnabled() {
         return instantCloneEnabled;
      }

      public void setInstantCloneEnabled(Boolean instantCloneEnabled) {
         this.instantCloneEnabled = instantCloneEnabled;
      }

      public String getLicenseEdition() {
         return licenseEdition;
      }

      public void setLicenseEdition(String licenseEdition) {
         this.licenseEdition = licenseEdition;
      }

      public String getLicenseHealth() {
         return licenseHealth;
      }

      public void setLicenseHealth(String licenseHealth) {
         this.licenseHealth = licenseHealth;
      }

      public String getLicenseKey() {
         return licenseKey;
      }

      public void setLicenseKey(String licenseKey) {
         this.licenseKey = licenseKey;
      }

      public String getLicenseMode() {
         return licenseMode;
      }

      public void setLicenseMode(String licenseMode) {
         this.licenseMode = licenseMode;
      }

      public Calendar getLicenseSyncTime() {
         return licenseSyncTime;
      }

      public void setLicenseSyncTime(Calendar licenseSyncTime) {
         this.licenseSyncTime = licenseSyncTime;
      }

      public Boolean getLicensed() {
         return licensed;
      }

      public void setLicensed(Boolean licensed) {
         this.licensed = licensed;
      }

      public String getOriginator() {
         return originator;
      }

      public void setOriginator(String originator) {
         this.originator = originator;
      }

      public Calendar getSubscriptionSliceExpiry() {
         return subscriptionSliceExpiry;
      }

      public void setSubscriptionSliceExpiry(Calendar subscriptionSliceExpiry) {
         this.subscriptionSliceExpiry = subscriptionSliceExpiry;
      }

      public String getUsageModel() {
         return usageModel;
      }

      public void setUsageModel(String usageModel) {
         this.usageModel = usageModel;
      }

      public Boolean getViewComposerEnabled() {
         return viewComposerEnabled;
      }

      public void setViewComposerEnabled(Boolean viewComposerEnabled) {
         this.viewComposerEnabled = viewComposerEnabled;
      }
   }
}
