/*
 * Builds VLSISessionInformation records from the desktop tracker's live machine state for the
 * object store's accessor interface. get parses the machine DN out of the session id and builds
 * sessions for that one machine, while list walks every tracked machine. Both read the federation
 * and single-user-mode settings once per call and then go through getSessionsInMachine. That
 * method picks the machine or RDS server id, copies machine details onto each session and filters
 * the sessions. Sessions on machines without pool information are dropped, and failures are logged
 * rather than thrown, except that get turns an empty result into ObjectNotFound.
 */
package com.vmware.vdi.vlsi.server.resources;

import com.vmware.vdi.dal.desktoptracker.DTObjectStore;
import com.vmware.vdi.dal.exception.ObjectNotFound;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.MachineState;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.desktoptracker.PoolType;
import com.vmware.vdi.desktoptracker.SessionInformation;
import com.vmware.vdi.desktoptracker.UnManagedMachineInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.entity.SiteIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.users.session.VLSISessionInformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;

public class SessionAccessor implements DTObjectStore.DTAccessor<VLSISessionInformation> {
   private static final Logger log = Logger.getLogger(SessionAccessor.class);


   /**
    * A session id that does not fit the expected format fails in getServerDn with ObjectNotFound
    * before any lookup. Any exception inside the try, such as a blank local pod GUID or a null
    * machine, is logged and leaves the list empty, so the caller also sees ObjectNotFound.
    */
   @Override
   public VLSISessionInformation get(String sessionId) {
      String machineDn = SessionUtil.getServerDn(sessionId);
      MachineInformation machineInfo = DesktopTracker.getInstance().getMachineInfoByDn(machineDn);
      List<VLSISessionInformation> sessions = new ArrayList<>();
      try {
         boolean isLMVInitialized = FederationUtil.isPodFederationInitialized();
         // The local site id is read only when pod federation is initialized; otherwise null is
         // passed on as the site id.
         String localSiteLmvGuid = isLMVInitialized ? populateSiteCn() : null;
         boolean enableServerInSingleUserMode = RDSServerManagerUtil.getEnableServerInSingleUserMode();
         String localPodLMVGuid = FederationUtil.getLMVLocalPodGuid();
         Validate.notBlank(localPodLMVGuid, "localPodLMVGuid cannot be empty");

         // These 4 maps are created in this method and passed to getSessionsInMachine,
         // which shares them across all the session information it builds.
         Map<FarmIdX, DesktopIdX> farmIdX2RDSPoolIdMap = new HashMap<>();
         Map<FarmIdX, String> farmIdX2RDSPoolNameMap = new HashMap<>();
         Map<FarmIdX, String> farmIdX2RDSPoolCNMap = new HashMap<>();
         Map<GlobalApplicationEntitlementIdX, String> gaeIdX2Name = new HashMap<>();

         sessions = getSessionsInMachine(machineInfo, enableServerInSingleUserMode, localPodLMVGuid, localSiteLmvGuid,
                 isLMVInitialized, sessionId, farmIdX2RDSPoolIdMap, farmIdX2RDSPoolNameMap, farmIdX2RDSPoolCNMap, gaeIdX2Name);

      } catch (Exception ex) {
         log.error("Error while getting VLSISessionInformation" + ex.getMessage());
      }
      // getSessionsInMachine keeps only sessions whose SCA session id equals sessionId, so the
      // first of those is returned.
      return sessions.stream().findFirst().orElseThrow(() -> new ObjectNotFound(String.format("Session %s not found", sessionId)));
   }

   /**
    * Lists sessions across all tracked machines. A machine that fails is skipped and its error
    * logged; the other machines are still listed.
    */
   public Collection<VLSISessionInformation> list() {
      List<VLSISessionInformation> sessions = new ArrayList<>();
      try {
         // A failure in these setup steps, such as a blank pod GUID, skips every machine and
         // returns an empty collection after logging.
         boolean isLMVInitialized = FederationUtil.isPodFederationInitialized();
         String localSiteLmvGuid = isLMVInitialized ? populateSiteCn() : null;
         boolean enableServerInSingleUserMode = RDSServerManagerUtil.getEnableServerInSingleUserMode();
         String localPodLMVGuid = FederationUtil.getLMVLocalPodGuid();
         Validate.notBlank(localPodLMVGuid, "localPodLMVGuid cannot be empty");

         // These 4 maps are created in this method and passed to getSessionsInMachine,
         // which shares them across all the session information it builds.
         Map<FarmIdX, DesktopIdX> farmIdX2RDSPoolIdMap = new HashMap<>();
         Map<FarmIdX, String> farmIdX2RDSPoolNameMap = new HashMap<>();
         Map<FarmIdX, String> farmIdX2RDSPoolCNMap = new HashMap<>();
         Map<GlobalApplicationEntitlementIdX, String> gaeIdX2Name = new HashMap<>();

         Collection<MachineInformation> machines = DesktopTracker.getInstance().getAllMachines();
         for (MachineInformation machineInformation : machines) {
            try {
               // Passing null as sessionId keeps every connected or disconnected session on the
               // machine.
               List<VLSISessionInformation> machineSessions =
                       getSessionsInMachine(
                       machineInformation, enableServerInSingleUserMode, localPodLMVGuid, localSiteLmvGuid,
                       isLMVInitialized, null, farmIdX2RDSPoolIdMap, farmIdX2RDSPoolNameMap, farmIdX2RDSPoolCNMap, gaeIdX2Name);
               if (!machineSessions.isEmpty()) {
                  sessions.addAll(machineSessions);
               }
            } catch (Exception ex) {
               log.error("Error while listing VLSISessionInformation for machine " + machineInformation.getCn() + ": "
                       + ex.getMessage());
            }
         }
      } catch (Exception ex) {
         log.error("Error while listing VLSISessionInformation" + ex.getMessage());
      }
      return sessions;
   }

