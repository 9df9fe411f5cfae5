/*
 * Serves session records from the in-memory desktop tracker to the object store layer. get
 * resolves one session id to its machine and returns the first matching session, while list walks
 * every tracked machine. Both read the federation flag, site, single-user-mode setting and local
 * pod GUID once per call. They pass these, with four fresh lookup maps, to getSessionsInMachine,
 * which picks the machine or RDS server identity, enriches each live SessionInformation and wraps
 * it in a VLSISessionInformation. Errors are logged rather than propagated, so get turns any
 * failure into ObjectNotFound and list returns whatever it gathered.
 */
package com.solbevo.vdi.vlsi.server.resources;

import com.solbevo.vdi.adamwrapper.ad.EntraIdFspUtil;
import com.solbevo.vdi.dal.desktoptracker.DTObjectStore;
import com.solbevo.vdi.dal.exception.ObjectNotFound;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.MachineInformation;
import com.solbevo.vdi.desktoptracker.MachineState;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.PoolType;
import com.solbevo.vdi.desktoptracker.SessionInformation;
import com.solbevo.vdi.desktoptracker.UnManagedMachineInformation;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.entity.FarmIdX;
import com.solbevo.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.solbevo.vdi.vlsi.server.entity.MachineIdX;
import com.solbevo.vdi.vlsi.server.entity.RDSServerIdX;
import com.solbevo.vdi.vlsi.server.entity.SiteIdX;
import com.solbevo.vdi.vlsi.server.federation.FederationUtil;
import com.solbevo.vdi.vlsi.server.users.session.VLSISessionInformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;

public class SessionAccessor implements DTObjectStore.DTAccessor<VLSISessionInformation> {

    private static final Logger log = Logger.getLogger(SessionAccessor.class);

    @Override
    public VLSISessionInformation get(String key) {
        // The server DN is parsed from the key outside the try, so a key that does not fit the
        // session id pattern throws ObjectNotFound straight from SessionUtil.getServerDn.
        String serverDn = SessionUtil.getServerDn(key);
        // If no machine matches the DN, getSessionsInMachine fails inside the try; the error is
        // logged and the lookup ends in ObjectNotFound below.
        MachineInformation machine = DesktopTracker.getInstance().getMachineInfoByDn(serverDn);
        List<VLSISessionInformation> sessions = new ArrayList<>();
        try {
            boolean isLMVInitialized = FederationUtil.isPodFederationInitialized();
            // The site CN is only needed under pod federation; populateSiteCn throws when
            // federation is on but no local site id is known, and the catch logs it.
            String siteCn = isLMVInitialized ? populateSiteCn() : null;
            boolean globalServerInDesktopMode = RDSServerManagerUtil.getEnableServerInSingleUserMode();
            String localPodLMVGuid = FederationUtil.getLMVLocalPodGuid();
            // A blank GUID throws here; the catch logs it and leaves the list empty.
            Validate.notBlank(localPodLMVGuid, "localPodLMVGuid cannot be empty");
            // These maps are handed to each VLSISessionInformation built; a new set is made per
            // call, so nothing carries over between requests.
            Map<FarmIdX, DesktopIdX> farmIdX2RDSPoolIdMap = new HashMap<>();
            Map<FarmIdX, String> farmIdX2RDSPoolNameMap = new HashMap<>();
            Map<FarmIdX, String> farmIdX2RDSPoolCNMap = new HashMap<>();
            Map<GlobalApplicationEntitlementIdX, String> gaeIdX2Name = new HashMap<>();
            // Passing the key as scaSessionId limits the result to sessions whose SCA session id
            // equals it.
            sessions = getSessionsInMachine(machine, globalServerInDesktopMode, localPodLMVGuid, siteCn,
                    isLMVInitialized, key, farmIdX2RDSPoolIdMap, farmIdX2RDSPoolNameMap, farmIdX2RDSPoolCNMap,
                    gaeIdX2Name);
        } catch (Exception e) {
            log.error("Error while getting VLSISessionInformation" + e.getMessage());
        }
        // Only the first matching session is returned; no match, or any failure caught above,
        // surfaces as ObjectNotFound with the key in the message.
        return sessions.stream()
                .findFirst()
                .orElseThrow(() -> new ObjectNotFound(String.format("Session %s not found", key)));
    }

