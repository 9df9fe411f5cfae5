package com.solbevo.vdi.vlsi.server.util.componenthandlers;

import com.solbevo.vdi.vlsi.binding.vdi.health.EventDatabaseHealth;
import com.solbevo.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.health.EventDatabaseHealthManager;
import com.solbevo.vdi.vlsi.server.health.HealthCounterUtil;
import com.solbevo.vdi.vlsi.server.health.HealthStatusComputationHandler;

/**
 * Computes Health counter for Event Database component.<br>
 * A health counter instance is considered valid for returning if any of its totalCounts > 0.
 * In other words, even a single healthy or warning or error and so on and so forth we return the health counter instance.
 *
 */
public class EventDatabaseHandler implements HealthStatusComputationHandler {
    private final ViewAPIContext ctx;

    public EventDatabaseHandler(final ViewAPIContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public HealthCounter computeHealth() {
        // A new manager is built on each call, so every computation reads the current event
        // database state for this context.
        final EventDatabaseHealthManager healthManager = new EventDatabaseHealthManager(this.ctx);
        final EventDatabaseHealth.EventDatabaseHealthInfo eventDBInfo = healthManager.get(Boolean.FALSE);

        // An event database with no info, no configuration or no data yields no counter at all
        // rather than an empty one.
        if (eventDBInfo == null) {
            return null;
        }

        if (eventDBInfo.configured == false) {
            return null;
        }

        if (eventDBInfo.data == null) {
            return null;
        }

        final HealthCounter healthCounter = HealthCounterUtil.getHealthCounterInstance();
        healthCounter.category = "EVENT_DATABASE";
        // The event database counts as exactly one entity.
        healthCounter.totalCount = 1;

        // Only "CONNECTED" is healthy; every other state counts as an error, so warning and
        // unknown always stay zero here.
        if (eventDBInfo.data.state.equals("CONNECTED")) {
            ++healthCounter.healthyCount;
        } else {
            ++healthCounter.errorCount;
        }

        return healthCounter;
    }
}
