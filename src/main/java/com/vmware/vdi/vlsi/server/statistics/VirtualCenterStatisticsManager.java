/*
 * Builds summary statistics for vCenter servers in two stages. Cached health data from
 * VirtualCenterHealthManager gives the identity, hosts and datastores. retrieveUsageInfoFromVc
 * then queries the live vCenter through VcObjectRetriever to add host CPU and memory usage and
 * datastore free space. Hosts are matched to live objects by name and datastores by URL, and
 * unmatched entries keep only the cached fields. getSummaryStatistics checks the privilege on one
 * vCenter id, while listSummaryStatistics checks it without an id and processes every cached
 * vCenter in parallel.
 */
package com.vmware.vdi.vlsi.server.statistics;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.health.VirtualCenterHealth.DatastoreData;
import com.vmware.vdi.vlsi.binding.vdi.health.VirtualCenterHealth.HostData;
import com.vmware.vdi.vlsi.binding.vdi.health.VirtualCenterHealth.VirtualCenterHealthData;
import com.vmware.vdi.vlsi.binding.vdi.health.VirtualCenterHealth.VirtualCenterHealthInfo;
import com.vmware.vdi.vlsi.binding.vdi.statistics.VirtualCenterStatistics.DataStoreSummaryStatistics;
import com.vmware.vdi.vlsi.binding.vdi.statistics.VirtualCenterStatistics.HostSummaryStatistics;
import com.vmware.vdi.vlsi.binding.vdi.statistics.VirtualCenterStatistics.VirtualCenterSummaryStatistics;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.VirtualCenterIdX;
import com.vmware.vdi.vlsi.server.health.VirtualCenterHealthManager;
import com.vmware.vdi.vlsi.server.statistics.vc.VcDataStoreObject;
import com.vmware.vdi.vlsi.server.statistics.vc.VcHostObject;
import com.vmware.vdi.vlsi.server.statistics.vc.VcObjectRetriever;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;

import java.util.Arrays;
import java.util.Map;

/**
 * VirtualCenterStatisticsManager contains business logic to fetch vc info
 * (summary statistics)
 */
public class VirtualCenterStatisticsManager {
   private static final Logger log = Logger
         .getLogger(VirtualCenterStatisticsManager.class);

   /**
    * 1024 × 1024 bytes, the divisor bytesToMeg uses.
    */
   private static final long MEGABYTE = 1024L * 1024L;

   /**
    * Compared ignoring case, so "connected" and "Connected" also count as connected hosts.
    */
   private static final String HOST_CONNECT_STATUS = "CONNECTED";

   private ViewAPIContext ctx;

   public VirtualCenterStatisticsManager(final ViewAPIContext ctx) {
      this.ctx = ctx;
   }