    @Override
    public Collection<VLSISessionInformation> list() {
        List<VLSISessionInformation> sessions = new ArrayList<>();
        // If a machine fails, its sessions are skipped and the error is logged; the other machines
        // are still listed.
        try {
            // The shared settings are computed once and reused for every machine; if any of them
            // fails, the outer catch logs it and an empty list is returned.
            boolean isLMVInitialized = FederationUtil.isPodFederationInitialized();
            String siteCn = isLMVInitialized ? populateSiteCn() : null;
            boolean globalServerInDesktopMode = RDSServerManagerUtil.getEnableServerInSingleUserMode();
            String localPodLMVGuid = FederationUtil.getLMVLocalPodGuid();
            Validate.notBlank(localPodLMVGuid, "localPodLMVGuid cannot be empty");
            // One set of maps is shared by every machine in this listing and by each
            // VLSISessionInformation built from it.
            Map<FarmIdX, DesktopIdX> farmIdX2RDSPoolIdMap = new HashMap<>();
            Map<FarmIdX, String> farmIdX2RDSPoolNameMap = new HashMap<>();
            Map<FarmIdX, String> farmIdX2RDSPoolCNMap = new HashMap<>();
            Map<GlobalApplicationEntitlementIdX, String> gaeIdX2Name = new HashMap<>();
            Collection<MachineInformation> machines = DesktopTracker.getInstance().getAllMachines();
            for (MachineInformation machine : machines) {
                try {
                    // A null scaSessionId means every connected or disconnected session of the
                    // machine is included.
                    List<VLSISessionInformation> machineSessions = getSessionsInMachine(machine, globalServerInDesktopMode,
                            localPodLMVGuid, siteCn, isLMVInitialized, null, farmIdX2RDSPoolIdMap, farmIdX2RDSPoolNameMap,
                            farmIdX2RDSPoolCNMap, gaeIdX2Name);
                    if (!machineSessions.isEmpty()) {
                        sessions.addAll(machineSessions);
                    }
                } catch (Exception e) {
                    log.error("Error while listing VLSISessionInformation for machine " + machine.getCn() + ": "
                            + e.getMessage());
                }
            }
        } catch (Exception e) {
            log.error("Error while listing VLSISessionInformation" + e.getMessage());
        }
        return sessions;
    }

