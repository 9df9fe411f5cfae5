package com.solbevo.vdi.vlsi.server.util.componenthandlers;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.solbevo.vdi.vlsi.binding.vdi.health.PodHealth.PodEndpointHealthData;
import com.solbevo.vdi.vlsi.binding.vdi.health.PodHealth.PodHealthInfo;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.federation.FederationUtil;
import com.solbevo.vdi.vlsi.server.health.HealthCounterUtil;
import com.solbevo.vdi.vlsi.server.health.HealthStatusComputationHandler;
import com.solbevo.vdi.vlsi.server.health.PodHealthManager;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;

/**
 * Computes the health counter for Connection Server component.<br>
 * A health counter instance is considered valid for returning if any of its totalCounts > 0.
 * In other words, even a single healthy or warning or error and so on and so forth we return the health counter instance.
 *
 */
public class PodHandler implements HealthStatusComputationHandler {
    private final ViewAPIContext ctx;

    public PodHandler(final ViewAPIContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public HealthCounter computeHealth() {
        // Both checks run before any pod listing, so a caller without ADMINISTRATOR_VIEW never
        // triggers the pod health query.
        if ((FederationUtil.isPodFederationInitialized() == false) || (PermissionUtil.checkPrivilege(this.ctx, AdminPrivilege.ADMINISTRATOR_VIEW) == false)) {
            return null; // when federation is not initialized or the view privilege is missing, no health counter instance is returned.
        }

        final PodHealthManager podHealthManager = new PodHealthManager(this.ctx);
        final PodHealthInfo[] podHealthInfos = podHealthManager.list();

        if (podHealthInfos == null || podHealthInfos.length == 0) {
            return null;
        }

        final HealthCounter healthCounter = HealthCounterUtil.getHealthCounterInstance();
        // totalCount starts at zero and is built up per endpoint, not per pod.
        healthCounter.category = "REMOTE_CONNECTION_SERVER";

        for (final PodHealthInfo podHealthInfo : podHealthInfos) { // podHealthInfos[*].data.endpointHealth will be the source of information for us.

            // A pod with no endpoint data counts as one entity.
            if (podHealthInfo.data.endpointHealth == null) {  // update the health counter for ERROR state
                ++healthCounter.totalCount;
                ++healthCounter.errorCount;

            } else if (podHealthInfo.data.endpointHealth != null) {
                // Each endpoint counts once; one pod without endpoint data plus one with three
                // endpoints give a total of 4. An empty endpoint array adds nothing.
                healthCounter.totalCount = healthCounter.totalCount + podHealthInfo.data.endpointHealth.length;

                for (final PodEndpointHealthData podEndpointHealthDatum : podHealthInfo.data.endpointHealth) {

                    // A state other than these three counts toward the total but lands in no
                    // bucket.
                    switch (podEndpointHealthDatum.state) {

                        case "ONLINE" :
                            ++healthCounter.healthyCount;
                            break;
                        case "OFFLINE" :
                            ++healthCounter.errorCount;
                            break;
                        case "UNCHECKED" :
                            ++healthCounter.unknownCount;
                            break;
                    }
                }
            }
        }

        // If every pod reported an empty endpoint array the total stays zero, and no counter is
        // returned.
        return healthCounter.totalCount > 0 ? healthCounter : null;
    }
}
