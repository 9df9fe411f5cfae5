/*
 * Builds a desktop health record by combining three sources: the pool's LDAP entry, the desktop's
 * entry in the ApplicationHealth tracker store, and the pool information from DesktopTracker. get
 * checks POOL_VIEW on one desktop and fills the LDAP fields itself, while the query handler fills
 * them per row; both then call populateHealthInfo. That method first derives the desktop-level
 * health from the provisioning error and machine states, and only afterwards assigns
 * per-application statuses, because those statuses depend on the health already set. A manager
 * opens its store handles once from the context given to its constructor, so one instance can
 * serve many desktops, as the query handler does.
 */
package com.vmware.vdi.vlsi.server.health;

import com.vmware.vdi.admin.be.roles.AdminPrivilege;
import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.desktoptracker.UnManagedMachineInformation;
import com.vmware.vdi.desktoptracker.VmInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ApplicationId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.health.DesktopHealth;
import com.vmware.vdi.vlsi.server.authentication.ViewAPIContext;
import com.vmware.vdi.vlsi.server.entity.ApplicationIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.resources.ApplicationManagerUtil;
import com.vmware.vdi.vlsi.server.resources.DesktopAddRemoveMachineManager;
import com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.MachineEntityDefinitionUtil;
import com.vmware.vdi.vlsi.server.resources.MachineUtil;
import com.vmware.vdi.vlsi.server.util.FaultUtil;
import com.vmware.vdi.vlsi.server.util.PermissionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DesktopHealthManager {

   private static final Logger log = Logger.getLogger(DesktopHealthManager.class);

   private final ViewAPIContext context;
   private final ApplicationManagerUtil applicationManagerUtil;
   private final DesktopAddRemoveMachineManager addRemoveMachineManager;
   private final DALObjectStore desktopLdapStore;
   private final DALObjectStore trackerStore;

   public DesktopHealthManager(ViewAPIContext ctx) {
      this.context = ctx;
      this.applicationManagerUtil = new ApplicationManagerUtil(context);
      // Both stores come from the entity definitions and the DAL context of the constructor's
      // ViewAPIContext; every later lookup goes through these handles.
      this.desktopLdapStore =
         DesktopHealthEntityDefinition.DESKTOP_LDAP_DEF.getObjectStore(ctx.getDALContext());
      this.trackerStore =
         DesktopHealthEntityDefinition.DESKTOP_HEALTH_TRACKER_DEF.getObjectStore(ctx.getDALContext());
      this.addRemoveMachineManager = new DesktopAddRemoveMachineManager(ctx);
   }

   /**
    * Get the detailed desktop health information from ldap and from tracker
    *
    * @param desktopId desktop identifier
    * @return stored desktop health information
    */
   public DesktopHealth.DesktopHealthInfo get(DesktopId desktopId) {
      // The privilege check runs before any store read, so an unauthorized caller is refused
      // without this method fetching the desktop's LDAP entry.
      PermissionUtil.enforceEntityPrivilege(context, desktopId, AdminPrivilege.POOL_VIEW,
         "Insufficient privilege to read Desktop");
      DesktopIdX desktopIdX = new DesktopIdX(desktopId);
      DesktopHealth.DesktopHealthInfo desktopHealthInfo = new DesktopHealth.DesktopHealthInfo();
      desktopHealthInfo.id = desktopIdX;
      DALObjectStore.DALPartialObject ldapPO;
      try {
         ldapPO = desktopLdapStore.get(desktopIdX.getInternalId());
      } catch (ObjectNotFound e) {
         // A missing LDAP entry becomes an entity-not-found fault for the API caller rather than a
         // DAL ObjectNotFound.
         throw FaultUtil.createEntityNotFound(desktopId, "Requested entity does not exist");
      }
      desktopHealthInfo.setName((String) ldapPO.get(DesktopEntityDefinition.ITEM_CN_ENTITLEMENT));
      desktopHealthInfo.setType((String) ldapPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_TYPE));
      desktopHealthInfo.setEnableAppRemoting((Boolean) ldapPO.get(DesktopEntityDefinition.ENABLE_APP_REMOTING));
      desktopHealthInfo.setSource((String) ldapPO.get(DesktopEntityDefinition.A_LDAP_ONLY_POOL_SOURCE));
      desktopHealthInfo.setAccessGroup((AccessGroupId) ldapPO.get(DesktopEntityDefinition.A_ACCESS_GROUP));
      // This is the same DISABLED preset as in the query handler; it must be set before
      // populateHealthInfo, which keeps it rather than computing a new health.
      if(!isDesktopEnabled(ldapPO)) {
         desktopHealthInfo.health = "DISABLED";
      }
      populateHealthInfo(desktopHealthInfo, desktopIdX, ldapPO);
      return desktopHealthInfo;
   }

   /**
    * Expects desktopHealthInfo to already carry its type and, where it applies, a DISABLED health.
    * The tracker counts are only checked for consistency and logged; the result depends on the
    * tracker only through the missing-apps map, and a desktop with no tracker entry simply has no
    * missing apps.
    */
   void populateHealthInfo(DesktopHealth.DesktopHealthInfo desktopHealthInfo, DesktopIdX desktopIdX,
                           DALObjectStore.DALPartialObject ldapPO) {
      Integer appCountFromTrackerStore;
      Integer machineCount;
      Map<String, String> missingAppsByMachineMap = null;
      DALObjectStore.DALPartialObject trackerPO;

      // read the health information from tracker store for all the machines associated with the desktop
      trackerPO = getTrackerStorePO(desktopIdX);
      if(trackerPO != null) {
         appCountFromTrackerStore =
            (Integer) trackerPO.get(DesktopHealthEntityDefinition.APP_COUNT);
         machineCount =
            (Integer) trackerPO.get(DesktopHealthEntityDefinition.MACHINE_COUNT);
         missingAppsByMachineMap = (Map<String, String>) trackerPO.get(DesktopHealthEntityDefinition.MISSING_APPS_MAP);
         if(appCountFromTrackerStore == null || machineCount == null) {
            log.debug("Failed to get health information for Desktop {} from TrackerStore",
               desktopIdX.getInternalId());
         }
         // Used only for the consistency log below; a mismatch does not alter the health.
         int desktopMachineCount = addRemoveMachineManager.countMachinesInDesktop(desktopIdX);
         /*
         If machineCount in TrackerStore health is not equal to number of associated
         Machines then there could be inconsistency in the local/group health for Desktop
          */
         if(machineCount != null && desktopMachineCount != machineCount.intValue()) {
            log.debug("MachineCount from TrackerStore health does not match with the number of "
               + "Machines associated with Desktop");
         }
      }
      // read the pool information from the desktop tracker for all the machines associated with the desktop
      PoolInformation poolInfo =
         DesktopTracker.getInstance()
            .getPoolInformation(LocalLDAPObjectStoreFactories.POOL.getDN(desktopIdX.getInternalId()));

      // populate missing apps for all the machines in desktop
      Map<String, List<ApplicationId>> missingDesktopAppIds = new HashMap<String, List<ApplicationId>>();
      // Each map entry pairs a machine DN with a pipe-separated list of executable paths, and
      // blank values are skipped so that machine gets no entry; for example a value of a.exe|b.exe
      // splits into two paths, each resolved to this desktop's matching application ids.
      if(missingAppsByMachineMap != null) {
         for(String machineDN : missingAppsByMachineMap.keySet()) {
            String missingApps = missingAppsByMachineMap.get(machineDN);
            if(StringUtils.isNoneBlank(missingApps)) {
               // The pipe is escaped because split takes a regular expression, where a bare |
               // would match the empty string and split between every character.
               String[] missingAppExes = missingApps.split("\\|");
               missingDesktopAppIds.put(machineDN, populateMissingAppHealth(desktopIdX, machineDN, missingAppExes));
            }
         }
      }
      // get the provisioning error state
      String provError = (String) ldapPO.get(DesktopEntityDefinition.VM_PROV_ERROR);

      // The machine set comes from DesktopTracker's pool information, not from the LDAP count or
      // the tracker store map, and both health and application status are decided from it.
      Set<MachineInformation> machineInfos = poolInfo.getMachines();

      // compute the status of Desktop by combining machine states and provisioning error
      computeDesktopHealth(desktopHealthInfo, provError, machineInfos);

      // populate the status of applications associated with desktop based on the desktop/machine status
      populateApplicationStatus(missingDesktopAppIds, desktopHealthInfo, machineInfos, desktopIdX);
   }

   /**
    * Gives each application published from this desktop one status, with this precedence: DISABLED
    * when the desktop health is DISABLED, UNAVAILABLE when the desktop has no machines or the app
    * is missing on as many machines as the desktop has, MISSING when it is missing on at least
    * one, and AVAILABLE otherwise. For example, with three machines an app missing on one is
    * MISSING and an app missing on all three is UNAVAILABLE.
    */
   private void populateApplicationStatus(Map<String, List<ApplicationId>> missingDesktopApps,
                                          DesktopHealth.DesktopHealthInfo desktopHealthInfo,
                                          Set<MachineInformation> machineInfos, DesktopIdX desktopIdX) {

      // get associated applications for desktop
      List<ApplicationIdX> associatedApps =
         applicationManagerUtil.getApplicationsByDesktop(desktopIdX);
      // With no associated applications, applicationStatus is left as it was rather than set to an
      // empty array.
      if(associatedApps == null || associatedApps.isEmpty()) {
         return;
      }
      List<DesktopHealth.ApplicationStatusInfo> applicationStatusInfos =
         new ArrayList<DesktopHealth.ApplicationStatusInfo>();
      Set<String> missingHostsNames;
      for(ApplicationId appId : associatedApps) {
         // Recreated per application so that hosts recorded for one app never carry over to the
         // next.
         missingHostsNames = new HashSet<String>();
         // check whether app is missing in any associated machine at desktop
         // if yes then record the machine names where it is missing.
         for(String machineName : missingDesktopApps.keySet()) {
            List<ApplicationId> missingApps = missingDesktopApps.get(machineName);
            if(missingApps != null) {
               for(ApplicationId missingApp : missingApps) {
                  if(appId.equals(missingApp)) {
                     missingHostsNames.add(machineName);
                     break;
                  }
               }
            }
         }
         // set status of application to 'AVAILABLE' by default
         DesktopHealth.ApplicationStatusInfo applicationStatusInfo = new DesktopHealth.ApplicationStatusInfo();
         applicationStatusInfo.id = appId;
         applicationStatusInfo.status = "AVAILABLE";
         if("DISABLED".equalsIgnoreCase(desktopHealthInfo.health)) {
            applicationStatusInfo.status = "DISABLED";
         }
         // 1. if no machines are added at desktop, mark the status of all associated applications
         // as "UNAVAILABLE"
         // 2. if missing host names count and machine infos count are same, mark the status of all associated applications
         // at desktop as "UNAVAILABLE"
         else if(machineInfos.size() == 0 || (missingHostsNames.size() == machineInfos.size())) {
            applicationStatusInfo.status = "UNAVAILABLE";
         }
         // if missing host names count is not empty it means at least one machine is missing the
         // application, mark application status as "MISSING"
         else if(!missingHostsNames.isEmpty()) {
            applicationStatusInfo.status = "MISSING";
         }
         applicationStatusInfos.add(applicationStatusInfo);
      }
      desktopHealthInfo.applicationStatus =
         applicationStatusInfos.toArray(new DesktopHealth.ApplicationStatusInfo[applicationStatusInfos.size()]);
   }

   /**
    * Returns null instead of throwing when the tracker has no entry, which populateHealthInfo
    * treats as no health data and no missing apps.
    */
   private DALObjectStore.DALPartialObject getTrackerStorePO(DesktopIdX desktopIdX) {
      DALObjectStore.DALPartialObject trackerPO = null;
      try {
         //tracker name is in upper case.
         trackerPO = trackerStore.get(desktopIdX.getInternalId().toUpperCase());
      } catch (ObjectNotFound e) {
         log.debug("Failed to get DesktopHealth information from TrackerStore for desktopId: {}",
            desktopIdX.getInternalId());
      }
      return trackerPO;
   }

   /**
    * Collects into one list the application ids that addApplicationsByExePathFromDesktop finds for
    * each executable path reported for one machine.
    */
   private List<ApplicationId> populateMissingAppHealth(DesktopIdX desktopIdX, String machineDN,
                                                        String[] missingAppExes) {
      List<ApplicationId> appIdList = new ArrayList<ApplicationId>();
      for(String missingAppExe : missingAppExes) {
         applicationManagerUtil.addApplicationsByExePathFromDesktop(desktopIdX, missingAppExe, appIdList);
      }
      return appIdList;
   }

   boolean isDesktopEnabled(DALObjectStore.DALPartialObject ldapPO) {
      return (Boolean) ldapPO.get(DesktopEntityDefinition.DISABLED_POOL);
   }

   /*
   desktop health is computed based on desktop provisioning error and machine states
    */
   private void computeDesktopHealth(DesktopHealth.DesktopHealthInfo desktopHealthInfo, String provError,
                                     Set<MachineInformation> machineInfos) {
      // A DISABLED health set by the caller is final and skips the machine scan entirely.
      if ("DISABLED".equalsIgnoreCase(desktopHealthInfo.health)) {
         return;
      }
      desktopHealthInfo.health = "OK";
      // A provisioning error counts only for AUTOMATED desktops, and then it overrides any machine
      // state, so no machines are inspected.
      if ("AUTOMATED".equals(desktopHealthInfo.getType()) && !StringUtils.isEmpty(provError)) {
         desktopHealthInfo.health = "ERROR";
         return;
      }
      int warnMachineCount = 0;
      int errorMachineCount = 0;
      String state;
      // Only VM and unmanaged machine types get a state; any other MachineInformation leaves state
      // null and counts toward neither total.
      for(MachineInformation machineInfo : machineInfos) {
         state = null;
         if (machineInfo instanceof VmInformation) {
            state =
               MachineEntityDefinitionUtil.getVMState((VmInformation) machineInfo,
                  machineInfo.getPoolInformation(), machineInfo.getLastActiveSession());
         } else if (machineInfo instanceof UnManagedMachineInformation) {
            state =
               MachineUtil.getPMState((UnManagedMachineInformation) machineInfo,
                  machineInfo.getLastActiveSession());
         }
         if ("AGENT_DRAIN_UNTIL_RESTART".equalsIgnoreCase(state) || "AGENT_DRAIN_MODE"
            .equalsIgnoreCase(state)) {
            warnMachineCount++;
         } else if ("ERROR".equalsIgnoreCase(state)) {
            errorMachineCount++;
         }
      }
      // Machine errors and drain modes both lower the desktop only to WARNING, never to ERROR; for
      // example, four machines with one in ERROR give WARNING, and none in those states leaves OK.
      if(errorMachineCount > 0 || warnMachineCount > 0) {
         desktopHealthInfo.health = "WARNING";
      }
   }

}
