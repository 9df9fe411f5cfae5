/*
 * Builds the ESX_HOST health counter from the cached hosts of every vCenter the view monitor
 * knows. For each vCenter it first maps each cluster to whether all of its hosts expose the same
 * shared passthrough GPU types, then classifies every host. A connected host in a homogeneous or
 * unmapped cluster is healthy, and one in a mixed cluster is a warning. Any other connection state
 * is an error. Returns null when there are no vCenters or no hosts were counted.
 */
package com.vmware.vdi.vlsi.server.util.componenthandlers;

import com.vmware.vdi.coreadmin.monitor.ViewMonitor;
import com.vmware.vdi.coreadmin.vccache.CachedComputeResource;
import com.vmware.vdi.coreadmin.vccache.CachedHostSystem;
import com.vmware.vdi.coreadmin.vccache.NotInCacheException;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.vmware.vdi.vlsi.server.health.HealthCounterUtil;
import com.vmware.vdi.vlsi.server.health.HealthStatusComputationHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ESXHostHandler implements HealthStatusComputationHandler {

   private static final Logger LOGGER = Logger.getLogger(ESXHostHandler.class);
   private ViewMonitor viewMonitor = ViewMonitor.getViewMonitor();

   @Override
   public HealthCounter computeHealth() {
      List<String> vcs = this.viewMonitor.getVCMonitorIdentities();
      if ((vcs == null) || vcs.isEmpty()) {
         return null;
      }
      HealthCounter counter = HealthCounterUtil.getHealthCounterInstance();
      counter.category = "ESX_HOST";
      for (String vc : vcs) {
         List<String> hostMoids = null;
         try {
            hostMoids = CachedHostSystem.getMoids(vc);
         } catch (NotInCacheException e) {
         }
         if ((hostMoids != null) && !hostMoids.isEmpty()) {
            // A cache miss while building the map aborts this vCenter before its hosts reach the
            // total, so the whole vCenter contributes nothing.
            try {
               Map<String, Boolean> clusterName2Homogeniety = getGRIDHomogenietyByCluster(hostMoids,
                                                                                          vc);
               // Hosts that later miss the cache stay in this total without entering any bucket.
               counter.totalCount += hostMoids.size();
               for (String moid : hostMoids) {
                  CachedHostSystem hostcache = null;
                  try {
                     hostcache = CachedHostSystem.get(vc, moid);
                  } catch (NotInCacheException e) {
                  }
                  if (hostcache != null) {
                     CachedHostSystem.ConnectionState state = hostcache.getRuntimeConnectionState();
                     if (state == CachedHostSystem.ConnectionState.CONNECTED) {
                        if (isGRIDHomogenietyByCluster(clusterName2Homogeniety, vc, hostcache)) {
                           counter.healthyCount++;
                        } else {
                           LOGGER.debug("Incrementing the warning count : Reason : NVIDIA GRID vGPU support has detected a mismatch with the supported vGPUs. ");
                           counter.warningCount++;
                        }
                     } else {
                        LOGGER.debug("Incrementing the error count : Reason :  hos status is {}",
                                     state);
                        counter.errorCount++;
                     }
                  }
               }
            } catch (NotInCacheException e) {
               LOGGER.debug("Failed to retrieve the resource for the vc : {}", vc);
            }
         }
      }
      return (counter.totalCount > 0) ? counter : null;

   }

   /**
    * Defaults to true, so a host counts as homogeneous when its cluster has no map entry or when
    * the cluster lookup throws.
    */
   private boolean isGRIDHomogenietyByCluster(Map<String, Boolean> clusterName2Homogeniety,
                                              String vc, CachedHostSystem hostCache) {
      boolean isGRIDHomogenousOnCluster = true;
      try {
         if (clusterName2Homogeniety != null) {
            String clusterName = getClusterNameForHost(vc, hostCache);
            if (clusterName2Homogeniety.containsKey(clusterName)) {
               isGRIDHomogenousOnCluster = Boolean.TRUE.equals(clusterName2Homogeniety.get(clusterName));
            }
         }
      } catch (NotInCacheException e) {
         LOGGER.debug("Failed to retrieve the resource for the vc : {}", vc);
      }
      return isGRIDHomogenousOnCluster;
   }

   /**
    * The first host seen in a cluster sets the baseline type set, or null if it reports none, and
    * marks the cluster TRUE. Any later host that differs, including null against a set, makes it
    * FALSE for good. Example: {A,B}, then {B,A}, then null leaves FALSE; two null hosts leave
    * TRUE. Hosts without a cluster name are skipped.
    */
   private Map<String, Boolean> getGRIDHomogenietyByCluster(List<String> hostMoids, String vc) throws NotInCacheException {
      Map<String, Boolean> clusterName2Homogeniety = new HashMap<>();
      Map<String, Set<String>> clusterName2VGPUTypes = new HashMap<>();
      for (String hostMoid : hostMoids) {

         CachedHostSystem hostCache = CachedHostSystem.get(vc, hostMoid);
         if (hostCache == null) {
            continue;
         }
         String clusterName = getClusterNameForHost(vc, hostCache);
         if (clusterName == null) {
            continue;
         }
         if (hostCache.getConfigSharedPassthruGpuTypes() != null) {
            Set<String> curvGPUTypes = new HashSet<>();
            // A set makes the comparison ignore order and duplicates in the reported list.
            curvGPUTypes.addAll(hostCache.getConfigSharedPassthruGpuTypes());
            if (!clusterName2VGPUTypes.containsKey(clusterName)) {
               clusterName2VGPUTypes.put(clusterName, curvGPUTypes);
               clusterName2Homogeniety.put(clusterName, Boolean.TRUE);
            } else if (Boolean.TRUE.equals(clusterName2Homogeniety.get(clusterName))) {
               Set<String> clustervGPUTypes = clusterName2VGPUTypes.get(clusterName);
               if (!curvGPUTypes.equals(clustervGPUTypes)) {
                  clusterName2Homogeniety.put(clusterName, Boolean.FALSE);
               }
            }
         } else {
            if (!clusterName2VGPUTypes.containsKey(clusterName)) {
               clusterName2VGPUTypes.put(clusterName, null);
               clusterName2Homogeniety.put(clusterName, Boolean.TRUE);
            } else if (clusterName2VGPUTypes.get(clusterName) != null) {
               clusterName2Homogeniety.put(clusterName, Boolean.FALSE);
            }
         }
      }
      return clusterName2Homogeniety;
   }

   /**
    * Returns the name of the host's parent compute resource, or null when the cache returns no
    * entry; a NotInCacheException passes to the caller.
    */
   private String getClusterNameForHost(String vc, CachedHostSystem hostCache) throws NotInCacheException {
      String clusterMoid = hostCache.getParentComputeResourceMoid();
      CachedComputeResource cluster = CachedComputeResource.get(vc, clusterMoid);
      return (cluster == null) ? null : cluster.getName();
   }

}
