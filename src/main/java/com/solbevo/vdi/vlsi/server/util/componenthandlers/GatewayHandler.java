/*
 * Builds the GATEWAY health counter in two passes. First, each gateway from
 * GatewayHealthManager.list() is classified by its contacted, stale and active flags. Then each
 * gateway monitor held by the shared ViewMonitor that has seen unrecognized requests adds a
 * warning entry. The second pass runs only after the first has found at least one gateway, so
 * monitor warnings never produce a counter on their own.
 */
package com.solbevo.vdi.vlsi.server.util.componenthandlers;

import com.solbevo.vdi.coreadmin.monitor.GWMonitor;
import com.solbevo.vdi.coreadmin.monitor.ViewMonitor;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.health.GatewayHealth.GatewayHealthInfo;
import com.solbevo.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.health.GatewayHealthManager;
import com.solbevo.vdi.vlsi.server.health.HealthCounterUtil;
import com.solbevo.vdi.vlsi.server.health.HealthStatusComputationHandler;

import java.util.List;

/**
 * Computes Health counter for Gateway component.
 * <br>A health counter instance is considered valid for returning if any of its totalCounts > 0.
 * In other words, even a single healthy or warning or error and so on and so forth we return the health counter instance.
 *
 */
public class GatewayHandler implements HealthStatusComputationHandler {
    private final ViewAPIContext ctx;
    private final ViewMonitor viewMonitor;

    private static final Logger LOGGER = Logger.getLogger(GatewayHandler.class);

    /**
     * The ViewMonitor is fetched once here and reused by every computeHealth call on this
     * instance.
     */
    public GatewayHandler(final ViewAPIContext ctx) {
        this.ctx = ctx;
        this.viewMonitor = ViewMonitor.getViewMonitor();
    }
    @Override
    public HealthCounter computeHealth() {
        int xmlApiRequestCount = 0;
        int blastRequestCount = 0;
        int pcoipRequestCount = 0;
        int tunnelRequestCount = 0;

        final GatewayHealthManager gatewayHealthManager = new GatewayHealthManager(this.ctx);
        final GatewayHealthInfo[] gatewayHealthInfos = gatewayHealthManager.list();

        if (gatewayHealthInfos == null || gatewayHealthInfos.length == 0) {
            return null;
        }

        final HealthCounter healthCounter = HealthCounterUtil.getHealthCounterInstance();
        healthCounter.category = "GATEWAY";
        healthCounter.totalCount = gatewayHealthInfos.length;

        // A stale status wins over the active flag, so a stale gateway is an error even when
        // marked active. The last else-if holds whenever the first two fail, so each contacted
        // gateway lands in exactly one bucket.
        for (final GatewayHealthInfo gatewayHealthInfo : gatewayHealthInfos) {
            if (gatewayHealthInfo.gatewayContacted) {
                if (gatewayHealthInfo.gatewayStatusStale) {
                    ++healthCounter.errorCount;
                } else if (!gatewayHealthInfo.gatewayStatusActive) {
                    ++healthCounter.warningCount;
                } else if (gatewayHealthInfo.gatewayStatusActive) {
                    ++healthCounter.healthyCount;
                }
            } else if(!gatewayHealthInfo.gatewayContacted){
                ++healthCounter.unknownCount;
            }
        }

        // Each gateway monitor that reports unrecognized requests adds one warning entry.
        final List<String> identities = this.viewMonitor.getGWMonitorIdentities();

        for (final String identity : identities) {
            final GWMonitor gwMonitor = this.viewMonitor.getGWMonitor(identity);

            // These four counts are overwritten for each monitor, so only the current monitor's
            // values decide its warning.
            xmlApiRequestCount  = gwMonitor.getUnrecognizedXMLApiRequestsCount();
            blastRequestCount   = gwMonitor.getUnrecognizedBlastRequestsCount();
            pcoipRequestCount   = gwMonitor.getUnrecognizedPcoipRequestsCount();
            tunnelRequestCount  = gwMonitor.getUnrecognizedTunnelRequestsCount();

            if (xmlApiRequestCount > 0 || blastRequestCount > 0 || pcoipRequestCount > 0 || tunnelRequestCount > 0) {
                LOGGER.debug("Incrementing the warning count : Reason : unrecognized request detected. XML API count={}, Pcoip count={}, Tunnel count={}, blast count={}",
                    xmlApiRequestCount,
                    pcoipRequestCount,
                    tunnelRequestCount,
                    blastRequestCount);
                ++healthCounter.warningCount;
                // totalCount grows along with warningCount, so the total keeps matching the sum of
                // the buckets. For example, two gateways (one active, one not contacted) plus one
                // monitor reporting 3 blast requests give total 3, with healthy 1, unknown 1 and
                // warning 1.
                ++healthCounter.totalCount;
            }
        }

        return healthCounter;
    }
}
