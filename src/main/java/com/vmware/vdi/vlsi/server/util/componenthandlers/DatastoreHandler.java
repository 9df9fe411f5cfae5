/*
 * Builds the DATASTORE health counter from the cached datastores of every vCenter the view monitor
 * knows. A cached datastore is healthy unless its accessible flag is explicitly false, and
 * capacity and free space are summed across all datastores. Returns null when there are no
 * vCenters or no datastore IDs were found.
 */
package com.vmware.vdi.vlsi.server.util.componenthandlers;

import com.vmware.vdi.coreadmin.monitor.ViewMonitor;
import com.vmware.vdi.coreadmin.vccache.CachedDatastore;
import com.vmware.vdi.coreadmin.vccache.NotInCacheException;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.server.health.HealthCounterUtil;
import com.vmware.vdi.vlsi.server.health.HealthStatusComputationHandler;

import java.util.List;

public class DatastoreHandler implements HealthStatusComputationHandler {

   private final ViewMonitor viewMonitor = ViewMonitor.getViewMonitor();

   @Override
   public HealthCounter computeHealth() {
      List<String> vcs = this.viewMonitor.getVCMonitorIdentities();
      if ((vcs == null) || vcs.isEmpty()) {
         return null;
      }
      HealthCounter counter = HealthCounterUtil.getHealthCounterInstance();
      counter.category = "DATASTORE";

      long capacity = 0;
      long freespace = 0;

      for (String vc : vcs) {
         List<String> datastoreMoids = null;
         try {
            datastoreMoids = CachedDatastore.getMoids(vc);
         } catch (NotInCacheException e) {
         }
         if (datastoreMoids == null) {
            continue;
         }

         // IDs missing from the cache count toward the total but enter no bucket and add no space.
         counter.totalCount += datastoreMoids.size();
         for (String moid : datastoreMoids) {
            CachedDatastore dsCache = null;
            try {
               dsCache = CachedDatastore.get(vc, moid);
            } catch (NotInCacheException e) {
            }
            if (dsCache != null) {
               Boolean dsAccessible = dsCache.getSummaryAccessible();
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
      // Byte sums are divided by 1,048,576 with integer division, so 5,368,709,120 bytes reports
      // 5120 and any remainder under 1 MB is dropped.
      counter.details = new MapEntry[] { new MapEntry("capacityMB", capacity / (1024 * 1024)),
                                        new MapEntry("freespaceMB", freespace / (1024 * 1024)) };
      return (counter.totalCount > 0) ? counter : null;
   }

}