    /**
     * When pool information exists, multi-session pool types map the machine to an RDS server id
     * and other types to an assigned machine id. Without pool information, unmanaged machines are
     * classified by OS version and the single-user-mode flags, but the pool check at the end still
     * returns an empty list for them.
     */
    private List<VLSISessionInformation> getSessionsInMachine(MachineInformation machine,
                                                              boolean globalServerInDesktopMode, String localPodLMVGuid, String siteCn, boolean isLMVInitialized,
                                                              String scaSessionId, Map<FarmIdX, DesktopIdX> farmIdX2RDSDesktopIdMap,
                                                              Map<FarmIdX, String> farmIdX2RDSDesktopNameMap,
                                                              Map<FarmIdX, String> farmIdX2RDSDesktopPoolCNMap,
                                                              Map<GlobalApplicationEntitlementIdX, String> gaeIdX2Name) {
        List<VLSISessionInformation> sessions = new ArrayList<>();

        // Machines with no sessions return at once, before state or statistics are read.
        if (machine.isEmptyOrNoSessions()) {
            return sessions;
        }

        PoolInformation poolInfo = machine.getPoolInformation();

        MachineIdX machineIdX = null;
        RDSServerIdX rdsServerIdX = null;
        if (poolInfo != null) {
            if (poolInfo.getPoolType().areMultipleSessionsSupported()) {
                rdsServerIdX = new RDSServerIdX(machine.getCn());
            } else {
                machineIdX = new MachineIdX(MachineIdX.MachineType.AssignedMachine, machine.getCn());
            }
        } else if (machine instanceof UnManagedMachineInformation) {
            UnManagedMachineInformation pm = (UnManagedMachineInformation) machine;

            if (RDSServerManagerUtil.isMultiUserOsVersion(pm.getOsVersion(), globalServerInDesktopMode,
                    pm.isServerInDesktopMode())) {
                rdsServerIdX = new RDSServerIdX(machine.getCn());
            } else {
                machineIdX = new MachineIdX(MachineIdX.MachineType.UnassignedPhysicalMachine, machine.getCn());
            }
        }

        String agentVersion = null;
        MachineState machineState = machine.getCurrentState();
        // Statistics may be absent; the agent version and the protocol list then stay null.
        if (machineState.getStatistics() != null) {
            agentVersion = (String) (machineState.getStatistics()).get("AGENTVERSION");
        }

        String ouServerGroupDn = (poolInfo == null) ? null : poolInfo.getNormalizedItemDn();
        String desktopOrFarmDisplayName = (poolInfo == null) ? null : poolInfo.getDisplayName();
        PoolType desktopTypeEnum = (poolInfo == null) ? null : poolInfo.getPoolType();
        String machineName = machine.getName();
        String folderDn = machine.getAdminFolderDn();
        List statisticsInfoProtocols = machineState.getStatistics() == null ? null
                : (List) machineState.getStatistics().get("PROTOCOLS");
        for (SessionInformation session : machine.getCurrentState().getSessions()) {
            // Only retrieve connected or disconnected sessions
            if (!session.isConnectedOrDisconnected()) {
                continue;
            }
            // With a filter id, sessions that do not match are left untouched; only matches are
            // enriched.
            if (scaSessionId == null || session.getScaSessionId().equals(scaSessionId)) {
                // Enrichment writes into the tracker's own SessionInformation object, and it runs
                // before the pool check below, so it happens even when the result is later
                // discarded.
                enrichSessionInformation(session, statisticsInfoProtocols, agentVersion, folderDn, machineName);

                // The SID can still be null after enrichment, for example when an unauthenticated
                // session has no broker SID; such sessions are skipped.
                if (session.getUserSID() == null) {
                    continue;
                }

                // The local pod GUID fills two constructor arguments.
                VLSISessionInformation vlsiSessionInformation = new VLSISessionInformation(desktopTypeEnum,
                        ouServerGroupDn, desktopOrFarmDisplayName, localPodLMVGuid, localPodLMVGuid, siteCn, machineIdX,
                        rdsServerIdX, isLMVInitialized, session, farmIdX2RDSDesktopIdMap, farmIdX2RDSDesktopNameMap,
                        farmIdX2RDSDesktopPoolCNMap, gaeIdX2Name);
                sessions.add(vlsiSessionInformation);
            }
        }

        // if pool information has not been initialized do not show any sessions
        if (machine.getPoolInformation() == null) {
            if (log.isDebugEnabled()) {
                log.debug("No pool information found for machine {}, skipped sessions {}", machine.getCn(), sessions);
            }
            return Collections.emptyList();
        }
        return sessions;
    }

    /**
     * Copies machine-level details onto the session and replaces its user SID: unauthenticated
     * sessions take the broker's SID, and the rest take the SID returned by
     * EntraIdFspUtil.translateSid.
     */
    private void enrichSessionInformation(SessionInformation session, List statisticsInfoProtocols,
                                          String agentVersion, String folderDn, String machineName) {
        session.setMachineName(machineName);
        session.setServerPort(statisticsInfoProtocols);
        session.setAgentVersion(agentVersion);
        session.setFolderDN(folderDn);

        if (session.isUnauthenticatedAccess()) {
            session.setUserSID(session.getBrokerUserSID());
        } else {
            session.setUserSID(EntraIdFspUtil.getInstance().translateSid(session.getUserSID()));
        }
    }

    /**
     * Returns the local site's internal id; a null site id makes Validate.notNull throw
     * NullPointerException.
     */
    private String populateSiteCn() {
        SiteIdX siteIdX = FederationUtil.getLocalSiteId();
        Validate.notNull(siteIdX, "siteIdX cannot be null if LMV is enabled");
        return siteIdX.getInternalId();
    }
}
