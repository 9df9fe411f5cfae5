/*
 * Builds summary statistics for each virtual center by merging two sources: stored health info
 * supplies identity, host and datastore inventory and capacity, and a live query through
 * VcObjectRetriever adds host CPU and memory usage and datastore free space. Each health record is
 * first converted into a summary, then retrieveUsageInfoFromVc resolves the virtual center by its
 * internal id and writes usage into the same summary objects, matching hosts by name and
 * datastores by URL. getSummaryStatistics does this for one id and listSummaryStatistics for all
 * of them in parallel. Both require the VC config view privilege and rethrow failures as
 * unexpected faults.
 */
package com.solbevo.vdi.vlsi.server.statistics;

import com.solbevo.vdi.adamwrapper.adam.AdamVCManager;
import com.solbevo.vdi.adamwrapper.objects.VC;
import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.solbevo.vdi.vlsi.binding.vdi.health.VirtualCenterHealth;
import com.solbevo.vdi.vlsi.binding.vdi.statistics.VirtualCenterStatistics;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.solbevo.vdi.vlsi.server.health.VirtualCenterHealthManager;
import com.solbevo.vdi.vlsi.server.statistics.vc.VcDataStoreObject;
import com.solbevo.vdi.vlsi.server.statistics.vc.VcHostObject;
import com.solbevo.vdi.vlsi.server.statistics.vc.VcObjectRetriever;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;

import java.util.Arrays;
import java.util.Map;

public class VirtualCenterStatisticsManager {
    private static final Logger log =
            Logger.getLogger(VirtualCenterStatisticsManager.class);
    /**
     * 1,048,576 bytes; bytesToMeg divides by this with integer division, so 1,572,864 bytes
     * becomes 1 MB.
     */
    private static final long MEGABYTE = 1024L * 1024L;
    /**
     * Compared case-insensitively, so a host status of "connected" also qualifies for the capacity
     * fields.
     */
    private static final String HOST_CONNECT_STATUS = "CONNECTED";

    private ViewAPIContext ctx;

    public VirtualCenterStatisticsManager(ViewAPIContext context) {
        this.ctx = context;
    }

    public VirtualCenterStatistics.VirtualCenterSummaryStatistics getSummaryStatistics(VirtualCenterId id) {
        // The check runs against the requested id and outside the try, so a denial is not rethrown
        // as an unexpected fault.
        PermissionUtil.enforceAtLeastOnePrivilege(ctx,
                                                  id,
                                                  Arrays.asList(AdminPrivilege.VC_CONFIG_VIEW),
                                                  "Insufficient permissions to getSummaryStatistics.");
        // Any Exception from the health lookup, the conversion or the live query is rethrown as an
        // unexpected fault with this message.
        try {
            VirtualCenterHealthManager vcHealthManager = new VirtualCenterHealthManager(ctx);
            VirtualCenterHealth.VirtualCenterHealthInfo healthInfo = vcHealthManager.get(id);

            VirtualCenterStatistics.VirtualCenterSummaryStatistics summaryStatistics =
                    buildVirtualCenterSummaryStatistics(healthInfo);

            return retrieveUsageInfoFromVc(summaryStatistics);
        } catch (Exception e) {
            throw FaultUtil.createUnexpectedFault(e, "Failed to query Vc instances");
        }
    }

    public VirtualCenterStatistics.VirtualCenterSummaryStatistics[] listSummaryStatistics() {
        PermissionUtil.enforceAtLeastOnePrivilege(ctx,
                                                  Arrays.asList(AdminPrivilege.VC_CONFIG_VIEW),
                                                  "Insufficient permissions to listSummaryStatistics.");
        VirtualCenterHealthManager vcHealthManager = new VirtualCenterHealthManager(ctx);
        VirtualCenterHealth.VirtualCenterHealthInfo[] healthInfos = vcHealthManager.list();
        // A null health list is returned as null rather than as an empty array.
        if (healthInfos == null) {
            return null;
        } else {
            // The conversion and live query for each health record run on the common fork-join
            // pool; toArray keeps the health list's order, and an exception from any element fails
            // the whole call.
            return Arrays.stream(healthInfos)
                    .parallel()
                    .map(this::buildVirtualCenterSummaryStatistics)
                    .map(this::retrieveUsageInfoFromVc)
                    .toArray(VirtualCenterStatistics.VirtualCenterSummaryStatistics[]::new);
        }
    }

    private VirtualCenterStatistics.HostSummaryStatistics buildHostSummaryStatistics(VirtualCenterHealth.HostData hostdata) {
        VirtualCenterStatistics.HostSummaryStatistics hostStats =
                new VirtualCenterStatistics.HostSummaryStatistics();
        hostStats.setName(hostdata.getName());
        hostStats.setVersion(hostdata.getVersion());

        String status = hostdata.getStatus();
        hostStats.setStatus(status);
        // Hosts that are not connected keep only name, version and status; their CPU, memory and
        // core fields are left unset.
        if (HOST_CONNECT_STATUS.equalsIgnoreCase(status)) {
            hostStats.setCpuMhz(hostdata.getCpuMhz());
            hostStats.setMemorySizeBytes(hostdata.getMemorySizeBytes());
            hostStats.setNumCpuCores(hostdata.getNumCpuCores());
        }
        return hostStats;
    }

