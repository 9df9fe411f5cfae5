package com.solbevo.vdi.vlsi.server.util.componenthandlers;

import com.solbevo.vdi.vlsi.binding.vdi.health.FarmHealth.FarmHealthInfo;
import com.solbevo.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.solbevo.vdi.vlsi.server.health.HealthCounterUtil;
import com.solbevo.vdi.vlsi.server.health.HealthStatusComputationHandler;
import com.solbevo.vdi.vlsi.server.util.FarmUtil;

import java.util.List;

/**
 * Computes the health counter for Farm component.
 * <br>A health counter instance is considered valid for returning if any of its totalCounts > 0.
 * In other words, even a single healthy or warning or error and so on and so forth we return the health counter instance.
 *
 */
public class FarmHandler implements HealthStatusComputationHandler {
    private final FarmUtil farmUtil;

    public FarmHandler(final FarmUtil farmUtil) {
        this.farmUtil = farmUtil;
    }

    @Override
    public HealthCounter computeHealth() {
        final List<FarmHealthInfo> farmHealthInfos = this.farmUtil.getFarmHealth();

        // A missing or empty farm list means no counter is returned.
        if (farmHealthInfos == null || farmHealthInfos.isEmpty()) {
            return null;
        }

        final HealthCounter farmCounter = HealthCounterUtil.getHealthCounterInstance();
        farmCounter.category = "FARM";
        // Every farm counts toward the total, including one whose health matches none of the cases
        // below, so the four bucket counts can add up to less than totalCount.
        farmCounter.totalCount = farmHealthInfos.size();

        for (final FarmHealthInfo farmHealthInfo : farmHealthInfos) {
            switch (farmHealthInfo.health) {
                case "OK" :
                    ++farmCounter.healthyCount;
                    break;
                case "WARNING" :
                    ++farmCounter.warningCount;
                    break;
                case "ERROR" :
                    ++farmCounter.errorCount;
                    break;
                // A disabled farm is reported as unknown rather than as healthy or error.
                case "DISABLED" :
                    ++farmCounter.unknownCount;
                    break;
                default :
                    break;
            }
        }

        return farmCounter;
    }
}
