package com.vmware.vdi.vlsi.server.util.componenthandlers;

import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.common.winauth.WinAuthException;
import com.vmware.vdi.common.winauth.license.LicenseCheckResult;
import com.vmware.vdi.common.winauth.license.LicenseModeUtils;
import com.vmware.vdi.common.winauth.license.LicenseModeUtils.LicenseMode;
import com.vmware.vdi.common.winauth.license.WinAuthLicenseUtils;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.health.HealthCounterUtil;
import com.vmware.vdi.vlsi.server.health.HealthStatusComputationHandler;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class LicenseHandler implements HealthStatusComputationHandler {

   private final ViewAPIContext ctx;

   public LicenseHandler(ViewAPIContext ctx) {
      this.ctx = ctx;
   }

   @Override
   public HealthCounter computeHealth() {
      VDIContext context = ctx.getVDIContext();
      LicenseCheckResult licenseCheck = null;
      LicenseMode licenseMode = null;
      try {
         licenseCheck = WinAuthLicenseUtils.checkLicense(context.getDirContext(), context.getBaseDN());
         licenseMode = LicenseModeUtils.get(context.getDirContext(), context.getBaseDN());
      } catch (WinAuthException e) {
         return null;
      }

      if (licenseCheck == null || StringUtils.isEmpty(licenseCheck.getLicenseKey())) {
         // No license is configured yet
         return null;
      }

      HealthCounter licenseHealth = HealthCounterUtil.getHealthCounterInstance();
      licenseHealth.category = "LICENSE";
      licenseHealth.totalCount = 1;
      // A null license health in subscription mode counts as an error and the counter is returned
      // at once. GREEN, YELLOW and RED map to healthy, warning and error; any other name leaves
      // every bucket at zero while totalCount stays 1.
      if ("SUBSCRIPTION".equals(licenseMode.name())) {
         if (licenseCheck.getLicenseHealth() == null) {
            ++licenseHealth.errorCount;
            return licenseHealth;
         }
         switch (licenseCheck.getLicenseHealth().name()) {
            case "GREEN":
               ++licenseHealth.healthyCount;
               break;
            case "YELLOW":
               ++licenseHealth.warningCount;
               break;
            case "RED":
               ++licenseHealth.errorCount;
               break;
         }
      } else {
         // A null expiration date counts as healthy. Otherwise the current time must be strictly
         // before the expiration time, so a license expiring at this exact millisecond is handed
         // to the helper.
         Date licenseExpiration = licenseCheck.getExpirationDate();
         // if perpetual license
         if (licenseExpiration == null) {
            ++licenseHealth.healthyCount;
         } else {
            if ((new Date()).getTime() < licenseExpiration.getTime()) {
               ++licenseHealth.healthyCount;
            } else {
               setSytemHealthCounterForPerpertualLicense(licenseCheck, licenseHealth);
            }
         }
      }
      return licenseHealth;
   }

   /**
    * Adds an error when the current time is past the expiration date and a warning otherwise,
    * including when the two are equal; with a null expiration date it adds nothing. It reads the
    * clock again, so its comparison uses a slightly later time than the caller's, e.g. one second
    * after expiry gives one error.
    */
   private void setSytemHealthCounterForPerpertualLicense(LicenseCheckResult licenseCheck,
                                                          HealthCounter licenseHealth) {
      if (licenseCheck.getExpirationDate() != null) {
         long expirationDate = licenseCheck.getExpirationDate().getTime();
         long currentDate = (new Date()).getTime();
         if (currentDate > expirationDate) {
            ++licenseHealth.errorCount;
         } else {
            ++licenseHealth.warningCount;
         }
      }
   }
}
