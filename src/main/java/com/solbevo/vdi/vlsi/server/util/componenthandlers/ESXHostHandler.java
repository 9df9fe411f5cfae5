/*
 * Counts the ESX hosts cached for every VC identity the view monitor reports. A connected host is
 * healthy, or a warning when its cluster mixes GPU type lists, and any other connection state is
 * an error. For each VC, computeHealth first builds a per-cluster homogeneity map with
 * getGRIDHomogenietyByCluster, which groups hosts by the name getClusterNameForHost resolves from
 * their parent compute resource. It then checks each host against its cluster's entry through
 * isGRIDHomogenietyByCluster, and returns null when no host was counted.
 */
package com.solbevo.vdi.vlsi.server.util.componenthandlers;

import com.solbevo.vdi.coreadmin.monitor.ViewMonitor;
import com.solbevo.vdi.coreadmin.vccache.CachedComputeResource;
import com.solbevo.vdi.coreadmin.vccache.CachedHostSystem;
import com.solbevo.vdi.coreadmin.vccache.NotInCacheException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.health.Monitoring.HealthCounter;
import com.solbevo.vdi.vlsi.server.health.HealthCounterUtil;
import com.solbevo.vdi.vlsi.server.health.HealthStatusComputationHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Class ESXHostHandler is used to compute health counter for ESX host category.
 */
public class ESXHostHandler implements HealthStatusComputationHandler {

    /** The Constant LOGGER to log events in this class. */
    private static final Logger LOGGER = Logger.getLogger(ESXHostHandler.class);

    /** The view monitor. */
    private ViewMonitor viewMonitor;

