/*
 * Builds the RDS_SERVER health counter from the RDS servers nested in each farm returned by
 * FarmUtil.getFarmHealth(), so it counts servers rather than farms. Farms with a null or empty
 * server array are skipped. Null is returned when there are no farms or when no farm holds any
 * server.
 */
package com.solbevo.vdi.vlsi.server.util.componenthandlers;

import com.solbevo.vdi.vlsi.binding.vdi.health.FarmHealth.FarmHealthInfo;
import com.solbevo.vdi.vlsi.binding.vdi.health.FarmHealth.RDSServerHealthInfo;
import com.solbevo.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.solbevo.vdi.vlsi.server.health.HealthCounterUtil;
import com.solbevo.vdi.vlsi.server.health.HealthStatusComputationHandler;
import com.solbevo.vdi.vlsi.server.util.FarmUtil;

import java.util.List;

/**
 * Computes the health counter for RDS Server component.<br>
 * A health counter instance is considered valid for returning if any of its totalCounts > 0.
 * In other words, even a single healthy or warning or error and so on and so forth we return the health counter instance.
 *
 */
public class RDSServerHandler implements HealthStatusComputationHandler {
    private final FarmUtil farmUtil;

    public RDSServerHandler(final FarmUtil farmUtil) {
        this.farmUtil = farmUtil;
    }

    @Override
    public HealthCounter computeHealth() {
        final List<FarmHealthInfo> farmHealthInfos = this.farmUtil.getFarmHealth();

        if (farmHealthInfos == null || farmHealthInfos.isEmpty()) {
            return null;
        }

        final HealthCounter rdsServerCounter = HealthCounterUtil.getHealthCounterInstance();
        rdsServerCounter.category = "RDS_SERVER";

        for (final FarmHealthInfo farmHealthInfo : farmHealthInfos) {
            if (farmHealthInfo.rdsServerHealth == null || farmHealthInfo.rdsServerHealth.length == 0) {
                continue;
            }

             // totalCount accumulates across farms. For example, farms holding 2, 0 and 3 servers
             // give a total of 5, while farms that all hold none leave it at 0, so the method
             // returns null.
             rdsServerCounter.totalCount = rdsServerCounter.totalCount + farmHealthInfo.rdsServerHealth.length;

            for (final RDSServerHealthInfo rdsServerHealthInfo : farmHealthInfo.rdsServerHealth) {
                // A health string other than the four listed still counts toward totalCount but
                // increments no bucket. DISABLED servers are reported as unknown.
                switch (rdsServerHealthInfo.health) {
                    case "OK" :
                        ++rdsServerCounter.healthyCount;
                        break;
                    case "WARNING" :
                        ++rdsServerCounter.warningCount;
                        break;
                    case "ERROR" :
                        ++rdsServerCounter.errorCount;
                        break;
                    case "DISABLED" :
                        ++rdsServerCounter.unknownCount;
                        break;
                    default :
                        break;
                }
            }
        }

        return rdsServerCounter.totalCount > 0 ? rdsServerCounter : null;
    }
}
