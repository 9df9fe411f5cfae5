package com.solbevo.vdi.vlsi.server.util.componenthandlers;

import com.solbevo.vdi.coreadmin.monitor.SAMLAuthenticatorMonitor;
import com.solbevo.vdi.coreadmin.monitor.SAMLAuthenticatorMonitor.SAMLAuthenticatorState;
import com.solbevo.vdi.coreadmin.monitor.ViewMonitor;
import com.solbevo.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.solbevo.vdi.vlsi.server.health.HealthCounterUtil;
import com.solbevo.vdi.vlsi.server.health.HealthStatusComputationHandler;

import java.util.List;

/**
 * Computes Health counter for SAML Authenticator.<br>
 * A health counter instance is considered valid for returning if any of its totalCounts > 0.
 * In other words, even a single healthy or warning or error and so on and so forth we return the health counter instance.
 *
 */
public class SAMLAuthenticatorHandler implements HealthStatusComputationHandler {
    private final ViewMonitor viewMonitor = ViewMonitor.getViewMonitor();

    @Override
    public HealthCounter computeHealth() {
        final List<String> identities = this.viewMonitor.getSAMLAuthenticatorMonitorIdentities();

        // No authenticator identities means no counter is returned.
        if (identities == null || identities.isEmpty()) {
            return null;
        }

        final HealthCounter healthCounter = HealthCounterUtil.getHealthCounterInstance();
        healthCounter.category = "SAML_AUTHENTICATOR";
        // Each identity is one entity, whatever its state turns out to be.
        healthCounter.totalCount = identities.size();

        for (final String identity : identities) {
            final SAMLAuthenticatorMonitor samlAuthenticatorMonitor = this.viewMonitor.getSAMLAuthenticatorMonitor(identity);

            final SAMLAuthenticatorState samlAuthenticatorState = samlAuthenticatorMonitor.getCurrentState();

            // Comparing from the constant side tolerates a null state; a null state, or one
            // outside these four, leaves the entry counted in the total only.
            if (SAMLAuthenticatorState.OK.equals(samlAuthenticatorState)) {
                ++healthCounter.healthyCount;
            } else if (SAMLAuthenticatorState.ERROR.equals(samlAuthenticatorState)) {
                ++healthCounter.errorCount;
            } else if (SAMLAuthenticatorState.WARN.equals(samlAuthenticatorState)) {
                ++healthCounter.warningCount;
            } else if (SAMLAuthenticatorState.UNKNOWN.equals(samlAuthenticatorState)) {
                ++healthCounter.unknownCount;
            }
        }

        return healthCounter;
    }
}
