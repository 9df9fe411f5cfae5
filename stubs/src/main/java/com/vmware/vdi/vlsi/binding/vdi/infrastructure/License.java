// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface License extends ManagedObject {
   void get(Future<LicenseInfo> f);

   void set(@name("licenseKey") String licenseKey, @name("consent") boolean consent, Future<Void> f);

   void setLicenseMode(@name("licenseMode") String licenseMode, Future<LicenseInfo> f);

   void setSubscriptionLicense(@name("subscriptionLicensePayload") String subscriptionLicensePayload, Future<Void> f);

   void setSubscriptionLicenseDataKey(@name("keyBlob") String keyBlob, Future<Void> f);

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

      public void setAgentAutoUpgradeEnabled(Boolean agentAutoUpgradeEnabled) {
         this.agentAutoUpgradeEnabled = agentAutoUpgradeEnabled;
      }

      public void setApplicationLaunchingEnabled(Boolean applicationLaunchingEnabled) {
         this.applicationLaunchingEnabled = applicationLaunchingEnabled;
      }

      public void setCollaborationEnabled(Boolean collaborationEnabled) {
         this.collaborationEnabled = collaborationEnabled;
      }

      public void setConsent(Boolean consent) {
         this.consent = consent;
      }

      public void setDesktopLaunchingEnabled(Boolean desktopLaunchingEnabled) {
         this.desktopLaunchingEnabled = desktopLaunchingEnabled;
      }

      public void setExpirationTime(Calendar expirationTime) {
         this.expirationTime = expirationTime;
      }

      public void setGracePeriodDays(Integer gracePeriodDays) {
         this.gracePeriodDays = gracePeriodDays;
      }

      public void setHelpDeskEnabled(Boolean helpDeskEnabled) {
         this.helpDeskEnabled = helpDeskEnabled;
      }

      public void setInstantCloneEnabled(Boolean instantCloneEnabled) {
         this.instantCloneEnabled = instantCloneEnabled;
      }

      public void setLicenseEdition(String licenseEdition) {
         this.licenseEdition = licenseEdition;
      }

      public void setLicenseHealth(String licenseHealth) {
         this.licenseHealth = licenseHealth;
      }

      public void setLicenseKey(String licenseKey) {
         this.licenseKey = licenseKey;
      }

      public void setLicenseMode(String licenseMode) {
         this.licenseMode = licenseMode;
      }

      public void setLicenseSyncTime(Calendar licenseSyncTime) {
         this.licenseSyncTime = licenseSyncTime;
      }

      public void setLicensed(Boolean licensed) {
         this.licensed = licensed;
      }

      public void setOriginator(String originator) {
         this.originator = originator;
      }

      public void setSubscriptionSliceExpiry(Calendar subscriptionSliceExpiry) {
         this.subscriptionSliceExpiry = subscriptionSliceExpiry;
      }

      public void setUsageModel(String usageModel) {
         this.usageModel = usageModel;
      }

      public void setViewComposerEnabled(Boolean viewComposerEnabled) {
         this.viewComposerEnabled = viewComposerEnabled;
      }
   }
}
