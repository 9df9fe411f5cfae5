/*
 * Counts the datastores cached for every VC identity the view monitor reports, marking each
 * healthy or in error by its accessible flag, and sums their capacity and free space into the
 * counter's details. It returns null when there are no VC identities or no datastore was listed.
 */
package com.solbevo.vdi.vlsi.server.util.componenthandlers;

import com.solbevo.vdi.coreadmin.monitor.ViewMonitor;
import com.solbevo.vdi.coreadmin.vccache.CachedDatastore;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.solbevo.vdi.vlsi.binding.vdi.util.MapEntry;
import com.solbevo.vdi.vlsi.server.health.HealthCounterUtil;
import com.solbevo.vdi.vlsi.server.health.HealthStatusComputationHandler;

import java.util.List;

/**
 * The Class DatastoreHandler is used to compute health counter for storage (data store) category.
 */
public class DatastoreHandler implements HealthStatusComputationHandler {

    /** The view monitor. */
    private final ViewMonitor viewMonitor;

    /**
     * Instantiates a new datastore handler.
     */
    public DatastoreHandler() {
        this.viewMonitor = ViewMonitor.getViewMonitor();
    }

    /**
     * (non-Javadoc).
     *
     * @return the health counter
     * @see com.solbevo.vdi.vlsi.server.health.HealthStatusComputationHandler#computeHealth()
     */
    @Override
    public HealthCounter computeHealth() {
        final List<String> vcs = this.viewMonitor.getVCMonitorIdentities();
        if (vcs == null || vcs.isEmpty()) {
            return null;
        }
        final HealthCounter counter = HealthCounterUtil.getHealthCounterInstance();
        counter.category = "DATASTORE";
        long capacity = 0, freespace = 0;

        for (final String vc : vcs) {
            List<String> dsMoids = null;
            try {
                dsMoids = CachedDatastore.getMoids(vc);
            } catch (final NotInCacheException e) {
                dsMoids = null;
            }
            // A VC whose datastore list is not cached is skipped entirely and adds nothing to the
            // total.
            if (dsMoids == null) {
                continue;
            }
            // The total counts listed datastores, so one that is listed but missing from the cache
            // counts here but in no bucket.
            counter.totalCount += dsMoids.size();
            for (final String moid : dsMoids) {
                CachedDatastore dsCache = null;
                try {
                    dsCache = CachedDatastore.get(vc, moid);
                } catch (final NotInCacheException e) {
                    dsCache = null;
                }
                if (dsCache != null) {
                    final Boolean dsAccessible = dsCache.getSummaryAccessible();
                    // An unknown (null) accessible flag is treated as healthy.
                    if (dsAccessible == null || dsAccessible) {
                        counter.healthyCount++;
                    } else {
                        counter.errorCount++;
                    }
                    capacity += dsCache.getSummaryCapacity();
                    freespace += dsCache.getSummaryFreeSpace();
                }
            }
        }
        // Sums are divided by 1,048,576 with integer division, so a total capacity of
        // 2,147,483,648 is reported as 2048 under capacityMB.
        counter.details = new MapEntry[] {
            new MapEntry("capacityMB", capacity / (1024 * 1024)),
            new MapEntry("freespaceMB", freespace / (1024 * 1024))
        };
        return counter.totalCount > 0 ? counter : null;
    }
}
