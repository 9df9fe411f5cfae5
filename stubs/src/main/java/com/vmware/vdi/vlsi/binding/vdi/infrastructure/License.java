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

      public boolean agentAutoUpgradeEnabled;
      public boolean applicationLaunchingEnabled;
      public boolean collaborationEnabled;
      public boolean consent;
      public boolean desktopLaunchingEnabled;
      public Calendar expirationTime;
      public int gracePeriodDays;
      public boolean helpDeskEnabled;
      public boolean instantCloneEnabled;
      public String licenseEdition;
      public String licenseHealth;
      public String licenseKey;
      public String licenseMode;
      public Calendar licenseSyncTime;
      public boolean licensed;
      public String originator;
      public Calendar subscriptionSliceExpiry;
      public String usageModel;
      public boolean viewComposerEnabled;

      public boolean getAgentAutoUpgradeEnabled() {
         return agentAutoUpgradeEnabled;
      }

      public void setAgentAutoUpgradeEnabled(boolean agentAutoUpgradeEnabled) {
         this.agentAutoUpgradeEnabled = agentAutoUpgradeEnabled;
      }

      public boolean getApplicationLaunchingEnabled() {
         return applicationLaunchingEnabled;
      }

      public void setApplicationLaunchingEnabled(boolean applicationLaunchingEnabled) {
         this.applicationLaunchingEnabled = applicationLaunchingEnabled;
      }

      public boolean getCollaborationEnabled() {
         return collaborationEnabled;
      }

      public void setCollaborationEnabled(boolean collaborationEnabled) {
         this.collaborationEnabled = collaborationEnabled;
      }

      public boolean getConsent() {
         return consent;
      }

      public void setConsent(boolean consent) {
         this.consent = consent;
      }

      public boolean getDesktopLaunchingEnabled() {
         return desktopLaunchingEnabled;
      }

      public void setDesktopLaunchingEnabled(boolean desktopLaunchingEnabled) {
         this.desktopLaunchingEnabled = desktopLaunchingEnabled;
      }

      public Calendar getExpirationTime() {
         return expirationTime;
      }

      public void setExpirationTime(Calendar expirationTime) {
         this.expirationTime = expirationTime;
      }

      public int getGracePeriodDays() {
         return gracePeriodDays;
      }

      public void setGracePeriodDays(int gracePeriodDays) {
         this.gracePeriodDays = gracePeriodDays;
      }

      public boolean getHelpDeskEnabled() {
         return helpDeskEnabled;
      }

      public void setHelpDeskEnabled(boolean helpDeskEnabled) {
         this.helpDeskEnabled = helpDeskEnabled;
      }

      public boolean getInstantCloneEnabled() {
         return instantCloneEnabled;
      }

      public void setInstantCloneEnabled(boolean instantCloneEnabled) {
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

      public boolean getLicensed() {
         return licensed;
      }

      public void setLicensed(boolean licensed) {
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

      public boolean getViewComposerEnabled() {
         return viewComposerEnabled;
      }

      public void setViewComposerEnabled(boolean viewComposerEnabled) {
         this.viewComposerEnabled = viewComposerEnabled;
      }
   }
}
