/*
 * Computes a desktop's health record from three sources: the LDAP pool entry, the
 * "ApplicationHealth" tracker store, and the DesktopTracker's pool and machine state. get checks
 * POOL_VIEW, reads the LDAP entry and fills the basic fields. populateHealthInfo, which
 * DesktopHealthInfoQueryHandler also calls per row, reads the tracker entry, maps missing
 * executables per machine to application ids, sets overall health and then derives each associated
 * application's status. Overall health, including any "DISABLED", must be set before application
 * statuses, because they read it. Both stores are opened once in the constructor and reused across
 * calls.
 */
package com.solbevo.vdi.vlsi.server.health;

import com.solbevo.vdi.admin.be.roles.AdminPrivilege;
import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.UnManagedMachineInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.solbevo.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.solbevo.vdi.vlsi.binding.vdi.health.DesktopHealth;
import com.solbevo.vdi.vlsi.server.authentication.ViewAPIContext;
import com.solbevo.vdi.vlsi.server.entity.ApplicationIdX;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.resources.ApplicationManagerUtil;
import com.solbevo.vdi.vlsi.server.resources.DesktopAddRemoveMachineManager;
import com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.solbevo.vdi.vlsi.server.resources.MachineEntityDefinitionUtil;
import com.solbevo.vdi.vlsi.server.resources.MachineUtil;
import com.solbevo.vdi.vlsi.server.util.FaultUtil;
import com.solbevo.vdi.vlsi.server.util.PermissionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Object for desktop health.
 *
 */
public class DesktopHealthManager {
   private static final Logger log = Logger.getLogger(DesktopHealthManager.class);

   private final ViewAPIContext context;
   private final ApplicationManagerUtil applicationManagerUtil;
   private final DesktopAddRemoveMachineManager addRemoveMachineManager;

   /**
    * Opened from DESKTOP_LDAP_DEF and keyed by the desktop's internal id as given.
    */
   private final DALObjectStore desktopLdapStore;
   /**
    * Opened from DESKTOP_HEALTH_TRACKER_DEF and keyed by the upper-cased internal id; see
    * getTrackerStorePO.
    */
   private final DALObjectStore trackerStore;

   public DesktopHealthManager(ViewAPIContext ctx) {
      this.context = ctx;
      applicationManagerUtil = new ApplicationManagerUtil(this.context);
      this.desktopLdapStore = DesktopHealthEntityDefinition.DESKTOP_LDAP_DEF.getObjectStore(ctx.getDALContext());
      this.trackerStore = DesktopHealthEntityDefinition.DESKTOP_HEALTH_TRACKER_DEF.getObjectStore(ctx.getDALContext());
      this.addRemoveMachineManager = new DesktopAddRemoveMachineManager(ctx);
   }