    /**
     * Instantiates a new ESX host handler.
     */
    public ESXHostHandler() {
        this.viewMonitor = ViewMonitor.getViewMonitor();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.solbevo.vdi.vlsi.server.health.HealthStatusComputationHandler#computeHealth()
     */
    @Override
    public HealthCounter computeHealth() {
        final List<String> vcs = this.viewMonitor.getVCMonitorIdentities();
        if (vcs == null || vcs.isEmpty()) {
            return null;
        }

        final HealthCounter counter = HealthCounterUtil.getHealthCounterInstance();
        counter.category = "ESX_HOST";
        for (final String vc : vcs) {
            List<String> hostMoids = null;
            try {
                hostMoids = CachedHostSystem.getMoids(vc);
            } catch (final NotInCacheException e) {
                hostMoids = null;
            }
            if (hostMoids == null || hostMoids.isEmpty()) {
                continue;
            }
            try {
                // The map is built before totalCount is raised, so a cache miss while building it
                // skips the whole VC, adding to neither the total nor any bucket.
                final Map<String, Boolean> clusterName2Homogeniety = getGRIDHomogenietyByCluster(hostMoids, vc);
                counter.totalCount += hostMoids.size();
                for (final String moid : hostMoids) {
                    CachedHostSystem hostcache = null;
                    try {
                        hostcache = CachedHostSystem.get(vc, moid);
                    } catch (final NotInCacheException e) {
                        hostcache = null;
                    }
                    // A host that is listed but not cached counts toward the total only.
                    if (hostcache != null) {
                        final CachedHostSystem.ConnectionState state = hostcache.getRuntimeConnectionState();
                        if (state == CachedHostSystem.ConnectionState.CONNECTED) {
                            // Check whether GPU Type is Homogeneous in the cluster
                            if (isGRIDHomogenietyByCluster(clusterName2Homogeniety, vc, hostcache)) {
                                counter.healthyCount++;
                            } else {
                                LOGGER.debug("Incrementing the warning count : Reason : NVIDIA GRID vGPU support has detected a mismatch with the supported vGPUs. ");
                                counter.warningCount++;
                            }
                        } else {
                            LOGGER.debug("Incrementing the error count : Reason :  hos status is {}", state);
                            counter.errorCount++;
                        }
                    }
                }
            } catch (final NotInCacheException e) {
                LOGGER.debug("Failed to retrieve the resource for the vc : {}", vc);
            }
        }

        return (counter.totalCount > 0 ? counter : null);
    }

    /**
     * Checks if is gpu homogeniety for the cluster to which the host is a part of.
     *
     * @param clusterName2Homogeniety
     *            the cluster name2 homogeniety map
     * @param vc
     *            the vc identity
     * @param hostCache
     *            the hostcache
     * @return true, if is GRID homogeniety by cluster
     */
    private boolean isGRIDHomogenietyByCluster(final Map<String, Boolean> clusterName2Homogeniety, final String vc,
            final CachedHostSystem hostCache) {
        // Defaults to true, so a host whose cluster is absent from the map, or whose cluster
        // lookup fails, counts as homogeneous.
        boolean isGRIDHomogenousOnCluster = true;
        try {
            if (clusterName2Homogeniety != null) {
                final String clusterName = getClusterNameForHost(vc, hostCache);
                if (clusterName2Homogeniety.containsKey(clusterName)) {
                    isGRIDHomogenousOnCluster = Boolean.TRUE.equals(clusterName2Homogeniety.get(clusterName));
                }
            }
        } catch (final NotInCacheException e) {
            LOGGER.debug("Failed to retrieve the resource for the vc : {}", vc);
        }
        return isGRIDHomogenousOnCluster;
    }

    /**
     * Gets the GPU type map by cluster name.
     *
     * @param hostMoids
     *            the host Moids
     * @param vc
     *            the vc
     * @return the gRID homogenity
     * @throws NotInCacheException
     *             the not in cache exception
     */
    private Map<String, Boolean> getGRIDHomogenietyByCluster(final List<String> hostMoids,
            final String vc) throws NotInCacheException {

        final Map<String, Boolean> clusterName2Homogeniety = new HashMap<>();
        final Map<String, Set<String>> clusterName2VGPUTypes = new HashMap<>();

        for (final String hostMoid : hostMoids) {
            final CachedHostSystem hostCache = CachedHostSystem.get(vc, hostMoid);
            if (hostCache == null) {
                continue;
            }
            final String clusterName = getClusterNameForHost(vc, hostCache);
            // Hosts whose cluster can't be named are left out of the map.
            if (clusterName == null) {
                continue;
            }
            if (hostCache.getConfigSharedPassthruGpuTypes() != null) {
                // Types are compared as sets, so order and repeats don't matter: {t1, t2} matches
                // {t2, t1, t1}.
                final Set<String> curvGPUTypes = new HashSet<>();
                curvGPUTypes.addAll(hostCache.getConfigSharedPassthruGpuTypes());
                // The first host seen in a cluster sets the reference types and marks the cluster
                // homogeneous; later hosts are compared only while the cluster is still
                // homogeneous, so once false it stays false.
                if (!clusterName2VGPUTypes.containsKey(clusterName)) {
                    clusterName2VGPUTypes.put(clusterName, curvGPUTypes);
                    clusterName2Homogeniety.put(clusterName, true);
                } else {
                    if (Boolean.TRUE.equals(clusterName2Homogeniety.get(clusterName))) {
                        final Set<String> clustervGPUTypes = clusterName2VGPUTypes.get(clusterName);
                        if (!curvGPUTypes.equals(clustervGPUTypes)) {
                            clusterName2Homogeniety.put(clusterName, false);
                        }
                    }
                }
            } else {
                // A host with no type list is recorded as null, and a cluster mixing it with any
                // host that has a list, even an empty one, becomes non-homogeneous, because an
                // empty set is not equal to null.
                if (!clusterName2VGPUTypes.containsKey(clusterName)) {
                    clusterName2VGPUTypes.put(clusterName, null);
                    clusterName2Homogeniety.put(clusterName, true);
                } else if (clusterName2VGPUTypes.get(clusterName) != null) {
                    clusterName2Homogeniety.put(clusterName, false);
                }
            }
        }
        return clusterName2Homogeniety;
    }

    /**
     * Gets the cluster name for an ESX Host.
     *
     * @param vc
     *            the vc
     * @param hostCache
     *            the host cache
     * @return the cluster name for host
     * @throws NotInCacheException
     *             the not in cache exception
     */
    private String getClusterNameForHost(final String vc, final CachedHostSystem hostCache) throws NotInCacheException {

        // The name comes from the parent compute resource's cached entry; a null entry gives a
        // null name, while a NotInCacheException propagates to the caller.
        final String clusterMoid = hostCache.getParentComputeResourceMoid();
        final CachedComputeResource cluster = CachedComputeResource.get(vc, clusterMoid);
        return cluster == null ? null : cluster.getName();
    }
}