    private VirtualCenterStatistics.DataStoreSummaryStatistics buildDataStoreSummaryStatistics(VirtualCenterHealth.DatastoreData dataStoreData) {
        VirtualCenterStatistics.DataStoreSummaryStatistics dataStoreStats =
                new VirtualCenterStatistics.DataStoreSummaryStatistics();

        Boolean accessible = dataStoreData.getAccessible();
        dataStoreStats.setAccessible(accessible);
        // Capacity is copied only when accessible is true; a null value is treated like false.
        if (accessible != null && accessible) {
            dataStoreStats.setCapacityMB(dataStoreData.getCapacityMB());
        }
        dataStoreStats.setName(dataStoreData.getName());
        dataStoreStats.setPath(dataStoreData.getPath());
        dataStoreStats.setUrl(dataStoreData.getUrl());
        dataStoreStats.setDataStoreType(dataStoreData.getDatastoreType());

        return dataStoreStats;
    }

    private VirtualCenterStatistics.VirtualCenterSummaryStatistics buildVirtualCenterSummaryStatistics(VirtualCenterHealth.VirtualCenterHealthInfo healthInfo) {
        VirtualCenterStatistics.VirtualCenterSummaryStatistics stats =
                new VirtualCenterStatistics.VirtualCenterSummaryStatistics();

        // The id is always set because retrieveUsageInfoFromVc needs it, while name, UUID and
        // version stay unset when the health data is null.
        stats.setId(healthInfo.getId());

        VirtualCenterHealth.VirtualCenterHealthData vcData = healthInfo.getData();
        if (vcData != null) {
            stats.setInstanceUuid(vcData.getInstanceUuid());
            stats.setName(vcData.getName());
            stats.setVersion(vcData.getVersion());
        }

        //process host stats
        VirtualCenterHealth.HostData[] hostDataArray = healthInfo.getHostData();
        // When the health info has no host array the summary keeps none, and
        // retrieveUsageInfoFromVc skips hosts in that case.
        if (hostDataArray != null) {

            stats.setHostSummaryStatistics(
                    Arrays.stream(hostDataArray)
                            .map(this::buildHostSummaryStatistics)
                            .toArray(VirtualCenterStatistics.HostSummaryStatistics[]::new));
        }

        //process datastore stats
        VirtualCenterHealth.DatastoreData[] dataStoreArray = healthInfo.getDatastoreData();
        if (dataStoreArray != null) {
            stats.setDataStoreSummaryStatistics(
                    Arrays.stream(dataStoreArray)
                            .map(this::buildDataStoreSummaryStatistics)
                            .toArray(VirtualCenterStatistics.DataStoreSummaryStatistics[]::new));
        }

        return stats;
    }

    private VirtualCenterStatistics.VirtualCenterSummaryStatistics retrieveUsageInfoFromVc(
            VirtualCenterStatistics.VirtualCenterSummaryStatistics stats
    ) {
        try {
            VirtualCenterId virtualCenterId = stats.getId();
            VirtualCenterIdX serverEntityId =
                    new VirtualCenterIdX(virtualCenterId);
            // The internal id taken from the API id is the key used to look up the VC object in
            // AdamVCManager.
            String vcId = serverEntityId.getInternalId();
            VC vc =
                    (VC) AdamVCManager.getInstance().getById(ctx.getVDIContext(), vcId);
            // An unknown id fails the whole summary, and in listSummaryStatistics it fails the
            // whole list.
            if (vc == null) {
                log.debug("no such Vc:{} ", virtualCenterId);
                throw FaultUtil.createEntityNotFound(virtualCenterId,
                                                     "VirtualCenter EntityId does not exist");
            }

            VcObjectRetriever retriever = new VcObjectRetriever();
            // Called before the host and datastore maps below are read.
            retriever.listAllHostAndDataStore(vc);

            //update host stats with actual usage stats
            Map<String, VcHostObject> hostObjects = retriever.getHosts();
            VirtualCenterStatistics.HostSummaryStatistics[] hostStatsArray =
                    stats.getHostSummaryStatistics();
            if (hostStatsArray != null) {
                for (VirtualCenterStatistics.HostSummaryStatistics hostStats : hostStatsArray) {
                    // Matched by host name; a host missing from the live result keeps its
                    // inventory values but gets no usage figures.
                    VcHostObject hostObject = hostObjects.get(hostStats.getName());
                    if (hostObject != null) {
                        hostStats.setOverallCpuUsage(hostObject.getOverallCpuUsage());
                        hostStats.setOverallMemoryUsageMB(hostObject.getOverallMemoryUsageMB());
                    }
                }
            }

            //update datastore stats with actual free space
            Map<String, VcDataStoreObject> dataStoreObjects = retriever.getDataStores();
            VirtualCenterStatistics.DataStoreSummaryStatistics[] dataStoreStatsArray =
                    stats.getDataStoreSummaryStatistics();
            if (dataStoreStatsArray != null) {
                for (VirtualCenterStatistics.DataStoreSummaryStatistics dataStoreStats : dataStoreStatsArray) {
                    Boolean accessible = dataStoreStats.getAccessible();
                    if (accessible != null && accessible) {
                        // Only accessible datastores are looked up, by URL, and the free space is
                        // stored in whole megabytes; for example, 2,621,440 bytes becomes 2.
                        VcDataStoreObject dataStoreObject = dataStoreObjects.get(dataStoreStats.getUrl());
                        if (dataStoreObject != null && dataStoreObject.getFreeSpace() != null) {
                            dataStoreStats.setFreeSpaceMB(bytesToMeg(dataStoreObject.getFreeSpace()));
                        }
                    }
                }
            }
            return stats;

        } catch (Exception e) {
            // Every Exception raised in the block above is rethrown through this message, whatever
            // its original kind.
            throw FaultUtil.createUnexpectedFault(e, "Failed to list all vc instances");
        }
    }

    /**
     * Truncates toward zero, so any remainder below one megabyte is dropped.
     */
    private long bytesToMeg(long bytes) {
        return bytes / MEGABYTE;
    }
}
