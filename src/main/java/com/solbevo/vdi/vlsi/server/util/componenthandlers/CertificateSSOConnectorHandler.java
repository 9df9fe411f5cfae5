/*
 * Rolls the health of certificate SSO connectors into one counter. Only enabled connectors are
 * counted, each bucketed by its overall state. A null result means there was nothing enabled to
 * report.
 */
package com.solbevo.vdi.vlsi.server.util.componenthandlers;

import com.solbevo.vdi.vlsi.binding.vdi.health.CertificateSSOConnectorHealth;
import com.solbevo.vdi.vlsi.binding.vdi.health.Monitoring;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.health.CertificateSSOConnectorHealthManager;
import com.solbevo.vdi.vlsi.server.health.HealthCounterUtil;
import com.solbevo.vdi.vlsi.server.health.HealthStatusComputationHandler;

public class CertificateSSOConnectorHandler implements HealthStatusComputationHandler {
    private final ViewAPIContext ctx;

    public CertificateSSOConnectorHandler(ViewAPIContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public Monitoring.HealthCounter computeHealth() {
        CertificateSSOConnectorHealthManager healthManager = new CertificateSSOConnectorHealthManager(ctx);
        CertificateSSOConnectorHealth.CertificateSSOConnectorHealthInfo[] infos = healthManager.list();
        if (infos == null || infos.length == 0) {
            return null;
        }

        final Monitoring.HealthCounter counter = HealthCounterUtil.getHealthCounterInstance();
        counter.category = "CERTIFICATE_SSO";

        for (CertificateSSOConnectorHealth.CertificateSSOConnectorHealthInfo info : infos) {
            // Disabled connectors affect neither the total nor any bucket.
            if (info.isEnabled()) {
                counter.totalCount++;
                // States other than OK, ERROR and WARN only raise the total, so the buckets can
                // sum to less than it.
                switch (info.data.overallState) {
                case "OK":
                    counter.healthyCount++;
                    break;
                case "ERROR":
                    counter.errorCount++;
                    break;
                case "WARN":
                    counter.warningCount++;
                default:
                    break;
                }
            }
        }
        // When every connector is disabled, the total stays zero and null is returned, just as for
        // an empty list.
        return counter.totalCount > 0 ? counter : null;
    }
}