   /**
    * get the summary statistics of a virtual center
    * @param id : of the virtual center
    * @return its summary statistics
    */
   public VirtualCenterSummaryStatistics getSummaryStatistics(final VirtualCenterId
                                                                    id) {
      // The privilege is checked against this specific vCenter id, unlike the list call.
      PermissionUtil.enforceAtLeastOnePrivilege(ctx, id,
            Arrays.asList(AdminPrivilege.VC_CONFIG_VIEW),
            "Insufficient permissions to getSummaryStatistics.");

      try {
         VirtualCenterHealthManager vcHealthManager = new VirtualCenterHealthManager(ctx);
         VirtualCenterHealthInfo healthInfo = vcHealthManager.get(id);

         VirtualCenterSummaryStatistics summaryStatistics =
               buildVirtualCenterSummaryStatistics(healthInfo);
         // The cached snapshot is built first and then filled in with live usage from the vCenter
         // itself.
         return retrieveUsageInfoFromVc(summaryStatistics);
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e,
               "Failed to query Vc instances");
      }
   }

   /**
    * list all the in-memory virtual center cached by connection server
    * @return array of virtualCenterSummaryStatistics
    */
   public VirtualCenterSummaryStatistics[] listSummaryStatistics() {
      PermissionUtil.enforceAtLeastOnePrivilege(ctx,
            Arrays.asList(AdminPrivilege.VC_CONFIG_VIEW),
            "Insufficient permissions to listSummaryStatistics.");
      VirtualCenterHealthManager vcHealthManager =
            new VirtualCenterHealthManager(ctx);
      VirtualCenterHealthInfo[] healthInfos = vcHealthManager.list();
      // When there is no cached health list, the result is null rather than an empty array.
      if (healthInfos == null) {
         return null;
      }
      // The vCenters are built and queried concurrently. Because the stream starts from an array,
      // toArray keeps the input order. An exception for any one vCenter ends the whole list call.
      return Arrays.stream(healthInfos).parallel()
              .map(this::buildVirtualCenterSummaryStatistics)
              .map(this::retrieveUsageInfoFromVc)
              .toArray(VirtualCenterSummaryStatistics[]::new);
   }

   /**
    * building hostSummaryStatistics according to all the hostData
    * @param hostdata : from virtual center health info
    * @return hostSummaryStatistics
    */
   private HostSummaryStatistics buildHostSummaryStatistics(
           final HostData hostdata) {
      HostSummaryStatistics hostStats = new HostSummaryStatistics();
      hostStats.setName(hostdata.getName());
      hostStats.setVersion(hostdata.getVersion());
      String status = hostdata.getStatus();
      hostStats.setStatus(status);
      // CPU speed, memory size and core count are copied only for connected hosts, so for other
      // hosts these fields stay unset.
      if (HOST_CONNECT_STATUS.equalsIgnoreCase(status)) {
         hostStats.setCpuMhz(hostdata.getCpuMhz());
         hostStats.setMemorySizeBytes(hostdata.getMemorySizeBytes());
         hostStats.setNumCpuCores(hostdata.getNumCpuCores());
      }
      return hostStats;
   }

   /**
    * building dataStoreSummaryStatistics according to all the datastoreData
    * @param dataStoreData : from virtual center health info
    * @return dataStoreSummaryStatistics
    */
   private DataStoreSummaryStatistics buildDataStoreSummaryStatistics(
           DatastoreData dataStoreData) {
      DataStoreSummaryStatistics dataStoreStats = new DataStoreSummaryStatistics();
      Boolean accessible = dataStoreData.getAccessible();
      dataStoreStats.setAccessible(accessible);
      // A null accessible flag is treated as not accessible, so capacity is left unset; the
      // free-space step skips the same datastores.
      if (accessible != null && accessible) {
         dataStoreStats.setCapacityMB(dataStoreData.getCapacityMB());
      }
      dataStoreStats.setName(dataStoreData.getName());
      dataStoreStats.setPath(dataStoreData.getPath());
      dataStoreStats.setUrl(dataStoreData.getUrl());
      dataStoreStats.setDataStoreType(dataStoreData.getDatastoreType());
      return dataStoreStats;
   }

   /**
    * build summary statistics for virtual center
    * @param healthInfo : passed from Connection Server cached health data
    * @return build VirtualCenterSummaryStatistics                   
    */
   private VirtualCenterSummaryStatistics buildVirtualCenterSummaryStatistics(
           VirtualCenterHealthInfo healthInfo) {
      VirtualCenterSummaryStatistics stats = new VirtualCenterSummaryStatistics();
      // The id is always copied, even when the health data is null, because
      // retrieveUsageInfoFromVc needs it to find the vCenter.
      stats.setId(healthInfo.getId());
      VirtualCenterHealthData vcData = healthInfo.getData();
      if (vcData != null) {
         stats.setInstanceUuid(vcData.getInstanceUuid());
         stats.setName(vcData.getName());
         stats.setVersion(vcData.getVersion());
      }
      // A null host or datastore array leaves that field unset, and retrieveUsageInfoFromVc treats
      // it as an empty array.
      HostData[] hostDataArray = healthInfo.getHostData();
      if (hostDataArray != null) {
         stats.setHostSummaryStatistics(Arrays.stream(hostDataArray).map(this::buildHostSummaryStatistics)
                 .toArray(HostSummaryStatistics[]::new));
      }

      DatastoreData[] dataStoreArray = healthInfo.getDatastoreData();
      if (dataStoreArray != null) {
         stats.setDataStoreSummaryStatistics(Arrays.stream(dataStoreArray)
                 .map(this::buildDataStoreSummaryStatistics)
                 .toArray(DataStoreSummaryStatistics[]::new));
      }
      return stats;
   }

   /**
    * build VirtualCenterSummaryStatistics, which is in-memory virtual
    * center entity object with added usage info (overall host cpu,
    * host memory and datastore free space) by querying virtual center.
    * @param stats : summary statistics built from in-memory virtual center data
    * @return VirtualCenterSummaryStatistics
    */
   private VirtualCenterSummaryStatistics retrieveUsageInfoFromVc(
           VirtualCenterSummaryStatistics stats) {
      try {
         VirtualCenterId virtualCenterId = stats.getId();
         VirtualCenterIdX serverEntityId = new VirtualCenterIdX(virtualCenterId);
         // The API id is turned into the internal id that AdamVCManager looks up by.
         String vcId = serverEntityId.getInternalId();

         VC vc = (VC) AdamVCManager.getInstance().getById(ctx.getVDIContext(),
                 vcId);

         // A vCenter missing from the repository is raised as entity-not-found, and the catch
         // below then rethrows it as an unexpected fault.
         if (vc == null) {
            log.debug("no such Vc:{} ", virtualCenterId);
            throw FaultUtil.createEntityNotFound(virtualCenterId,
                    "VirtualCenter EntityId does not exist");
         }

         VcObjectRetriever retriever = new VcObjectRetriever();
         // Fetches every host and datastore of this vCenter into the retriever's maps. This must
         // run before getHosts and getDataStores are read.
         retriever.listAllHostAndDataStore(vc);
         // fetch host statistics from retriever
         Map<String, VcHostObject> hostObjects = retriever.getHosts();
         HostSummaryStatistics[] hostStatsArray = stats.getHostSummaryStatistics() != null
               ? stats.getHostSummaryStatistics() : new HostSummaryStatistics[0];
         for (HostSummaryStatistics hostStats: hostStatsArray) {
            // Hosts are joined by name; a cached host with no live match keeps its usage fields
            // unset.
            VcHostObject hostObject = hostObjects.get(hostStats.getName());
            if (hostObject != null) {
               hostStats.setOverallCpuUsage(hostObject.getOverallCpuUsage());
               hostStats.setOverallMemoryUsageMB(hostObject.getOverallMemoryUsageMB());
            }
         }
         // fetch datastore free space from retriever
         Map<String, VcDataStoreObject> dataStoreObjects = retriever.getDataStores();
         DataStoreSummaryStatistics[] dataStoreStatsArray = stats.getDataStoreSummaryStatistics() != null
               ? stats.getDataStoreSummaryStatistics() : new DataStoreSummaryStatistics[0];
         for (DataStoreSummaryStatistics dataStoreStats: dataStoreStatsArray) {
            Boolean accessible = dataStoreStats.getAccessible();
            // Inaccessible datastores get no free space, matching the missing capacity set when
            // the snapshot was built.
            if (accessible == null || !accessible) {
                continue;
            }
            // Datastores are joined by URL rather than by name.
            VcDataStoreObject dataStoreObject = dataStoreObjects.get(dataStoreStats.getUrl());
            if (dataStoreObject != null && dataStoreObject.getFreeSpace() != null) {
               dataStoreStats.setFreeSpaceMB(bytesToMeg(dataStoreObject.getFreeSpace()));
            }
         }
         return stats;
      } catch (Exception e) {
         throw FaultUtil.createUnexpectedFault(e, "Failed to list all vc instances");
      }
   }

   /**
    * To convert bytes to Mega bytes
    * @param bytes
    * @return megaBytes
    */
   private long bytesToMeg(final long bytes) {
      // Integer division rounds down. For example, 1,572,864 bytes gives 1 MB and 1,048,575 bytes
      // gives 0.
      return bytes / MEGABYTE;
   }

}