   /**
    * Returns DesktopHealth object for the given desktopId.
    *
    * @param desktopId of the desktop
    * @return health information of the desktop
    */
   public DesktopHealth.DesktopHealthInfo get(DesktopId desktopId) {
      // The privilege check runs before any store is read.
      PermissionUtil.enforceEntityPrivilege(context, desktopId, AdminPrivilege.POOL_VIEW,
            "Insufficient privilege to read Desktop");
      DesktopIdX desktopIdX = new DesktopIdX(desktopId);
      DesktopHealth.DesktopHealthInfo desktopHealthInfo = new DesktopHealth.DesktopHealthInfo();
      desktopHealthInfo.id = desktopIdX;

      DALObjectStore.DALPartialObject ldapPO;
      try {
         ldapPO = desktopLdapStore.get(desktopIdX.getInternalId());
      } catch (ObjectNotFound e) {
         throw FaultUtil.createEntityNotFound(desktopId, "Requested entity does not exist");
      }
      desktopHealthInfo.setName(ldapPO.get(DesktopEntityDefinition.ITEM_CN_ENTITLEMENT));
      desktopHealthInfo.setType(ldapPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE));
      desktopHealthInfo.setEnableAppRemoting(ldapPO.get(DesktopEntityDefinition.ENABLE_APP_REMOTING));
      desktopHealthInfo.setSource(ldapPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE));
      desktopHealthInfo.setAccessGroup(ldapPO.get(DesktopEntityDefinition.A_ACCESS_GROUP));

      if (!isDesktopEnabled(ldapPO)) {
         desktopHealthInfo.health = "DISABLED";
      }
      // This call also fills applicationStatus, which reads the health value set just above.
      populateHealthInfo(desktopHealthInfo, desktopIdX, ldapPO);
      return desktopHealthInfo;
   }

   /**
    * Populates the desktopHealthInfo with health information from tracker store.
    */
   void populateHealthInfo(DesktopHealth.DesktopHealthInfo desktopHealthInfo, DesktopIdX desktopIdX,
         DALObjectStore.DALPartialObject ldapPO) {

      Integer appCountFromTrackerStore;
      Integer machineCount;
      Map<String, String> missingAppsByMachineMap = null;

      // Get the desktop health information from the tracker store.
      DALObjectStore.DALPartialObject trackerPO = getTrackerStorePO(desktopIdX);

      if (trackerPO != null) {
         appCountFromTrackerStore = trackerPO.get(DesktopHealthEntityDefinition.APP_COUNT);
         machineCount = trackerPO.get(DesktopHealthEntityDefinition.MACHINE_COUNT);
         missingAppsByMachineMap = trackerPO.get(DesktopHealthEntityDefinition.MISSING_APPS_MAP);
         // Missing counts are only logged, because the health computation below does not use these
         // counts.
         if (appCountFromTrackerStore == null || machineCount == null) {
            log.debug("Failed to get health information for Desktop {} from TrackerStore", desktopIdX.getInternalId());
         }

         // This count serves only to cross-check the tracker. For example, if the tracker says 3
         // machines and the desktop has 4, one debug line is logged and the result is unchanged.
         int desktopMachineCount = addRemoveMachineManager.countMachinesInDesktop(desktopIdX);
         if (machineCount != null && desktopMachineCount != machineCount) {
            // if machineCount is null, a debug message was already logged above
            log.debug("MachineCount from TrackerStore health does not match with the number of Machines associated with Desktop");
         }
      }

      // Get the VM information from the desktop tracker.
      PoolInformation poolInfo = DesktopTracker.getInstance()
            .getPoolInformation(LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId()));
      // Maps each machine DN to the application ids whose executables are missing on it; machines
      // with a blank entry get no key.
      Map<String, List<ApplicationId>> missingDesktopAppIds = new HashMap<String, List<ApplicationId>>();
      if (missingAppsByMachineMap != null) {
         for (String machineDN : missingAppsByMachineMap.keySet()) {
            String missingApps = missingAppsByMachineMap.get(machineDN);
            // With one argument, isNoneBlank is true only for a non-null value with some
            // non-whitespace character, so empty entries are skipped. For example, "a.exe|b.exe"
            // yields two paths, and each is resolved to application ids.
            if (StringUtils.isNoneBlank(missingApps)) {
               // missing application exe paths are separated by "|"
               String[] missingAppExes = missingApps.split("\\|");
               missingDesktopAppIds.put(machineDN, populateMissingAppHealth(desktopIdX, machineDN, missingAppExes));
            }
         }
      }

      // provError matters only for AUTOMATED desktops, as checked in computeDesktopHealth.
      String provError = ldapPO.get(DesktopEntityDefinition.VM_PROV_ERROR);
      // If this set is empty, overall health stays "OK", but every application not disabled
      // becomes "UNAVAILABLE".
      Set<MachineInformation> machineInfos = poolInfo.getMachines();
      computeDesktopHealth(desktopHealthInfo, provError, machineInfos);

      populateApplicationStatus(missingDesktopAppIds, desktopHealthInfo, machineInfos, desktopIdX);
   }

   /**
    * Populate the application status info of a desktop.
    */
   private void populateApplicationStatus(Map<String, List<ApplicationId>> missingDesktopApps,
         DesktopHealth.DesktopHealthInfo desktopHealthInfo, Set<MachineInformation> machineInfos,
         DesktopIdX desktopIdX) {
      // Using a utility method to get the list of associated application ids for the desktopId.
      List<ApplicationIdX> associatedApps = applicationManagerUtil.getApplicationsByDesktop(desktopIdX);
      // A desktop with no associated applications keeps applicationStatus unset rather than
      // getting an empty array.
      if (associatedApps != null && !associatedApps.isEmpty()) {
         List<DesktopHealth.ApplicationStatusInfo> applicationStatusInfos = new ArrayList<>();
         for (ApplicationId appId : associatedApps) {
            Set<String> missingHostsNames = new HashSet<>();
            // Collects every machine DN that reports this application missing; the break stops
            // scanning one machine's list after its first match.
            for (String machineName : missingDesktopApps.keySet()) {
               List<ApplicationId> missingApps = missingDesktopApps.get(machineName);
               if (missingApps != null) {
                  for (ApplicationId missingApp : missingApps) {
                     if (appId.equals(missingApp)) {
                        missingHostsNames.add(machineName);
                        break;
                     }
                  }
               }
            }
            DesktopHealth.ApplicationStatusInfo applicationStatusInfo = new DesktopHealth.ApplicationStatusInfo();
            applicationStatusInfo.id = appId;

            // Status precedence is DISABLED desktop, then UNAVAILABLE when there are no machines
            // or the missing-host count equals the machine count, then MISSING when some hosts
            // lack the app, else AVAILABLE. For example, with 3 machines, an app missing on 1 is
            // MISSING and an app missing on 3 is UNAVAILABLE.
            applicationStatusInfo.status = "AVAILABLE";
            if ("DISABLED".equalsIgnoreCase(desktopHealthInfo.health)) {
               applicationStatusInfo.status = "DISABLED";
            } else if (machineInfos.size() == 0 || (missingHostsNames.size() == machineInfos.size())) {
               applicationStatusInfo.status = "UNAVAILABLE";
            } else if (!missingHostsNames.isEmpty()) {
               applicationStatusInfo.status = "MISSING";
            }
            applicationStatusInfos.add(applicationStatusInfo);
         }
         desktopHealthInfo.applicationStatus = applicationStatusInfos.toArray(
               new DesktopHealth.ApplicationStatusInfo[applicationStatusInfos.size()]);
      }
   }

   /**
    * Returns the partial object of the desktop health from tracker store,
    * or null if it is not found.
    */
   private DALObjectStore.DALPartialObject getTrackerStorePO(DesktopIdX desktopIdX) {
      DALObjectStore.DALPartialObject trackerPO = null;
      try {
         // The tracker key is the upper-cased internal id, unlike the LDAP lookup, which uses the
         // id unchanged.
         trackerPO = trackerStore.get(desktopIdX.getInternalId().toUpperCase());
      } catch (ObjectNotFound e) {
         log.debug("Failed to get DesktopHealth information from TrackerStore for desktopId: {}",
               desktopIdX.getInternalId());
      }
      return trackerPO;
   }

   /**
    * Gets the application ids for the missing application exes and adds it to the list.
    */
   private List<ApplicationId> populateMissingAppHealth(DesktopIdX desktopIdX, String machineDN, String[] missingAppExes) {
      List<ApplicationId> appIdList = new ArrayList<ApplicationId>();
      for (String missingAppExe : missingAppExes) {
         // The same appIdList collects the ids resolved from every path of this machine.
         applicationManagerUtil.addApplicationsByExePathFromDesktop(desktopIdX, missingAppExe, appIdList);
      }
      return appIdList;
   }

   /**
    * Checks if desktop is enabled.
    */
   boolean isDesktopEnabled(DALObjectStore.DALPartialObject ldapPO) {
      return ldapPO.get(DesktopEntityDefinition.DISABLED_POOL);
   }

   /**
    * Sets health to "OK", "ERROR" or "WARNING", unless it is already "DISABLED". An AUTOMATED
    * desktop with a non-empty provisioning error is "ERROR" without looking at machines. Otherwise
    * any machine in a drain state or "ERROR" gives "WARNING"; for example, 5 machines with one in
    * AGENT_DRAIN_MODE give WARNING.
    */
   private void computeDesktopHealth(DesktopHealth.DesktopHealthInfo desktopHealthInfo, String provError,
         Set<MachineInformation> machineInfos) {
      if ("DISABLED".equalsIgnoreCase(desktopHealthInfo.health)) {
         // in this case return immediately as DISABLED value is already set.
         return;
      }
      desktopHealthInfo.health = "OK";
      if ("AUTOMATED".equals(desktopHealthInfo.getType()) && !StringUtils.isEmpty(provError)) {
         // A provisioning error on an automated desktop makes it ERROR.
         desktopHealthInfo.health = "ERROR";
         return;
      }

      int warnMachineCount = 0;
      int errorMachineCount = 0;
      for (MachineInformation machineInfo : machineInfos) {
         String state = null;
         // Only VM and unmanaged machine types get a state; any other type leaves state null and
         // counts as neither warning nor error.
         if (machineInfo instanceof VmInformation) {
            state = MachineEntityDefinitionUtil.getVMState((VmInformation) machineInfo,
                  machineInfo.getPoolInformation(), machineInfo.getLastActiveSession());
         } else if (machineInfo instanceof UnManagedMachineInformation) {
            state = MachineUtil.getPMState((UnManagedMachineInformation) machineInfo,
                  machineInfo.getLastActiveSession());
         }
         if ("AGENT_DRAIN_UNTIL_RESTART".equalsIgnoreCase(state) || "AGENT_DRAIN_MODE".equalsIgnoreCase(state)) {
            warnMachineCount++;
         } else if ("ERROR".equalsIgnoreCase(state)) {
            errorMachineCount++;
         }
      }
      // Even one Machine in Error state or Drain state is enough to cause a WARNING.
      if (errorMachineCount > 0 || warnMachineCount > 0) {
         desktopHealthInfo.health = "WARNING";
      }
   }
}
