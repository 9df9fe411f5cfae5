/*
 * Builds the health report for one farm by combining the farm's LDAP entry with an optional
 * tracker-store record, then grading each RDS server and the farm as a whole. The tracker record
 * carries application and server counts and maps of missing executables. get loads the LDAP entry
 * and returns DISABLED at once for a disabled farm; otherwise it calls populateHealthInfo. That
 * method reads the tracker data, resolves missing executables into application entries, grades
 * each server with determineRDSServerHealth and then rolls the grades up in computeFarmHealth.
 * Server grades must be set before computeFarmHealth runs, because it counts them.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.sessionclientapi.SDMessage;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.health.FarmHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.resources.ApplicationManagerUtil;
import com.vmware.vdi.vlsi.server.resources.FarmEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.FarmManager;
import com.vmware.vdi.vlsi.server.resources.RDSServerManagerUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FarmHealthManager {
   private static final com.vmware.vdi.logger.Logger log = com.vmware.vdi.logger.Logger.getLogger(FarmHealthManager.class);

   private final ViewAPIContext context;
   private final RDSServerManagerUtil rdsServerManagerUtil;
   private final ApplicationManagerUtil applicationManagerUtil;

   /**
    * Both stores are bound to the context's DAL context at construction. farmLdapStore holds the
    * farm configuration keyed by internal id, and trackerStore holds health tracking data keyed by
    * the upper-cased id.
    */
   private final DALObjectStore farmLdapStore;
   private final DALObjectStore trackerStore;

   public FarmHealthManager(final ViewAPIContext ctx) {
      this.context = ctx;
      this.rdsServerManagerUtil = new RDSServerManagerUtil(context);
      this.applicationManagerUtil = new ApplicationManagerUtil(context);

      farmLdapStore = FarmHealthEntityDefinition.FARM_LDAP_DEF.getObjectStore(ctx.getDALContext());
      trackerStore = FarmHealthEntityDefinition.FARM_HEALTH_TRACKER_DEF.getObjectStore(ctx.getDALContext());
   }

   /**
    * A missing LDAP entry becomes an entity-not-found fault rather than ObjectNotFound. Name and
    * type are filled in even for a disabled farm, but a disabled farm gets no server, application
    * or source data.
    */
   public FarmHealth.FarmHealthInfo get(FarmId farmId) {
      FarmIdX farmIdX = new FarmIdX(farmId);
      FarmHealth.FarmHealthInfo farmHealthInfo = new FarmHealth.FarmHealthInfo();
      farmHealthInfo.id = farmIdX;

      DALObjectStore.DALPartialObject ldapPO;
      try {
         ldapPO = farmLdapStore.get(farmIdX.getInternalId());
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(farmId, "Requested entity does not exist");
      }

      farmHealthInfo.setName(ldapPO.get(FarmEntityDefinition.FARMINFO_NAME));
      farmHealthInfo.setType(ldapPO.get(FarmEntityDefinition.FARMINFO_TYPE));
      
      if (!isFarmEnabled(ldapPO)) {
         farmHealthInfo.health = "DISABLED";
         return farmHealthInfo;
      }
      populateHealthInfo(farmHealthInfo, farmIdX, ldapPO);

      return farmHealthInfo; 
   }

   /**
    * Mutates farmHealthInfo in place, and ldapPO must be the farm's already loaded LDAP entry.
    * Each tracker value stays null when there is no tracker record.
    */
   void populateHealthInfo(FarmHealth.FarmHealthInfo farmHealthInfo, FarmIdX farmIdX, DALObjectStore.DALPartialObject ldapPO) {

      // Try to fetch information from TrackerStore
      Integer appCountFromTrackerStore = null;
      Integer serverCount = null;
      Map<String, String> missingAppsByRDSServerMap = null;
      Map<String, String> missingAppsByAVMMap = null;

      DALObjectStore.DALPartialObject trackerPO = getTrackerStorePO(farmIdX);
      if (trackerPO != null) {
         appCountFromTrackerStore = trackerPO.get(FarmHealthEntityDefinition.APP_COUNT);
         serverCount = trackerPO.get(FarmHealthEntityDefinition.RDS_SERVER_COUNT);
         missingAppsByRDSServerMap = trackerPO.get(FarmHealthEntityDefinition.MISSING_APPS_MAP);
         missingAppsByAVMMap = trackerPO.get(FarmHealthEntityDefinition.MISSING_AV_APPS_MAP);
         Integer avmAccessible = trackerPO.get(FarmHealthEntityDefinition.AVM_ACCESSIBLE);
         // Only a stored value of exactly 1 counts as accessible, so null or any other number
         // gives false. Without a tracker record the field keeps its default.
         farmHealthInfo.avmAccessible = avmAccessible != null && avmAccessible == 1 ? true : false;

         // The AVM map is not part of this check, so its absence alone logs nothing.
         if ((appCountFromTrackerStore == null || serverCount == null || missingAppsByRDSServerMap == null) && log.isDebugEnabled()) {
            String warnMsg = String.format("Failed to get health information for Farm %s from TrackerStore",
                                           farmIdX.getInternalId());
            log.debug(warnMsg);
         }
      }

      // Empty maps stand in for absent tracker data so the lookups below need no null checks.
      if (missingAppsByRDSServerMap == null) {
         missingAppsByRDSServerMap = new HashMap<String, String>();
      }
      if (missingAppsByAVMMap == null) {
         missingAppsByAVMMap = new HashMap<String, String>();
      }

      // Determine the number of Applications associated with the Farm
      int installedAppCount = determineApplicationCount(farmIdX, appCountFromTrackerStore);
      // This LDAP-based count is what each server's missing-app count is compared against when
      // grading it.
      farmHealthInfo.setNumApplications(installedAppCount);
      
      // Get the AVM missing applications
      String appVolumesManagerGuid = ldapPO.get(FarmEntityDefinition.APP_VOLUMES_MANAGER_GUID);
      // AV missing apps are looked up only when the farm has an App Volumes Manager GUID. The map
      // value is a pipe-delimited list of executable paths: "a.exe|b.exe" yields two paths, each
      // resolved to zero or more applications.
      if (StringUtils.isNotEmpty(appVolumesManagerGuid)) {
         String missingApps = missingAppsByAVMMap.get(appVolumesManagerGuid);
         if (StringUtils.isNotEmpty(missingApps)) {
            List<String> missingAvAppExes = Arrays.asList(missingApps.split("\\|"));
            populateMissingAVAppHealth(farmIdX, farmHealthInfo, missingAvAppExes);
         }
      }

      List<FarmHealth.RDSServerHealthInfo> rdsServerHealthInfoList = rdsServerManagerUtil.getRDSServerHealthInfo(farmIdX);
      
      // A mismatch is only logged; the live server list is what gets graded.
      if ((serverCount != null) && (rdsServerHealthInfoList.size() != serverCount) && log.isDebugEnabled()) {
         log.debug("ServerCount from TrackerStore health does not match with the number of RDSServers associated with Farm");
      }

      for (FarmHealth.RDSServerHealthInfo rdsServerHealthInfo : rdsServerHealthInfoList) {
         RDSServerIdX rdsServerId = new RDSServerIdX(rdsServerHealthInfo.id);
         String rdsServerState = rdsServerHealthInfo.status;
         // available is true only for the exact status AVAILABLE, not for CONNECTED or
         // DISCONNECTED.
         rdsServerHealthInfo.available = rdsServerState.equals("AVAILABLE");
         
         // The missing-apps map is keyed by the server's normalized DN.
         String rdsServerDN = RDSServerManagerUtil.getRDSServerNormalizedDN(rdsServerId);
         if (missingAppsByRDSServerMap.containsKey(rdsServerDN)) {
            // A disabled server is marked DISABLED directly, which skips resolving its missing
            // executables.
            if (rdsServerState.equals("DISABLED") || rdsServerState.equals("DISABLE_IN_PROGRESS")) {
               rdsServerHealthInfo.health = "DISABLED";
            } else {
               String missingApps = missingAppsByRDSServerMap.get(rdsServerDN);
               List<String> missingAppExes = Arrays.asList(missingApps.split("\\|"));
               populateMissingAppHealth(farmIdX, rdsServerHealthInfo, missingAppExes);

               // If no listed executable resolves to an application, missingApplications stays
               // unset and the count is 0, so the server is graded as if nothing were missing.
               int missingAppCount = (rdsServerHealthInfo.missingApplications != null) ? rdsServerHealthInfo.missingApplications.length : 0;
               rdsServerHealthInfo.health = determineRDSServerHealth(rdsServerState, installedAppCount, missingAppCount);
            }
         } else {
            rdsServerHealthInfo.health = determineRDSServerHealth(rdsServerState, installedAppCount, 0);
         }
      }

      // Pool types other than the two automated ones leave source unset.
      int poolType = ldapPO.get(FarmEntityDefinition.FARMINFO_SERVERPOOLTYPE);
      if (poolType == FarmManager.AUTOMATED_IC_FARM_SERVERPOOLTYPE) {
         farmHealthInfo.source = "INSTANT_CLONE_ENGINE";
      } else if (poolType == FarmManager.AUTOMATED_FARM_SERVERPOOLTYPE) {
         farmHealthInfo.source = "VIEW_COMPOSER";
      }

      // rdsServerHealth stays unset for a farm with no servers, and computeFarmHealth grades that
      // farm OK.
      if (!rdsServerHealthInfoList.isEmpty()) {
         farmHealthInfo.rdsServerHealth = rdsServerHealthInfoList.toArray(new FarmHealth.RDSServerHealthInfo[rdsServerHealthInfoList.size()]);
      }
      final String provError = ldapPO.get(FarmEntityDefinition.VM_PROV_ERROR);
      final int serverErrorThreshold = getServerErrorThreshold(ldapPO);
      // get has already returned for a disabled farm, so the DISABLED branch only matters when
      // populateHealthInfo is called directly.
      if (isFarmEnabled(ldapPO)) {
         computeFarmHealth(farmHealthInfo, serverErrorThreshold, provError);
      } else {
         farmHealthInfo.health = "DISABLED";
      }
      farmHealthInfo.setAccessGroup(ldapPO.get(FarmEntityDefinition.FARMINFO_ACCESS_GROUP));
      farmHealthInfo.setRefId(ldapPO.get(FarmEntityDefinition.FARM_OBJECT_GUID));
   }

   /**
    * Resolves each executable path into the farm's matching applications. missingAVApplications is
    * assigned only when at least one match is found; otherwise it keeps its previous value.
    */
   private void populateMissingAVAppHealth(FarmIdX farmIdX, FarmHealth.FarmHealthInfo farmHealthInfo,
         List<String> missingAppExes) {
      List<FarmHealth.MissingApplicationInfo> missingApplications = new ArrayList<FarmHealth.MissingApplicationInfo>();

      for (String missingAppExe : missingAppExes) {
         applicationManagerUtil.addApplicationsByExePath(farmIdX, missingAppExe, missingApplications);
      }

      if (!missingApplications.isEmpty()) {
         farmHealthInfo.missingAVApplications = missingApplications.toArray(new FarmHealth.MissingApplicationInfo[missingApplications.size()]);
      }
   }

   /**
    * Returns null instead of throwing when no tracker record exists, which is why every tracker
    * value is treated as optional.
    */
   private DALObjectStore.DALPartialObject getTrackerStorePO(FarmIdX farmIdX) {
      DALObjectStore.DALPartialObject trackerPO = null;
      try {
         // The trackerStore is looked up with the upper case guid
         trackerPO = trackerStore.get(farmIdX.getInternalId().toUpperCase());
      } catch (ObjectNotFound e) {
         if (log.isDebugEnabled()) {
            log.debug("Failed to get FarmHealth information from TrackerStore for farmId: " + farmIdX.getInternalId());
         }
      }
      return trackerPO;
   }

   /**
    * Works like populateMissingAVAppHealth but fills one server's missingApplications.
    */
   private void populateMissingAppHealth(FarmIdX farmIdX, FarmHealth.RDSServerHealthInfo rdsServerHealthInfo,
                                         List<String> missingAppExes) {
      List<FarmHealth.MissingApplicationInfo> missingApplications = new ArrayList<FarmHealth.MissingApplicationInfo>();

      for (String missingAppExe : missingAppExes) {
         applicationManagerUtil.addApplicationsByExePath(farmIdX, missingAppExe, missingApplications);
      }

      if (!missingApplications.isEmpty()) {
         rdsServerHealthInfo.missingApplications = missingApplications.toArray(new FarmHealth.MissingApplicationInfo[missingApplications.size()]);
      }
   }

   /**
    * Always returns the LDAP count. The tracker count is used only for a debug mismatch message.
    */
   private int determineApplicationCount(FarmIdX farmIdX, Integer appCountFromTrackerStore) {
      int appCountFromLDAP = applicationManagerUtil.getApplicationCountAssociatedWithFarm(farmIdX);
      if (appCountFromTrackerStore == null) {
         return appCountFromLDAP;
      }

      // The Integer is unboxed against the int, so the comparison is by value.
      if (!(appCountFromTrackerStore == appCountFromLDAP) && (log.isDebugEnabled())) {
         log.debug("AppCount from TrackerStore health does not match with the number of Applications associated with Farm");
      }

      return appCountFromLDAP;
   }

   boolean isFarmEnabled(final DALObjectStore.DALPartialObject ldapPO) {
      return ldapPO.get(FarmEntityDefinition.FARMINFO_ENABLED);
   }

   int getServerErrorThreshold(final DALObjectStore.DALPartialObject ldapPO) {
      return ldapPO.get(FarmEntityDefinition.FARMINFO_SERVER_ERROR_THRESHOLD);
   }

   /**
    * Grades one server from its status and missing-app count. For AVAILABLE with 5 installed apps:
    * 0 missing gives OK, 2 missing gives WARNING, and 5 missing gives ERROR. With 0 installed
    * apps, any missing app gives ERROR.
    */
   static String determineRDSServerHealth(final String rdsServerState, final int installedAppCount,
                                         final int missingAppCount) {
      // Overwrite the status when RDSServer is in DISABLED or DISABLE_IN_PROGRESS state
      if (rdsServerState.equals("DISABLED") || rdsServerState.equals("DISABLE_IN_PROGRESS")) {
         return "DISABLED";
      }

      if (rdsServerState.equals("AGENT_DRAIN_MODE")
            || rdsServerState.equals("AGENT_DRAIN_UNTIL_RESTART")) {
         return "WARNING";
      }

      if (rdsServerState.equals("AVAILABLE")
            || rdsServerState.equals("CONNECTED")
            || rdsServerState.equals("DISCONNECTED")) {
         if (missingAppCount == 0) {
            return "OK";
         } else if (missingAppCount < installedAppCount) {
            return "WARNING";
         }
         return "ERROR";
      }

      // Any status not listed above, including unrecognised ones, is graded ERROR.
      return "ERROR";
   }

   // Computes Farm Health based on AutomatedFarm info and a collection of
   // RDSServer healths under it. RDSServer health is determined by its
   // availability status and also by the installed applications it has.
   static void computeFarmHealth(final FarmHealth.FarmHealthInfo farmHealthInfo,
                                 final int serverErrorThreshold,
                                 final String provError) {
      int warnRDSServerCount = 0;
      int errorRDSServerCount = 0;

      farmHealthInfo.health = "OK";

      // An automated farm with a provisioning error is ERROR whatever its servers report.
      if ("AUTOMATED".equals(farmHealthInfo.getType()) && !StringUtils.isEmpty(provError)) {
         farmHealthInfo.health = "ERROR";
         return;
      }

      // A farm with no servers stays OK.
      if (farmHealthInfo.rdsServerHealth == null || farmHealthInfo.rdsServerHealth.length == 0) {
         return;
      }

      // Count the number of servers with warning and errors
      for (FarmHealth.RDSServerHealthInfo rdsServerHealthInfo : farmHealthInfo.rdsServerHealth) {
         if (rdsServerHealthInfo.health.equals("WARNING")) {
            warnRDSServerCount++;
         } else if (rdsServerHealthInfo.health.equals("ERROR")) {
            errorRDSServerCount++;
         }
      }

      // The threshold is exclusive. With a threshold of 2, two erroring servers give WARNING and
      // three give ERROR.
      if (errorRDSServerCount > serverErrorThreshold) {
         farmHealthInfo.health = "ERROR";
      } else if (errorRDSServerCount > 0 || warnRDSServerCount > 0) {
         farmHealthInfo.health = "WARNING";
      } else {
         // Determine if we have all the servers with the same loadIndex == DISABLE_INDEX or
         // all of them with != DISABLE_INDEX. Otherwise, it will be WARNING

         int firstLoadIndex = farmHealthInfo.rdsServerHealth[0].getLoadIndex();
         // Every server, including the first, is compared with the first. Only a mix of
         // DISABLE_INDEX and other load indexes lowers an otherwise healthy farm to WARNING.
         boolean firstIsUnknown = SDMessage.RDSH_LB_SETTINGS.DISABLE_INDEX.getValue() == firstLoadIndex;

         for (FarmHealth.RDSServerHealthInfo rdsServerHealthInfo : farmHealthInfo.rdsServerHealth) {
            boolean curIsUnknown = SDMessage.RDSH_LB_SETTINGS.DISABLE_INDEX.getValue() == rdsServerHealthInfo.loadIndex;
            if (firstIsUnknown != curIsUnknown) {
               farmHealthInfo.health = "WARNING";
               break;
            }
         }
      }
   }
}