   /**
    * Returns the sessions on one machine that are connected or disconnected, that match sessionId
    * when it is non-null, and that have a user SID after enrichment. Machines reported as empty or
    * without sessions return an empty list at once.
    */
   private List<VLSISessionInformation> getSessionsInMachine(MachineInformation machine,
           boolean enableServerInSingleUserMode, String localPodLMVGuid, String poolSiteId, boolean isLMVInitialized, String sessionId,
           Map<FarmIdX, DesktopIdX> farmIdX2RDSDesktopIdMap, Map<FarmIdX,
           String> farmIdX2RDSDesktopNameMap, Map<FarmIdX,
           String> farmIdX2RDSDesktopPoolCNMap, Map<GlobalApplicationEntitlementIdX,
           String> gaeIdX2Name) {
      List<VLSISessionInformation> sessions = new ArrayList<>();
      if (machine.isEmptyOrNoSessions()) {
        return sessions;
      }
      // Get pool information
      PoolInformation poolInfo = machine.getPoolInformation();
      MachineIdX machineIdX = null;
      RDSServerIdX rdsServerIdX = null;
      // Pool types that support multiple sessions are identified as RDS servers, and other pooled
      // machines as assigned machines; only one of the two ids is set.
      if (poolInfo != null) {
         if (poolInfo.getPoolType().areMultipleSessionsSupported()) {
            rdsServerIdX = new RDSServerIdX(machine.getCn());
         } else {
            machineIdX = new MachineIdX(MachineIdX.MachineType.AssignedMachine, machine.getCn());
         }
      } else if (machine instanceof UnManagedMachineInformation unmanaged) {
         if (RDSServerManagerUtil.isMultiUserOsVersion(
                 unmanaged.getOsVersion(),
                 enableServerInSingleUserMode, unmanaged.isServerInDesktopMode())) {
            rdsServerIdX = new RDSServerIdX(machine.getCn());
         } else {
            machineIdX = new MachineIdX(MachineIdX.MachineType.UnassignedPhysicalMachine, machine.getCn());
         }
      }

      String agentVersion = null;
      MachineState machineState = machine.getCurrentState();
      // Statistics may be absent, in which case the agent version and the protocol list stay null.
      if (machineState.getStatistics() != null) {
         agentVersion = (String) machineState.getStatistics().get("AGENTVERSION");
      }
      String desktopPoolCN = (poolInfo == null) ? null : poolInfo.getNormalizedItemDn();
      String desktopPoolName = (poolInfo == null) ? null : poolInfo.getDisplayName();
      PoolType poolTypeEnum = (poolInfo == null) ? null : poolInfo.getPoolType();
      String machineName = machine.getName();
      String folderDn = machine.getAdminFolderDn();
      List statisticsInfoProtocols = machineState.getStatistics() == null
              ? null : (List) machineState.getStatistics().get("PROTOCOLS");

      for (SessionInformation session : machine.getCurrentState().getSessions()) {
         // Sessions in any other state, or with a different SCA session id when one is requested,
         // are passed over without enrichment.
         if (!session.isConnectedOrDisconnected()
                 || (sessionId != null && !session.getScaSessionId().equals(sessionId))) {
            continue;
         }
         // Enrichment runs before the SID check, so an unauthenticated session that takes the
         // broker user SID is not skipped.
         enrichSessionInformation(session, statisticsInfoProtocols, agentVersion, folderDn, machineName);
         // Skip sessions without a user SID
         if (session.getUserSID() == null) {
            continue;
         }
         VLSISessionInformation vlsiSessionInformation = new VLSISessionInformation(poolTypeEnum, desktopPoolCN,
                 desktopPoolName, localPodLMVGuid, localPodLMVGuid, poolSiteId, machineIdX, rdsServerIdX,
                 isLMVInitialized, session, farmIdX2RDSDesktopIdMap, farmIdX2RDSDesktopNameMap, farmIdX2RDSDesktopPoolCNMap, gaeIdX2Name);
         sessions.add(vlsiSessionInformation);
      }
      // Pool information is read again from the machine. When it is null, the built sessions are
      // only logged and an empty list is returned.
      if (machine.getPoolInformation() == null) {
         log.debug("No pool information found for machine {}, skipped sessions {}", machine.getCn(), sessions);
         return Collections.emptyList();
      }

      return sessions;
   }

   /**
    * Sets fields on the SessionInformation object taken from the machine state. The PROTOCOLS
    * statistics list goes in as the server port, and the agent version and admin folder DN are
    * also set.
    */
   private void enrichSessionInformation(SessionInformation session, List statisticsInfoProtocols, String agentVersion,
                                         String folderDn, String machineName) {
      // Fill in machine details on the session; unauthenticated sessions take the broker user SID.
      session.setMachineName(machineName);
      session.setServerPort(statisticsInfoProtocols);
      session.setAgentVersion(agentVersion);
      session.setFolderDN(folderDn);
      if (session.isUnauthenticatedAccess()) {
         session.setUserSID(session.getBrokerUserSID());
      }
   }

   /**
    * Returns the local site's internal id. A null site id makes Validate.notNull throw, and the
    * callers' try blocks catch and log it.
    */
   private String populateSiteCn() {
      SiteIdX siteIdX = FederationUtil.getLocalSiteId();
      Validate.notNull(siteIdX, "siteIdX cannot be null if LMV is enabled");
      return siteIdX.getInternalId();
   }
}
