/*
 * Produces a single-entry LICENSE counter from the license check result and the license mode, both
 * read through the caller's directory context and base DN. A WinAuthException from either lookup,
 * or a result without a license key, yields null. Subscription mode maps the reported health
 * colour to a bucket. Any other mode judges the license by its expiration date instead.
 */
package com.solbevo.vdi.vlsi.server.util.componenthandlers;

import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.common.winauth.WinAuthException;
import com.solbevo.vdi.common.winauth.license.LicenseCheckResult;
import com.solbevo.vdi.common.winauth.license.LicenseModeUtils;
import com.solbevo.vdi.common.winauth.license.LicenseModeUtils.LicenseMode;
import com.solbevo.vdi.common.winauth.license.WinAuthLicenseUtils;
import com.solbevo.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.health.HealthCounterUtil;
import com.solbevo.vdi.vlsi.server.health.HealthStatusComputationHandler;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Computes Health counter for License.
 * <br>A health counter instance is considered valid for returning if any of its totalCounts > 0.
 * In other words, even a single healthy or warning or error and so on and so forth we return the health counter instance.
 *
 */
public class LicenseHandler implements HealthStatusComputationHandler {
    private final ViewAPIContext ctx;

    public LicenseHandler(final ViewAPIContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public HealthCounter computeHealth() {
        final VDIContext vdiContext = this.ctx.getVDIContext();

        LicenseCheckResult licenseState = null;
        LicenseMode licenseMode = null;

        // Both lookups share one try block, so a failure of the mode lookup after a successful
        // license check still makes the whole computation return null.
        try {
            licenseState = WinAuthLicenseUtils.checkLicense(vdiContext.getDirContext(), vdiContext.getBaseDN());
            licenseMode  = LicenseModeUtils.get(vdiContext.getDirContext(), vdiContext.getBaseDN());
        } catch (final WinAuthException ex) {
            return null;
        }

        if (licenseState == null || StringUtils.isEmpty(licenseState.getLicenseKey())) { // no license info, no health counter instance.
            return null;
        }

        final HealthCounter licenseHealth = HealthCounterUtil.getHealthCounterInstance();
        licenseHealth.category = "LICENSE";
        licenseHealth.totalCount = 1; // always 1 because there is only one entity known as license.

        // The mode is compared by enum constant name, and every mode other than SUBSCRIPTION takes
        // the perpetual path below.
        if ("SUBSCRIPTION".equals(licenseMode.name())) {

            // A subscription license with no health value counts as an error rather than being
            // skipped, so the total is still one.
            if (licenseState.getLicenseHealth() == null) {
                ++licenseHealth.errorCount;
                return licenseHealth;
            }

            // A health name outside GREEN, YELLOW and RED leaves every bucket at zero while
            // totalCount stays 1.
            switch (licenseState.getLicenseHealth().name()) {
                case "GREEN" :
                    ++licenseHealth.healthyCount;
                    break;
                case "YELLOW" :
                    ++licenseHealth.warningCount;
                    break;
                case "RED" :
                    ++licenseHealth.errorCount;
                    break;
            }

        } else { // set health counters for perpetual mode.
            final Date expirationDate = licenseState.getExpirationDate();
            if (expirationDate == null) {
                ++licenseHealth.healthyCount;
            } else {
                final Date currentDate = new Date();
                final long currentDateTimeMillis = currentDate.getTime();
                final long expirationDateTimeMillis = expirationDate.getTime();

                // Times are compared in epoch milliseconds. For example, an expiration of 1000
                // with a current time of 999 is healthy, while 1000 or later goes to the helper.
                if (currentDateTimeMillis < expirationDateTimeMillis) {
                    ++licenseHealth.healthyCount;
                } else {
                    setSytemHealthCounterForPerpertualLicense(licenseState, licenseHealth);
                }
            }
        }

        return licenseHealth;
    }

    /**
     * Reads the clock again and records an error when the current time is strictly past
     * expiration. A warning results only when that fresh reading is not later than expiration, for
     * example when both fall in the same millisecond. A null expiration date adds nothing.
     */
    private void setSytemHealthCounterForPerpertualLicense(final LicenseCheckResult licenseCheckResult, final HealthCounter licenseHealth) {
        if (licenseCheckResult.getExpirationDate() != null) {
            final long expirationTimeValue = licenseCheckResult.getExpirationDate().getTime();
            final long currentTimeValue = (new Date()).getTime();

            if (currentTimeValue > expirationTimeValue) {
                ++licenseHealth.errorCount;
            } else {
                ++licenseHealth.warningCount;
            }
        }
    }
}
