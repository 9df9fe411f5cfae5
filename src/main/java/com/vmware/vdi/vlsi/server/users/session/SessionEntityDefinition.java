/*
 * Exposes the sessions known to the desktop tracker as two data-access entities: a global summary
 * view that carries federation references, and a classic local view. TrackerAttrDefn holds one
 * value extractor per attribute. The Global, Local and Common nested classes pair those extractors
 * with CNames, and the outer static blocks gather the pairs into per-view lists. Those lists go,
 * with a string store key, to object-store factories and then to the two entity definitions. One
 * switch, read during class initialization, selects snapshot mode (SessionRefresher rebuilds
 * VLSISession objects from the tracker's machines on each refresh) or live mode over
 * SessionAccessor.
 */
package com.vmware.vdi.vlsi.server.users.session;

import com.vmware.vdi.dal.AttrDefn;
import com.vmware.vdi.dal.DALEntityDefinition;
import com.vmware.vdi.dal.DALObjectStoreFactory;
import com.vmware.vdi.dal.desktoptracker.DTAttrDefn;
import com.vmware.vdi.dal.desktoptracker.DTObjectStore;
import com.vmware.vdi.dal.desktoptracker.DTObjectStoreFactory;
import com.vmware.vdi.desktoptracker.DesktopTracker;
import com.vmware.vdi.desktoptracker.MachineInformation;
import com.vmware.vdi.desktoptracker.MachineState;
import com.vmware.vdi.desktoptracker.PoolInformation;
import com.vmware.vdi.desktoptracker.SessionInformation;
import com.vmware.vdi.desktoptracker.UnManagedMachineInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SiteId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.cname.vdi.users.SessionCName;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalAccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.entity.SiteIdX;
import com.vmware.vdi.vlsi.server.federation.FederationUtil;
import com.vmware.vdi.vlsi.server.resources.RDSServerManagerUtil;
import com.vmware.vdi.vlsi.server.resources.SessionAccessor;
import com.vmware.vdi.vlsi.server.resources.SessionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.propero.workspace.windowsinfrastructure.tomcatservice.IReconfigureNotification;
import net.propero.workspace.windowsinfrastructure.tomcatservice.TomcatWorkItem;

/**
 * Defines the session DAL entities for the global and classic summary views. It holds the tracker
 * attribute extractors, the CName-to-attribute bindings and the object-store factories.
 * SessionUtil.isSessionLiveObjectStoreDisabled() decides once, at class load, what backs them:
 * snapshots built by SessionRefresher, or the live factory over SessionAccessor.
 */
public class SessionEntityDefinition {
   /**
    * Only SessionRefresher writes to this logger, when one tracker session cannot be turned into a
    * VLSISession. Logging there does not stop the pass; the loop goes on with the next session.
    */
   private static final Logger log = Logger.getLogger(SessionEntityDefinition.class);

   // This is the CN for Entity SessionSummaryView.
   private static final SessionCName.SessionLocalSummaryViewCName SESSION_LOCAL_SV_CNAME = new SessionCName.SessionLocalSummaryViewCName();
   /**
    * Declared above everything that reads it, because static fields and blocks run in source
    * order. The block that fills the attribute collections first touches the nested attribute
    * classes, and those read these CNames. Moved below that block, they would still be null then.
    */
   private static final SessionCName.SessionGlobalSummaryViewCName SESSION_GLOBAL_SV_CNAME = new SessionCName.SessionGlobalSummaryViewCName();

   /**
    * Holds only static definitions and is never instantiated.
    */
   private SessionEntityDefinition() {}

   /**
    * Builds VLSISession objects from the sessions known to the desktop tracker.
    */
   private static class SessionRefresher implements DTObjectStore.DTRefresher<VLSISession> {
      /**
       * Builds the whole result from scratch on every call, with nothing cached between calls, so
       * the list reflects the tracker at the moment of the pass. Control goes machine by machine
       * and then session by session, and the output keeps that order with no sorting or duplicate
       * removal. For example, a first machine with three qualifying sessions and a second with
       * none give a three-element list in the first machine's session order.
       */
      @Override
      public Collection<VLSISession> refresh() {
         // Owned by this call and returned as is. Only sessions whose VLSISession constructor
         // finished without throwing are ever added to it.
         List<VLSISession> sessionList = new ArrayList<>();
         // Federation state, the local pod guid, the site and the entitlement lookup are read once
         // per pass. Every session in one pass therefore sees the same values.
         boolean isLMVInitialized = FederationUtil.isPodFederationInitialized();
         // Read once per pass even when no unmanaged machine exists. It matters only in the
         // UnManagedMachineInformation branch, where it is combined with each machine's own
         // server-in-desktop-mode flag to choose between an RDS server id and a physical machine
         // id.
         boolean globalServerInDesktopMode = RDSServerManagerUtil.getEnableServerInSingleUserMode();
         // Fetched without checking isLMVInitialized. VLSISession receives it together with that
         // flag, so both values always reach the constructor whatever the federation state.
         String localPodLMVGuid = FederationUtil.getLMVLocalPodGuid();
         // Every VLSISession of a pass gets this same site value, which is null when federation is
         // off.
         String siteCn = null;
         if (isLMVInitialized) {
            // The local site is asked for only when federation is initialized, and a null result
            // is handled on the next line rather than treated as an error.
            SiteIdX siteIdX = FederationUtil.getLocalSiteId();
            // siteCn stays null when federation is not initialized or no local site is found.
            siteCn = (siteIdX == null) ? null : siteIdX.getInternalId();
         }
         // These maps are created fresh for each pass and handed to every VLSISession built in it.
         // Entries put in by one session are seen by later sessions of the same pass but never
         // carry over to the next pass.
         Map<FarmIdX, DesktopIdX> farmIdX2RDSPoolIdMap = new HashMap<>();
         Map<FarmIdX, String> farmIdX2RDSPoolNameMap = new HashMap<>();
         Map<FarmIdX, String> farmIdX2RDSPoolCNMap = new HashMap<>();
         Map<GlobalApplicationEntitlementIdX, String> gaeIdX2Name = new HashMap<>();
         // When federation is not initialized this stays an immutable empty map; adding to it
         // throws UnsupportedOperationException.
         Map<String, GlobalAccessGroupIdX> geGaeCn2GagIdX = Collections.emptyMap();
         if (isLMVInitialized) {
            // The map FederationUtil returns is passed to every VLSISession of this pass as the
            // same instance, without a copy made here.
            geGaeCn2GagIdX = FederationUtil.getGeGaeCnToGlobalAccessGroupIdXMap();
         }
         // Called once per pass. An empty collection means the loop never runs and refresh returns
         // an empty list.
         Collection<MachineInformation> machines = DesktopTracker.getInstance().getAllMachines();
         for(MachineInformation machine : machines) {
            // Read once and reused below for the statistics and the session list, so within one
            // iteration both come from the same state object.
            MachineState machineState = machine.getCurrentState();
            // A machine with no current state contributes no sessions.
            if(machineState == null) {
               continue;
            }
            PoolInformation poolInfo = machine.getPoolInformation();
            // poolInfo will be null if this is an unmanaged machine
            MachineIdX machineIdX = null;
            // At most one of machineIdX and rdsServerIdX is set. Pooled machines are split by pool
            // type: multi-session pools give an RDS server id, all others an assigned-machine id.
            // A machine with no pool that is not an UnManagedMachineInformation leaves both null,
            // and its sessions are still reported.
            RDSServerIdX rdsServerIdX = null;
            if (poolInfo != null) {
               // For example, a pool whose type supports multiple sessions yields an RDSServerIdX
               // built from the machine CN and leaves machineIdX null. A pool whose type does not
               // support them yields an AssignedMachine MachineIdX from the same CN instead.
               if (poolInfo.getPoolType().areMultipleSessionsSupported()) {
                  // The id is built from the tracker machine CN, so every session found on the
                  // same multi-session machine gets an RDS server id made from the same CN.
                  rdsServerIdX = new RDSServerIdX(machine.getCn());
               } else {
                  machineIdX = new MachineIdX(MachineIdX.MachineType.AssignedMachine, machine.getCn());
               }
            } else if (machine instanceof UnManagedMachineInformation) {
               // The instanceof test in the condition guarantees this cast succeeds.
               UnManagedMachineInformation pm = (UnManagedMachineInformation) machine;
               // Unmanaged machines are split by OS version, with both the global and the
               // per-machine server-in-desktop-mode flags taken into account.
               if (RDSServerManagerUtil.isMultiUserOsVersion(pm.getOsVersion(), globalServerInDesktopMode, pm.isServerInDesktopMode())) {
                  // Built from the machine CN exactly as in the pooled multi-session case, so
                  // multi-user unmanaged machines report RDS server ids in the same form as pooled
                  // ones.
                  rdsServerIdX = new RDSServerIdX(machine.getCn());
               } else {
                  // Single-user unmanaged machines are typed UnassignedPhysicalMachine, while
                  // single-session pooled machines above are typed AssignedMachine. The MachineIdX
                  // type therefore tells whether the machine had a pool.
                  machineIdX = new MachineIdX(MachineIdX.MachineType.UnassignedPhysicalMachine, machine.getCn());
               }
            }
            // Computed once per machine and passed unchanged to every VLSISession built from that
            // machine's sessions.
            String agentVersion = null;
            // Statistics may be null; the agent version then stays null.
            if (machineState.getStatistics() != null) {
               // The value stored under AGENTVERSION must be a String or null for this cast to
               // succeed. This line runs before the per-session try block, so it is not covered by
               // that block's catch.
               agentVersion = (String) machineState.getStatistics().get("AGENTVERSION");
            }

            // Every session on the machine is visited, and the state filter inside the try decides
            // which ones are kept.
            for(SessionInformation session : machineState.getSessions()) {
               try {
                  /*
                   * Only connected and disconnected sessions are reported;
                   * sessions in any other state are treated as non existent.
                   */
                  if (session.isConnectedOrDisconnected()) {
                     // This mutates the tracker's SessionInformation before its values are copied.
                     // Null statistics leave the server port as it is.
                     if (machineState.getStatistics() != null) {
                        // The raw List cast means the PROTOCOLS entry must be a List or null.
                        // Because it runs inside the try, a value of another type drops only this
                        // session, which is then logged.
                        session.setServerPort(
                              (List) machineState.getStatistics().get("PROTOCOLS"));
                     }
                     // The SCA session id becomes the fourth constructor argument. The live-mode
                     // store key reads the field of the same name from VLSISessionInformation
                     // instead.
                     String scaSessionId = session.getScaSessionId();
                     // Arguments must follow the VLSISession constructor order exactly. Many
                     // neighbours share the type String, so a swap still compiles. localPodLMVGuid
                     // is passed twice. The four pool arguments are null for machines without a
                     // pool.
                     VLSISession vlsiSession = new VLSISession(isLMVInitialized, localPodLMVGuid, session.getSessionType().toString(),
                              scaSessionId, session.getUserName(),
                              session.getDomainName(), session.getServerDnsName(), session.getLocationId(),
                              session.getSecurityGatewayId(), session.getUserSID(), session.getBrokerUserSID(),
                              session.getGroupSIDs(), null, siteCn,
                              session.getBrokeringPodId(), localPodLMVGuid, null, null, null, null,
                              session.getState().toString(), session.getProtocol(), session.getStartTime(),
                              session.getStartTick(), session.getLastConnectTick(), session.getLastDisconnectTick(),
                              machineIdX, rdsServerIdX, machine.getName(),
                              poolInfo == null ? null : poolInfo.getNormalizedItemDn(),
                              poolInfo == null ? null : poolInfo.getDisplayName(),
                              null,
                              poolInfo == null ? null : poolInfo.getPoolType().toString(),
                              poolInfo == null ? null : poolInfo.getAdminFolderDN(),
                              farmIdX2RDSPoolIdMap, farmIdX2RDSPoolNameMap, farmIdX2RDSPoolCNMap,
                              session.isUnauthenticatedAccess(),
                              session.getClientName(), session.getClientAddress(), session.getClientType(),
                              session.getGlobalApplicationEntitlements(), gaeIdX2Name,
                              agentVersion,
                              session.getClientVersion(), session.getSecurityGatewayIpAddress(),
                              session.getSecurityGatewayLocation(), session.getIdleDuration(),
                              session.getAppIdHistory(), geGaeCn2GagIdX, session.isForeverSession()
                              );
                     // Reached only when the constructor returned, so a throwing constructor never
                     // leaves a partial entry in the list.
                     sessionList.add(vlsiSession);
                  }
               } catch (Exception e) {
                  // The catch is per session, so a failure drops only that session and the loop
                  // goes on with the rest.
                  log.error("Cannot create VLSISession from DT SessionInformation" + e.getMessage() + session);
               }
            }
         }
         // Empty when the tracker reports no machines, or none of them have connected or
         // disconnected sessions.
         return sessionList;
      }
   }

   /**
    * Holds one extractor per session attribute. The fields use a wildcard source type because the
    * static block fills them from one of two families: extractors over VLSISession when the live
    * object store is disabled, and over VLSISessionInformation otherwise. Every field is assigned
    * in both branches. A field set in only one branch stays null in the other mode, and the
    * AttrDefn built on it gets a null extractor.
    */
   public static class TrackerAttrDefn {
      /**
       * Session internal id uniquely identifies a session. This is
       * the key of object store.
       */
      private static DTAttrDefn<String, ?> DT_ATTR_DEF_SESSION_INTERNAL_ID;
      /**
       * Both branches read getSessionIdX, so SESSION_ID holds the same kind of value in either
       * mode, even though the store key does not.
       */
      private static DTAttrDefn<SessionId, ?> DT_ATTR_DEFN_SESSION_ID;
      /**
       * The user name attribute carries a display name: both branches call getUserDisplayName, on
       * VLSISession in snapshot mode and on VLSISessionInformation in live mode.
       */
      private static DTAttrDefn<String, ?> DT_ATTR_USER_NAME;
      /**
       * Snapshot mode reads one combined machine-or-RDS-server name from VLSISession. Live mode
       * reads getMachineName, and DT_ATTR_SERVER_DNS follows the same split.
       */
      private static DTAttrDefn<String, ?> DT_ATTR_MACHINE_NAME;
      private static DTAttrDefn<String, ?> DT_ATTR_SERVER_DNS;
      /**
       * In snapshot mode SessionRefresher passes the AGENTVERSION statistic of the session's
       * machine to VLSISession. Live mode asks VLSISessionInformation directly.
       */
      private static DTAttrDefn<String, ?> DT_ATTR_AGENT_VERSION;
      private static DTAttrDefn<String, ?> DT_ATTR_POOL_NAME;
      private static DTAttrDefn<String, ?> DT_ATTR_POOL_CN_NAME;
      /**
       * For a machine without a pool, SessionRefresher passes null for the pool type string, the
       * pool DN, the display name and the admin folder DN.
       */
      private static DTAttrDefn<String, ?> DT_ATTR_POOL_TYPE;
      private static DTAttrDefn<String, ?> DT_ATTR_POOL_SOURCE;
      /**
       * In snapshot mode the farm name, the farm id and the pool id all come from VLSISession,
       * which receives the three per-pass farm maps from SessionRefresher.
       */
      private static DTAttrDefn<String, ?> DT_ATTR_FARM_NAME;
      private static DTAttrDefn<DesktopId, ?> DT_ATTR_POOL_ID;
      private static DTAttrDefn<FarmId, ?> DT_ATTR_FARM_ID;
      private static DTAttrDefn<String, ?> DT_ATTR_CLIENT_LOCATION;
      /**
       * Snapshot mode returns VLSISession's array unchanged. Live mode converts a list to an array
       * and reports an empty list as null.
       */
      private static DTAttrDefn<String[], ?> DT_ATTR_GAE_NAMES;
      private static DTAttrDefn<String, ?> DT_ATTR_GATEWAY_DNS;
      private static DTAttrDefn<String, ?> DT_ATTR_GATEWAY_ADDRESS;
      private static DTAttrDefn<String, ?> DT_ATTR_GATEWAY_LOCATION;
      private static DTAttrDefn<UserOrGroupId, ?> DT_ATTR_USER_ID;
      private static DTAttrDefn<UserOrGroupId, ?> DT_ATTR_BROKER_USER_ID;
      /**
       * A set of group ids rather than a single id. Both views bind it under their groups CName,
       * in the global view inside localReferenceData.
       */
      private static DTAttrDefn<Set<UserOrGroupId>, ?> DT_ATTR_GROUP_IDS;
      private static DTAttrDefn<GlobalEntitlementId, ?> DT_ATTR_GE_ID;
      private static DTAttrDefn<GlobalApplicationEntitlementId, ?> DT_ATTR_GAE_ID;
      private static DTAttrDefn<GlobalApplicationEntitlementId[], ?> DT_ATTR_GAES;
      private static DTAttrDefn<SiteId, ?> DT_ATTR_SITE_ID;
      private static DTAttrDefn<PodId, ?> DT_ATTR_SOURCE_POD_ID; //POD where session is brokered from
      private static DTAttrDefn<PodId, ?> DT_ATTR_DEST_POD_ID; //POD where Session resides
      private static DTAttrDefn<MachineId, ?> DT_ATTR_MACHINE_ID;
      private static DTAttrDefn<RDSServerId, ?> DT_ATTR_RDS_SERVER_ID;
      /**
       * Protocol and state are both exposed as strings. The snapshot path converts the tracker's
       * state with toString before it reaches VLSISession.
       */
      private static DTAttrDefn<String, ?> DT_ATTR_PROTOCOL;
      private static DTAttrDefn<String, ?> DT_ATTR_STATE;
      /**
       * Both branches fill the start time from getAllocationTime, so the start-time attribute
       * reports the allocation time in either mode.
       */
      private static DTAttrDefn<Calendar, ?> DT_ATTR_START_TIME;
      private static DTAttrDefn<Calendar, ?> DT_ATTR_DISCONNECT_TIME;
      private static DTAttrDefn<Long, ?> DT_ATTR_LAST_SESSION_DURATION;
      /**
       * The two remote flags are boxed Booleans. Both views list them through the common attribute
       * set.
       */
      private static DTAttrDefn<Boolean, ?> DT_ATTR_RESOURCED_REMOTELY;
      private static DTAttrDefn<Boolean, ?> DT_ATTR_BROKERED_REMOTELY;
      private static DTAttrDefn<AccessGroupId, ?> DT_ATTR_FOLDER_ID;
      private static DTAttrDefn<String, ?> DT_ATTR_FOLDER_DN;
      private static DTAttrDefn<String, ?> DT_ATTR_TYPE;
      /**
       * Unauthenticated access comes from session.isUnauthenticatedAccess() in SessionRefresher
       * and is boxed by the extractor in either mode.
       */
      private static DTAttrDefn<Boolean, ?> DT_ATTR_UNAUTHENTICATED;
      private static DTAttrDefn<Boolean, ?> DT_ATTR_FOREVER_SESSION;
      private static DTAttrDefn<String, ?> DT_ATTR_CLIENT_ADDRESS;
      private static DTAttrDefn<String, ?> DT_ATTR_CLIENT_NAME;
      private static DTAttrDefn<String, ?> DT_ATTR_CLIENT_TYPE;
      private static DTAttrDefn<String, ?> DT_ATTR_CLIENT_VERSION;
      /**
       * Idle duration is passed through as the Long the source returns. No unit conversion happens
       * in this class.
       */
      private static DTAttrDefn<Long, ?> DT_ATTR_IDLE_DURATION;
      private static DTAttrDefn<String[], ?> DT_ATTR_APPLICATION_NAMES;
      private static DTAttrDefn<String, ?> DT_ATTR_SESSION_GUID;
      private static DTAttrDefn<String, ?> DT_ATTR_SESSION_SERVER_DN;
      /**
       * The reference id uses the getRefId getter name in both branches. The common attribute set
       * binds it to the local view's top-level refId CName.
       */
      private static DTAttrDefn<String,?> DT_ATTR_REFID;

      static {
         // The switch is read once, during class initialization. Later changes to it do not swap
         // the extractors chosen here.
         if(SessionUtil.isSessionLiveObjectStoreDisabled()) {
            // Store key in snapshot mode. getSessionIdX must not return null here, or building the
            // key throws.
            DT_ATTR_DEF_SESSION_INTERNAL_ID = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     return session.getSessionIdX().getInternalId();
                  }
               };
            DT_ATTR_DEFN_SESSION_ID = new DTAttrDefn<SessionId, VLSISession>() {
                  @Override
                  public SessionId getFromObject(VLSISession session) {
                     // Returns the SessionIdX itself, typed as SessionId. Its internal id is what
                     // DT_ATTR_DEF_SESSION_INTERNAL_ID above uses as the snapshot store key.
                     return session.getSessionIdX();
                  }
               };
            DT_ATTR_USER_NAME = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     return session.getUserDisplayName();
                  }
               };
            DT_ATTR_MACHINE_NAME = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     // Returns a single name whether the session sits on an assigned machine or on
                     // an RDS server, matching the one machineOrRDSServerName CName that both
                     // views bind it to.
                     return session.getMachineOrRDSServerDisplayName();
                  }
               };
            DT_ATTR_SERVER_DNS = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     return session.getMachineOrRDSServereDNS();
                  }
               };
            DT_ATTR_AGENT_VERSION = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     return session.getAgentVersion();
                  }
               };
            DT_ATTR_POOL_NAME = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     return session.getDesktopDisplayName();
                  }
               };
            DT_ATTR_POOL_CN_NAME = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     return session.getDesktopPoolCN();
                  }
               };
            DT_ATTR_POOL_TYPE = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     return session.getDesktopType();
                  }
               };
            DT_ATTR_POOL_SOURCE = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     return session.getDesktopSource();
                  }
               };
            DT_ATTR_FARM_NAME = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     return session.getFarmName();
                  }
               };
            DT_ATTR_POOL_ID = new DTAttrDefn<DesktopId, VLSISession>() {
                  @Override
                  public DesktopIdX getFromObject(VLSISession session) {
                     return session.getDesktopIdX();
                  }
               };
            DT_ATTR_FARM_ID = new DTAttrDefn<FarmId, VLSISession>() {
                  @Override
                  public FarmId getFromObject(VLSISession session) {
                     return session.getFarmIdX();
                  }
               };
            DT_ATTR_CLIENT_LOCATION = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     return session.getClientLocation();
                  }
               };
            DT_ATTR_GAE_NAMES = new DTAttrDefn<String[], VLSISession>() {
                  @Override
                  public String[] getFromObject(VLSISession session) {
                     // Hands back VLSISession's array directly. Unlike the live branch, no
                     // empty-to-null conversion happens here.
                     return session.getGlobalApplicationEntitlementNames();
                  }
               };
            DT_ATTR_GATEWAY_DNS = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     // Snapshot mode has a dedicated security gateway DNS getter, whereas the live
                     // branch fills the same attribute from the gateway id.
                     return session.getSecurityGatewayDNS();
                  }
               };
            DT_ATTR_GATEWAY_ADDRESS = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     return session.getSecurityGatewayAddress();
                  }
               };
            DT_ATTR_GATEWAY_LOCATION = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     return session.getSecurityGatewayLocation();
                  }
               };
            DT_ATTR_USER_ID = new DTAttrDefn<UserOrGroupId, VLSISession>() {
                  @Override
                  public UserOrGroupId getFromObject(VLSISession session) {
                     return session.getUserIdX();
                  }
               };
            DT_ATTR_BROKER_USER_ID = new DTAttrDefn<UserOrGroupId, VLSISession>() {
                  @Override
                  public UserOrGroupId getFromObject(VLSISession session) {
                     return session.getBrokerUserIdX();
                  }
               };
            DT_ATTR_GROUP_IDS = new DTAttrDefn<Set<UserOrGroupId>, VLSISession>() {
                  @Override
                  public Set<UserOrGroupId> getFromObject(VLSISession session) {
                     return session.getGroupIds();
                  }
               };
            DT_ATTR_GE_ID = new DTAttrDefn<GlobalEntitlementId, VLSISession>() {
                  @Override
                  public GlobalEntitlementId getFromObject(VLSISession session) {
                     return session.getGeIdX();
                  }
               };
            DT_ATTR_GAE_ID = new DTAttrDefn<GlobalApplicationEntitlementId, VLSISession>() {
                  @Override
                  public GlobalApplicationEntitlementId getFromObject(VLSISession session) {
                     return session.getGaeIdX();
                  }
               };
            DT_ATTR_GAES = new DTAttrDefn<GlobalApplicationEntitlementId[], VLSISession>() {
                  @Override
                  public GlobalApplicationEntitlementId[] getFromObject(VLSISession session) {
                     return session.getGlobalApplicationEntitlements();
                  }
               };
            DT_ATTR_SITE_ID = new DTAttrDefn<SiteId, VLSISession>() {
                  @Override
                  public SiteId getFromObject(VLSISession session) {
                     return session.getSiteIdX();
                  }
               };
            DT_ATTR_SOURCE_POD_ID = new DTAttrDefn<PodId, VLSISession>() {
                  @Override
                  public PodId getFromObject(VLSISession session) {
                     return session.getBrokeringPodIdX();
                  }
               };
            DT_ATTR_DEST_POD_ID = new DTAttrDefn<PodId, VLSISession>() {
                  @Override
                  public PodId getFromObject(VLSISession session) {
                     return session.getResourcePodIdX();
                  }
               };
            DT_ATTR_MACHINE_ID = new DTAttrDefn<MachineId, VLSISession>() {
                  @Override
                  public MachineId getFromObject(VLSISession session) {
                     return session.getMachineIdX();
                  }
               };
            DT_ATTR_RDS_SERVER_ID = new DTAttrDefn<RDSServerId, VLSISession>() {
                  @Override
                  public RDSServerId getFromObject(VLSISession session) {
                     return session.getRdsServerIdX();
                  }
               };
            DT_ATTR_PROTOCOL = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     return session.getProtocol();
                  }
               };
            DT_ATTR_STATE = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     return session.getState();
                  }
               };
            DT_ATTR_START_TIME = new DTAttrDefn<Calendar, VLSISession>() {
                  @Override
                  public Calendar getFromObject(VLSISession session) {
                     // Reads the allocation time for the start-time attribute, just as the live
                     // branch does.
                     return session.getAllocationTime();
                  }
               };
            DT_ATTR_DISCONNECT_TIME = new DTAttrDefn<Calendar, VLSISession>() {
                  @Override
                  public Calendar getFromObject(VLSISession session) {
                     return session.getLastDisconnectTime();
                  }
               };
            DT_ATTR_LAST_SESSION_DURATION = new DTAttrDefn<Long, VLSISession>() {
                  @Override
                  public Long getFromObject(VLSISession session) {
                     return session.getLastSessionDurationMs();
                  }
               };
            DT_ATTR_RESOURCED_REMOTELY = new DTAttrDefn<Boolean, VLSISession>() {
                  @Override
                  public Boolean getFromObject(VLSISession session) {
                     return session.isResourcedRemotely();
                  }
               };
            DT_ATTR_BROKERED_REMOTELY = new DTAttrDefn<Boolean, VLSISession>() {
                  @Override
                  public Boolean getFromObject(VLSISession session) {
                     return session.isBrokeredRemotely();
                  }
               };
            DT_ATTR_FOLDER_ID = new DTAttrDefn<AccessGroupId, VLSISession>() {
                  @Override
                  public AccessGroupId getFromObject(VLSISession session) {
                     return session.getFolderIdX();
                  }
               };
            DT_ATTR_FOLDER_DN = new DTAttrDefn<String, VLSISession> () {
                  @Override
                  public String getFromObject(VLSISession session) {
                     // The getter casing differs between the modes: getFolderDn on VLSISession
                     // here, getFolderDN on VLSISessionInformation in the live branch.
                     return session.getFolderDn();
                  }
            };
            DT_ATTR_TYPE = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     // Snapshot mode reads getType. The live branch reads getSessionType for the
                     // same attribute.
                     return session.getType();
                  }
               };
            DT_ATTR_UNAUTHENTICATED = new DTAttrDefn<Boolean, VLSISession>() {
                  @Override
                  public Boolean getFromObject(VLSISession session) {
                     return session.isUnauthenticatedAccess();
                  }
               };
            DT_ATTR_FOREVER_SESSION = new DTAttrDefn<Boolean, VLSISession>() {
                  @Override
                  public Boolean getFromObject(VLSISession session) {
                     return session.isForeverSession();
                  }
               };
            DT_ATTR_CLIENT_ADDRESS = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     return session.getClientAddress();
                  }
               };
            DT_ATTR_CLIENT_NAME = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     return session.getClientName();
                  }
               };
            DT_ATTR_CLIENT_TYPE = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     return session.getClientType();
                  }
               };
            DT_ATTR_CLIENT_VERSION = new DTAttrDefn<String, VLSISession>() {
                  @Override
                  public String getFromObject(VLSISession session) {
                     return session.getClientVersion();
                  }
               };
            DT_ATTR_IDLE_DURATION = new DTAttrDefn<Long, VLSISession>() {
                  @Override
                  public Long getFromObject(VLSISession session) {
                     return session.getIdleDuration();
                  }
               };
            DT_ATTR_APPLICATION_NAMES = new DTAttrDefn<String[], VLSISession>() {
                  @Override
                  public String[] getFromObject(VLSISession session) {
                     return session.getApplicationNames();
                  }
               };
            DT_ATTR_REFID = new DTAttrDefn<String, VLSISession>() {
               @Override
               public String getFromObject(VLSISession session) {
                  // The reference id comes from VLSISession's getRefId in snapshot mode and from
                  // the same getter name in live mode.
                  return session.getRefId();
               }
            };
            DT_ATTR_SESSION_GUID = new DTAttrDefn<String, VLSISession>() {
               @Override
               public String getFromObject(VLSISession session) {
                  // Not available from VLSISession.
                  return null;
               }
            };
            DT_ATTR_SESSION_SERVER_DN = new DTAttrDefn<String, VLSISession>() {
               @Override
               public String getFromObject(VLSISession session) {
                  // Not available from VLSISession.
                  return null;
               }
            };
         } else {
            // In live mode the store key is the SCA session id, not the SessionIdX internal id
            // used in snapshot mode. Keys therefore differ between the two modes for the same
            // session.
            DT_ATTR_DEF_SESSION_INTERNAL_ID = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  return session.getScaSessionId();
               }
            };

            DT_ATTR_DEFN_SESSION_ID = new DTAttrDefn<SessionId, VLSISessionInformation>() {
               @Override
               public SessionId getFromObject(VLSISessionInformation session) {
                  return session.getSessionIdX();
               }
            };
            DT_ATTR_USER_NAME = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  return session.getUserDisplayName();
               }
            };
            DT_ATTR_MACHINE_NAME = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  // In live mode the machine name and server DNS come straight off the session.
                  // Snapshot mode uses the machine-or-RDS-server values that VLSISession keeps.
                  return session.getMachineName();
               }
            };
            DT_ATTR_SERVER_DNS = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  return session.getServerDnsName();
               }
            };
            DT_ATTR_AGENT_VERSION = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  return session.getAgentVersion();
               }
            };
            DT_ATTR_POOL_NAME = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  return session.getDesktopDisplayName();
               }
            };
            DT_ATTR_POOL_CN_NAME = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  return session.getDesktopPoolCN();
               }
            };
            DT_ATTR_POOL_TYPE = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  return session.getDesktopType();
               }
            };
            DT_ATTR_POOL_SOURCE = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  return session.getDesktopSource();
               }
            };
            DT_ATTR_FARM_NAME = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  return session.getFarmName();
               }
            };
            DT_ATTR_POOL_ID = new DTAttrDefn<DesktopId, VLSISessionInformation>() {
               @Override
               public DesktopIdX getFromObject(VLSISessionInformation session) {
                  return session.getDesktopIdX();
               }
            };
            DT_ATTR_FARM_ID = new DTAttrDefn<FarmId, VLSISessionInformation>() {
               @Override
               public FarmId getFromObject(VLSISessionInformation session) {
                  return session.getFarmIdX();
               }
            };
            DT_ATTR_CLIENT_LOCATION = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  // Live mode fills client location from getLocationId, the same tracker field
                  // that SessionRefresher passes into the VLSISession constructor for snapshot
                  // mode.
                  return session.getLocationId();
               }
            };
            DT_ATTR_GAE_NAMES = new DTAttrDefn<String[], VLSISessionInformation>() {
               @Override
               public String[] getFromObject(VLSISessionInformation session) {
                  // An empty list is reported as null rather than as a zero-length array. For
                  // example, no names gives null and two names give a two-element array. A null
                  // list would throw here.
                  List<String> globalApplicationEntitlementNames = session.getGlobalApplicationEntitlementNames();
                  if (!globalApplicationEntitlementNames.isEmpty()) {
                     // Passing a zero-length String array lets toArray allocate a String array of
                     // the exact size instead of returning an Object array.
                     return globalApplicationEntitlementNames.toArray(new String[0]);
                  }
                  return null;
               }
            };
            DT_ATTR_GATEWAY_DNS = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  // In live mode the gateway DNS attribute is filled from the security gateway id.
                  return session.getSecurityGatewayId();
               }
            };
            DT_ATTR_GATEWAY_ADDRESS = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  // Unlike the gateway DNS attribute in this branch, the address comes from a
                  // dedicated IP-address getter.
                  return session.getSecurityGatewayIpAddress();
               }
            };
            DT_ATTR_GATEWAY_LOCATION = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  return session.getSecurityGatewayLocation();
               }
            };
            DT_ATTR_USER_ID = new DTAttrDefn<UserOrGroupId, VLSISessionInformation>() {
               @Override
               public UserOrGroupId getFromObject(VLSISessionInformation session) {
                  return session.getUserIdX();
               }
            };
            DT_ATTR_BROKER_USER_ID = new DTAttrDefn<UserOrGroupId, VLSISessionInformation>() {
               @Override
               public UserOrGroupId getFromObject(VLSISessionInformation session) {
                  return session.getBrokerUserIdX();
               }
            };
            DT_ATTR_GROUP_IDS = new DTAttrDefn<Set<UserOrGroupId>, VLSISessionInformation>() {
               @Override
               public Set<UserOrGroupId> getFromObject(VLSISessionInformation session) {
                  return session.getGroupIds();
               }
            };
            DT_ATTR_GE_ID = new DTAttrDefn<GlobalEntitlementId, VLSISessionInformation>() {
               @Override
               public GlobalEntitlementId getFromObject(VLSISessionInformation session) {
                  // Not available from VLSISessionInformation; kept for the global session attributes.
                  return null;
               }
            };
            DT_ATTR_GAE_ID = new DTAttrDefn<GlobalApplicationEntitlementId, VLSISessionInformation>() {
               @Override
               public GlobalApplicationEntitlementId getFromObject(VLSISessionInformation session) {
                  // Not available from VLSISessionInformation; kept for the global session attributes.
                  return null;
               }
            };
            DT_ATTR_GAES = new DTAttrDefn<GlobalApplicationEntitlementId[], VLSISessionInformation>() {
               @Override
               public GlobalApplicationEntitlementId[] getFromObject(VLSISessionInformation session) {
                  // Live mode can still return the entitlement id array, even though the single
                  // global entitlement and application entitlement ids above are always null here.
                  return session.getGlobalApplicationEntitlements();
               }
            };
            DT_ATTR_SITE_ID = new DTAttrDefn<SiteId, VLSISessionInformation>() {
               @Override
               public SiteId getFromObject(VLSISessionInformation session) {
                  return session.getSiteIdX();
               }
            };
            DT_ATTR_SOURCE_POD_ID = new DTAttrDefn<PodId, VLSISessionInformation>() {
               @Override
               public PodId getFromObject(VLSISessionInformation session) {
                  return session.getBrokeringPodIdX();
               }
            };
            DT_ATTR_DEST_POD_ID = new DTAttrDefn<PodId, VLSISessionInformation>() {
               @Override
               public PodId getFromObject(VLSISessionInformation session) {
                  return session.getResourcePodIdX();
               }
            };
            DT_ATTR_MACHINE_ID = new DTAttrDefn<MachineId, VLSISessionInformation>() {
               @Override
               public MachineId getFromObject(VLSISessionInformation session) {
                  return session.getMachineIdX();
               }
            };
            DT_ATTR_RDS_SERVER_ID = new DTAttrDefn<RDSServerId, VLSISessionInformation>() {
               @Override
               public RDSServerId getFromObject(VLSISessionInformation session) {
                  return session.getRdsServerIdX();
               }
            };
            DT_ATTR_PROTOCOL = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  return session.getProtocol();
               }
            };
            DT_ATTR_STATE = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  // State arrives here as a string, so no conversion happens in this extractor.
                  return session.getState();
               }
            };
            DT_ATTR_START_TIME = new DTAttrDefn<Calendar, VLSISessionInformation>() {
               @Override
               public Calendar getFromObject(VLSISessionInformation session) {
                  return session.getAllocationTime();
               }
            };
            DT_ATTR_DISCONNECT_TIME = new DTAttrDefn<Calendar, VLSISessionInformation>() {
               @Override
               public Calendar getFromObject(VLSISessionInformation session) {
                  return session.getLastDisconnectTime();
               }
            };
            DT_ATTR_LAST_SESSION_DURATION = new DTAttrDefn<Long, VLSISessionInformation>() {
               @Override
               public Long getFromObject(VLSISessionInformation session) {
                  return session.getLastSessionDurationMs();
               }
            };
            DT_ATTR_RESOURCED_REMOTELY = new DTAttrDefn<Boolean, VLSISessionInformation>() {
               @Override
               public Boolean getFromObject(VLSISessionInformation session) {
                  return session.isResourcedRemotely();
               }
            };
            DT_ATTR_BROKERED_REMOTELY = new DTAttrDefn<Boolean, VLSISessionInformation>() {
               @Override
               public Boolean getFromObject(VLSISessionInformation session) {
                  return session.isBrokeredRemotely();
               }
            };
            DT_ATTR_FOLDER_ID = new DTAttrDefn<AccessGroupId, VLSISessionInformation>() {
               @Override
               public AccessGroupId getFromObject(VLSISessionInformation session) {
                  return session.getFolderIdX();
               }
            };
            DT_ATTR_FOLDER_DN = new DTAttrDefn<String, VLSISessionInformation> () {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  // Same folder DN attribute as in snapshot mode, read through the differently
                  // cased getFolderDN.
                  return session.getFolderDN();
               }
            };
            DT_ATTR_TYPE = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  return session.getSessionType();
               }
            };
            DT_ATTR_UNAUTHENTICATED = new DTAttrDefn<Boolean, VLSISessionInformation>() {
               @Override
               public Boolean getFromObject(VLSISessionInformation session) {
                  return session.isUnauthenticatedAccess();
               }
            };
            DT_ATTR_FOREVER_SESSION = new DTAttrDefn<Boolean, VLSISessionInformation>() {
               @Override
               public Boolean getFromObject(VLSISessionInformation session) {
                  return session.isForeverSession();
               }
            };
            DT_ATTR_CLIENT_ADDRESS = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  return session.getClientAddress();
               }
            };
            DT_ATTR_CLIENT_NAME = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  return session.getClientName();
               }
            };
            DT_ATTR_CLIENT_TYPE = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  return session.getClientType();
               }
            };
            DT_ATTR_CLIENT_VERSION = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  return session.getClientVersion();
               }
            };
            DT_ATTR_IDLE_DURATION = new DTAttrDefn<Long, VLSISessionInformation>() {
               @Override
               public Long getFromObject(VLSISessionInformation session) {
                  return session.getIdleDuration();
               }
            };
            DT_ATTR_APPLICATION_NAMES = new DTAttrDefn<String[], VLSISessionInformation>() {
               @Override
               public String[] getFromObject(VLSISessionInformation session) {
                  return session.getApplicationNames();
               }
            };
            DT_ATTR_REFID = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  return session.getRefId();
               }
            };
            DT_ATTR_SESSION_GUID = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  return session.getSessionGuid();
               }
            };
            DT_ATTR_SESSION_SERVER_DN = new DTAttrDefn<String, VLSISessionInformation>() {
               @Override
               public String getFromObject(VLSISessionInformation session) {
                  return session.getServerDn();
               }
            };
         }
      }
   }

   /**
    * Binds global summary-view CNames to tracker attributes. Names sit under namesData.baseNames,
    * ids of this pod under referenceData.localReferenceData, and federation-wide ids directly
    * under referenceData. Reading any TrackerAttrDefn field here runs its static block, so the
    * extractor family is fixed when these are first touched.
    */
   public static class GlobalSessionAttrDefn {

      /**
       * The id sits at the top level of the global CName rather than under namesData or
       * referenceData. LocalSessionAttrDefn binds the same extractor to the classic view's id.
       */
      public static final AttrDefn<SessionId> SESSION_ID = new AttrDefn<SessionId>(
            SESSION_GLOBAL_SV_CNAME.id.cname(), TrackerAttrDefn.DT_ATTR_DEFN_SESSION_ID);
      public static final AttrDefn<String> SESSION_USERNAME = new AttrDefn<String>(
            SESSION_GLOBAL_SV_CNAME.namesData.baseNames.userName.cname(), TrackerAttrDefn.DT_ATTR_USER_NAME);
      public static final AttrDefn<String> SESSION_MACHINENAME = new AttrDefn<String>(
            SESSION_GLOBAL_SV_CNAME.namesData.baseNames.machineOrRDSServerName.cname(),
            TrackerAttrDefn.DT_ATTR_MACHINE_NAME);
      /**
       * In snapshot mode SessionRefresher gives one agent version to every VLSISession built from
       * the same machine.
       */
      public static final AttrDefn<String> SESSION_AGENT_VERSION = new AttrDefn<String>(
         SESSION_GLOBAL_SV_CNAME.namesData.baseNames.agentVersion.cname(),
         TrackerAttrDefn.DT_ATTR_AGENT_VERSION);
      public static final AttrDefn<String> SESSION_SERVERDNS = new AttrDefn<String>(
            SESSION_GLOBAL_SV_CNAME.namesData.baseNames.machineOrRDSServerDNS.cname(),
            TrackerAttrDefn.DT_ATTR_SERVER_DNS);
      /**
       * Holds the pool display name. The separate SESSION_SERVERPOOL_CNAME holds the pool CN.
       */
      public static final AttrDefn<String> SESSION_SERVERPOOL_NAME = new AttrDefn<String>(
            SESSION_GLOBAL_SV_CNAME.namesData.baseNames.desktopName.cname(), TrackerAttrDefn.DT_ATTR_POOL_NAME);
      /**
       * Admin specified name of the desktop pool
       */
      public static final AttrDefn<String> SESSION_SERVERPOOL_CNAME = new AttrDefn<String>(
            SESSION_GLOBAL_SV_CNAME.namesData.baseNames.desktopPoolCN.cname(),
            TrackerAttrDefn.DT_ATTR_POOL_CN_NAME);
      public static final AttrDefn<String> SESSION_SERVERPOOL_TYPE = new AttrDefn<String>(
            SESSION_GLOBAL_SV_CNAME.namesData.baseNames.desktopType.cname(), TrackerAttrDefn.DT_ATTR_POOL_TYPE);
      public static final AttrDefn<String> SESSION_SERVERPOOL_SOURCE = new AttrDefn<String>(
            SESSION_GLOBAL_SV_CNAME.namesData.baseNames.desktopSource.cname(), TrackerAttrDefn.DT_ATTR_POOL_SOURCE);
      public static final AttrDefn<String> SESSION_FARM_NAME = new AttrDefn<String>(
            SESSION_GLOBAL_SV_CNAME.namesData.baseNames.farmName.cname(), TrackerAttrDefn.DT_ATTR_FARM_NAME);
      public static final AttrDefn<String> SESSION_LOCATIONID = new AttrDefn<String>(
            SESSION_GLOBAL_SV_CNAME.namesData.baseNames.clientLocationID.cname(),
            TrackerAttrDefn.DT_ATTR_CLIENT_LOCATION);
      public static final AttrDefn<String> SESSION_CLIENT_NAME = new AttrDefn<String>(
            SESSION_GLOBAL_SV_CNAME.namesData.baseNames.clientName.cname(), TrackerAttrDefn.DT_ATTR_CLIENT_NAME);
      public static final AttrDefn<String> SESSION_CLIENT_ADDRESS = new AttrDefn<String>(
            SESSION_GLOBAL_SV_CNAME.namesData.baseNames.clientAddress.cname(), TrackerAttrDefn.DT_ATTR_CLIENT_ADDRESS);
      public static final AttrDefn<String> SESSION_CLIENT_TYPE = new AttrDefn<String>(
            SESSION_GLOBAL_SV_CNAME.namesData.baseNames.clientType.cname(), TrackerAttrDefn.DT_ATTR_CLIENT_TYPE);
      public static final AttrDefn<String> SESSION_CLIENT_VERSION = new AttrDefn<String>(
            SESSION_GLOBAL_SV_CNAME.namesData.baseNames.clientVersion.cname(), TrackerAttrDefn.DT_ATTR_CLIENT_VERSION);
      /**
       * In live mode this CName receives the security gateway id rather than a DNS name, because
       * DT_ATTR_GATEWAY_DNS reads getSecurityGatewayId in that branch.
       */
      public static final AttrDefn<String> SESSION_GATEWAY_DNS = new AttrDefn<String>(
            SESSION_GLOBAL_SV_CNAME.namesData.baseNames.securityGatewayDNS.cname(),
            TrackerAttrDefn.DT_ATTR_GATEWAY_DNS);
      public static final AttrDefn<String> SESSION_GATEWAY_ADDRESS = new AttrDefn<String>(
            SESSION_GLOBAL_SV_CNAME.namesData.baseNames.securityGatewayAddress.cname(),
            TrackerAttrDefn.DT_ATTR_GATEWAY_ADDRESS);
      public static final AttrDefn<String> SESSION_GATEWAY_LOCATION = new AttrDefn<String>(
            SESSION_GLOBAL_SV_CNAME.namesData.baseNames.securityGatewayLocation.cname(),
            TrackerAttrDefn.DT_ATTR_GATEWAY_LOCATION);
      public static final AttrDefn<String[]> SESSION_APPLICATION_NAMES = new AttrDefn<String[]>(
            SESSION_GLOBAL_SV_CNAME.namesData.baseNames.applicationNames.cname(),
            TrackerAttrDefn.DT_ATTR_APPLICATION_NAMES);
      /**
       * Unlike the other name attributes, entitlement names sit directly under namesData, not
       * under namesData.baseNames, and only the global view lists them.
       */
      public static final AttrDefn<String[]> SESSION_GAE_NAMES = new AttrDefn<String[]>(
            SESSION_GLOBAL_SV_CNAME.namesData.applicationEntitlementNames.cname(),
            TrackerAttrDefn.DT_ATTR_GAE_NAMES);
      public static final AttrDefn<UserOrGroupId> SESSION_GLOBAL_USER_ID = new AttrDefn<UserOrGroupId>(
            SESSION_GLOBAL_SV_CNAME.referenceData.user.cname(), TrackerAttrDefn.DT_ATTR_USER_ID);
      public static final AttrDefn<UserOrGroupId> SESSION_GLOBAL_BROKER_USER_ID = new AttrDefn<UserOrGroupId>(
            SESSION_GLOBAL_SV_CNAME.referenceData.brokerUser.cname(), TrackerAttrDefn.DT_ATTR_BROKER_USER_ID);
      /**
       * In live mode DT_ATTR_GE_ID and DT_ATTR_GAE_ID always return null, so this and
       * SESSION_GAE_ID hold values only in snapshot mode.
       */
      public static final AttrDefn<GlobalEntitlementId> SESSION_GE_ID = new AttrDefn<GlobalEntitlementId>(
            SESSION_GLOBAL_SV_CNAME.referenceData.globalEntitlement.cname(), TrackerAttrDefn.DT_ATTR_GE_ID);
      public static final AttrDefn<GlobalApplicationEntitlementId> SESSION_GAE_ID = new AttrDefn<GlobalApplicationEntitlementId>(
            SESSION_GLOBAL_SV_CNAME.referenceData.globalApplicationEntitlement.cname(), TrackerAttrDefn.DT_ATTR_GAE_ID);
      /**
       * An array of entitlement ids, kept next to the single SESSION_GAE_ID. In live mode only
       * this array can carry values, because the single-id extractor returns null there.
       */
      public static final AttrDefn<GlobalApplicationEntitlementId[]> SESSION_GAES = new AttrDefn<GlobalApplicationEntitlementId[]>(
            SESSION_GLOBAL_SV_CNAME.referenceData.globalApplicationEntitlements.cname(), TrackerAttrDefn.DT_ATTR_GAES);
      public static final AttrDefn<SiteId> SESSION_SITE_ID = new AttrDefn<SiteId>(
            SESSION_GLOBAL_SV_CNAME.referenceData.site.cname(), TrackerAttrDefn.DT_ATTR_SITE_ID);
      /**
       * The brokering pod and the resource pod are separate attributes, read through
       * getBrokeringPodIdX and getResourcePodIdX respectively.
       */
      public static final AttrDefn<PodId> SESSION_SOURCEPOD_ID = new AttrDefn<PodId>(
            SESSION_GLOBAL_SV_CNAME.referenceData.brokeringPod.cname(), TrackerAttrDefn.DT_ATTR_SOURCE_POD_ID);
      public static final AttrDefn<PodId> SESSION_DESTPOD_ID = new AttrDefn<PodId>(
            SESSION_GLOBAL_SV_CNAME.referenceData.pod.cname(), TrackerAttrDefn.DT_ATTR_DEST_POD_ID);
      public static final AttrDefn<UserOrGroupId> SESSION_LOCAL_USER_ID = new AttrDefn<UserOrGroupId>(
            SESSION_GLOBAL_SV_CNAME.referenceData.localReferenceData.user.cname(), TrackerAttrDefn.DT_ATTR_USER_ID);
      public static final AttrDefn<AccessGroupId> SESSION_FOLDER_ID = new AttrDefn<AccessGroupId>(
            SESSION_GLOBAL_SV_CNAME.referenceData.localReferenceData.accessGroup.cname(),
            TrackerAttrDefn.DT_ATTR_FOLDER_ID);
      public static final AttrDefn<UserOrGroupId> SESSION_LOCAL_BROKER_USER_ID = new AttrDefn<UserOrGroupId>(
            SESSION_GLOBAL_SV_CNAME.referenceData.localReferenceData.brokerUser.cname(),
            TrackerAttrDefn.DT_ATTR_BROKER_USER_ID);
      public static final AttrDefn<Set<UserOrGroupId>> SESSION_GROUP_IDS = new AttrDefn<Set<UserOrGroupId>>(
            SESSION_GLOBAL_SV_CNAME.referenceData.localReferenceData.groups.cname(),
            TrackerAttrDefn.DT_ATTR_GROUP_IDS);
      public static final AttrDefn<DesktopId> SESSION_POOL_ID = new AttrDefn<DesktopId>(
            SESSION_GLOBAL_SV_CNAME.referenceData.localReferenceData.desktop.cname(), TrackerAttrDefn.DT_ATTR_POOL_ID);
      public static final AttrDefn<FarmId> SESSION_FARM_ID = new AttrDefn<FarmId>(
            SESSION_GLOBAL_SV_CNAME.referenceData.localReferenceData.farm.cname(), TrackerAttrDefn.DT_ATTR_FARM_ID);
      public static final AttrDefn<MachineId> SESSION_MACHINE_ID = new AttrDefn<MachineId>(
            SESSION_GLOBAL_SV_CNAME.referenceData.localReferenceData.machine.cname(), TrackerAttrDefn.DT_ATTR_MACHINE_ID);
      /**
       * The last pod-local reference. Together with SESSION_MACHINE_ID above it, this reports
       * where the session runs, whichever kind of host SessionRefresher found.
       */
      public static final AttrDefn<RDSServerId> SESSION_RDS_SERVER_ID = new AttrDefn<RDSServerId>(
         SESSION_GLOBAL_SV_CNAME.referenceData.localReferenceData.rdsServer.cname(), TrackerAttrDefn.DT_ATTR_RDS_SERVER_ID);
   }
   
   /**
    * The classic view puts names directly under namesData and ids directly under referenceData. It
    * has no federation-wide ids such as site, pods or entitlements.
    */
   public static class LocalSessionAttrDefn {
      
      /**
       * Binds the same extractor as the global SESSION_ID to the classic view's id CName, so both
       * views identify a session the same way.
       */
      public static final AttrDefn<SessionId> SESSION_ID = new AttrDefn<SessionId>(
            SESSION_LOCAL_SV_CNAME.id.cname(), TrackerAttrDefn.DT_ATTR_DEFN_SESSION_ID);
      public static final AttrDefn<String> SESSION_USERNAME = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.namesData.userName.cname(), TrackerAttrDefn.DT_ATTR_USER_NAME);
      public static final AttrDefn<String> SESSION_MACHINENAME = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.namesData.machineOrRDSServerName.cname(),
            TrackerAttrDefn.DT_ATTR_MACHINE_NAME);
      public static final AttrDefn<String> SESSION_SERVERDNS = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.namesData.machineOrRDSServerDNS.cname(),
            TrackerAttrDefn.DT_ATTR_SERVER_DNS);
      public static final AttrDefn<String> SESSION_AGENT_VERSION = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.namesData.agentVersion.cname(),
            TrackerAttrDefn.DT_ATTR_AGENT_VERSION);
      public static final AttrDefn<String> SESSION_SERVERPOOL_NAME = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.namesData.desktopName.cname(), TrackerAttrDefn.DT_ATTR_POOL_NAME);
      /**
       * Admin specified name of the desktop pool
       */
      public static final AttrDefn<String> SESSION_SERVERPOOL_CNAME = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.namesData.desktopPoolCN.cname(),
            TrackerAttrDefn.DT_ATTR_POOL_CN_NAME);
      public static final AttrDefn<String> SESSION_SERVERPOOL_TYPE = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.namesData.desktopType.cname(), TrackerAttrDefn.DT_ATTR_POOL_TYPE);
      public static final AttrDefn<String> SESSION_SERVERPOOL_SOURCE = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.namesData.desktopSource.cname(), TrackerAttrDefn.DT_ATTR_POOL_SOURCE);
      public static final AttrDefn<String> SESSION_FARM_NAME = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.namesData.farmName.cname(), TrackerAttrDefn.DT_ATTR_FARM_NAME);
      public static final AttrDefn<String> SESSION_LOCATIONID = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.namesData.clientLocationID.cname(),
            TrackerAttrDefn.DT_ATTR_CLIENT_LOCATION);
      /**
       * Uses the same gateway extractor as the global view, so in live mode the gateway id appears
       * here as well.
       */
      public static final AttrDefn<String> SESSION_GATEWAY_DNS = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.namesData.securityGatewayDNS.cname(),
            TrackerAttrDefn.DT_ATTR_GATEWAY_DNS);
      public static final AttrDefn<String> SESSION_GATEWAY_ADDRESS = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.namesData.securityGatewayAddress.cname(),
            TrackerAttrDefn.DT_ATTR_GATEWAY_ADDRESS);
      public static final AttrDefn<String> SESSION_GATEWAY_LOCATION = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.namesData.securityGatewayLocation.cname(),
            TrackerAttrDefn.DT_ATTR_GATEWAY_LOCATION);
      public static final AttrDefn<String> SESSION_CLIENT_NAME = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.namesData.clientName.cname(), TrackerAttrDefn.DT_ATTR_CLIENT_NAME);
      public static final AttrDefn<String> SESSION_CLIENT_ADDRESS = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.namesData.clientAddress.cname(), TrackerAttrDefn.DT_ATTR_CLIENT_ADDRESS);
      public static final AttrDefn<String> SESSION_CLIENT_TYPE = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.namesData.clientType.cname(), TrackerAttrDefn.DT_ATTR_CLIENT_TYPE);
      public static final AttrDefn<String> SESSION_CLIENT_VERSION = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.namesData.clientVersion.cname(), TrackerAttrDefn.DT_ATTR_CLIENT_VERSION);
      public static final AttrDefn<String[]> SESSION_APPLICATION_NAMES = new AttrDefn<String[]>(
            SESSION_LOCAL_SV_CNAME.namesData.applicationNames.cname(),
            TrackerAttrDefn.DT_ATTR_APPLICATION_NAMES);
      /**
       * The classic view has one user reference and one broker-user reference, while the global
       * view binds each of these extractors to two CNames.
       */
      public static final AttrDefn<UserOrGroupId> SESSION_USER_ID = new AttrDefn<UserOrGroupId>(
            SESSION_LOCAL_SV_CNAME.referenceData.user.cname(), TrackerAttrDefn.DT_ATTR_USER_ID);
      public static final AttrDefn<UserOrGroupId> SESSION_BROKER_USER_ID = new AttrDefn<UserOrGroupId>(
            SESSION_LOCAL_SV_CNAME.referenceData.brokerUser.cname(), TrackerAttrDefn.DT_ATTR_BROKER_USER_ID);
      public static final AttrDefn<Set<UserOrGroupId>> SESSION_GROUP_IDS = new AttrDefn<Set<UserOrGroupId>>(
            SESSION_LOCAL_SV_CNAME.referenceData.groups.cname(), TrackerAttrDefn.DT_ATTR_GROUP_IDS);
      public static final AttrDefn<DesktopId> SESSION_POOL_ID = new AttrDefn<DesktopId>(
            SESSION_LOCAL_SV_CNAME.referenceData.desktop.cname(), TrackerAttrDefn.DT_ATTR_POOL_ID);
      public static final AttrDefn<FarmId> SESSION_FARM_ID = new AttrDefn<FarmId>(
            SESSION_LOCAL_SV_CNAME.referenceData.farm.cname(), TrackerAttrDefn.DT_ATTR_FARM_ID);
      public static final AttrDefn<MachineId> SESSION_MACHINE_ID = new AttrDefn<MachineId>(
            SESSION_LOCAL_SV_CNAME.referenceData.machine.cname(), TrackerAttrDefn.DT_ATTR_MACHINE_ID);
      public static final AttrDefn<RDSServerId> SESSION_RDS_SERVER_ID = new AttrDefn<RDSServerId>(
         SESSION_LOCAL_SV_CNAME.referenceData.rdsServer.cname(), TrackerAttrDefn.DT_ATTR_RDS_SERVER_ID);
      /**
       * The folder reference sits directly under referenceData.accessGroup here, and under
       * localReferenceData in the global view.
       */
      public static final AttrDefn<AccessGroupId> SESSION_FOLDER_ID = new AttrDefn<AccessGroupId>(
            SESSION_LOCAL_SV_CNAME.referenceData.accessGroup.cname(),
            TrackerAttrDefn.DT_ATTR_FOLDER_ID);
   }

   /**
    * Session-level attributes that both views share. Every CName here comes from the local summary
    * view, so the global entity uses the local view's names for these fields as well.
    */
   public static class CommonSessionAttrDefn {
      // Attributes derived from common CName.
      public static final AttrDefn<String> SESSION_TYPE = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.sessionData.sessionType.cname(), TrackerAttrDefn.DT_ATTR_TYPE);
      /**
       * These attributes use the local view's sessionData CNames, and both views add them through
       * commonSessionAttrDefns.
       */
      public static final AttrDefn<String> SESSION_PROTOCOL = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.sessionData.sessionProtocol.cname(),
            TrackerAttrDefn.DT_ATTR_PROTOCOL);
      public static final AttrDefn<String> SESSION_STATE = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.sessionData.sessionState.cname(), TrackerAttrDefn.DT_ATTR_STATE);
      public static final AttrDefn<Calendar> SESSION_START_TIME = new AttrDefn<Calendar>(
            SESSION_LOCAL_SV_CNAME.sessionData.startTime.cname(), TrackerAttrDefn.DT_ATTR_START_TIME);
      public static final AttrDefn<Calendar> SESSION_DISCONNECT_TIME = new AttrDefn<Calendar>(
            SESSION_LOCAL_SV_CNAME.sessionData.disconnectTime.cname(),
            TrackerAttrDefn.DT_ATTR_DISCONNECT_TIME);
      /**
       * The value is in milliseconds, as read through getLastSessionDurationMs.
       */
      public static final AttrDefn<Long> SESSION_LAST_DISCONNECT_DURATION = new AttrDefn<Long>(
            SESSION_LOCAL_SV_CNAME.sessionData.lastSessionDurationMS.cname(),
            TrackerAttrDefn.DT_ATTR_LAST_SESSION_DURATION);
      public static final AttrDefn<Boolean> SESSION_RESOURCED_REMOTELY = new AttrDefn<Boolean>(
            SESSION_LOCAL_SV_CNAME.sessionData.resourcedRemotely.cname(),
            TrackerAttrDefn.DT_ATTR_RESOURCED_REMOTELY);
      public static final AttrDefn<Boolean> SESSION_BROKERED_REMOTELY = new AttrDefn<Boolean>(
            SESSION_LOCAL_SV_CNAME.sessionData.brokeredRemotely.cname(),
            TrackerAttrDefn.DT_ATTR_BROKERED_REMOTELY);
      /**
       * Boxed Boolean attributes such as this one come from extractors that call a boolean getter
       * in either mode.
       */
      public static final AttrDefn<Boolean> SESSION_UNAUTHENTICATED = new AttrDefn<Boolean>(
            SESSION_LOCAL_SV_CNAME.sessionData.unauthenticated.cname(),
            TrackerAttrDefn.DT_ATTR_UNAUTHENTICATED);
      public static final AttrDefn<Long> SESSION_IDLE_DURATION = new AttrDefn<Long>(
            SESSION_LOCAL_SV_CNAME.sessionData.idleDuration.cname(),
            TrackerAttrDefn.DT_ATTR_IDLE_DURATION);
      public static final AttrDefn<Boolean> SESSION_FOREVER_SESSION = new AttrDefn<Boolean>(
            SESSION_LOCAL_SV_CNAME.sessionData.foreverSession.cname(),
            TrackerAttrDefn.DT_ATTR_FOREVER_SESSION);

      // Attributes not derived from common CName
      public static final AttrDefn<String> SESSION_FOLDER_DN = new AttrDefn<String>(
            "$folderDn", TrackerAttrDefn.DT_ATTR_FOLDER_DN);
      /**
       * The reference id is the only common attribute whose CName is taken from the top level of
       * the local view rather than from sessionData.
       */
      public static final AttrDefn<String> SESSION_REFID = new AttrDefn<String>(
            SESSION_LOCAL_SV_CNAME.refId.cname(), TrackerAttrDefn.DT_ATTR_REFID);
   }

   /**
    * Only the classic list carries this and SESSION_SERVER_DN. In snapshot mode both extractors
    * return null, so these fields hold values only in live mode. It is declared above the static
    * block that adds it; moved below that block, null would be added to the list instead.
    */
   public static final AttrDefn<String> SESSION_GUID = new AttrDefn<String>(
      "$sessionGuid", TrackerAttrDefn.DT_ATTR_SESSION_GUID);
   public static final AttrDefn<String> SESSION_SERVER_DN = new AttrDefn<String>(
      "$serverDn", TrackerAttrDefn.DT_ATTR_SESSION_SERVER_DN);

   /*
    * Initialize AttrDefn Collections
    */
   private static final Collection<AttrDefn<?>> commonSessionAttrDefns = new ArrayList<>();
   /**
    * Assigned only in the static block below, which runs before the factories that take these
    * collections.
    */
   private static final Collection<AttrDefn<?>> globalSessionAttrDefns;
   /**
    * Like globalSessionAttrDefns, this is a blank final, so the Java compiler requires the static
    * block below to assign it exactly once.
    */
   private static final Collection<AttrDefn<?>> classicSessionAttrDefns;
   
   static {
   	// Filled first so that the global and classic lists can copy it in complete at the end of this
   	// block.
   	commonSessionAttrDefns.add(CommonSessionAttrDefn.SESSION_TYPE);
   	// The order of these adds is the order in which the common attributes appear at the end of
   	// both views, because addAll on an ArrayList appends in iteration order.
   	commonSessionAttrDefns.add(CommonSessionAttrDefn.SESSION_PROTOCOL);
   	commonSessionAttrDefns.add(CommonSessionAttrDefn.SESSION_STATE);
   	commonSessionAttrDefns.add(CommonSessionAttrDefn.SESSION_START_TIME);
   	commonSessionAttrDefns.add(CommonSessionAttrDefn.SESSION_DISCONNECT_TIME);
      commonSessionAttrDefns.add(CommonSessionAttrDefn.SESSION_LAST_DISCONNECT_DURATION);
   	commonSessionAttrDefns.add(CommonSessionAttrDefn.SESSION_RESOURCED_REMOTELY);
   	commonSessionAttrDefns.add(CommonSessionAttrDefn.SESSION_BROKERED_REMOTELY);
   	// Folder DN is bound to the literal name $folderDn instead of a CName field, so it carries the
   	// same name in both views.
   	commonSessionAttrDefns.add(CommonSessionAttrDefn.SESSION_FOLDER_DN);
      commonSessionAttrDefns.add(CommonSessionAttrDefn.SESSION_UNAUTHENTICATED);
      commonSessionAttrDefns.add(CommonSessionAttrDefn.SESSION_IDLE_DURATION);
      commonSessionAttrDefns.add(CommonSessionAttrDefn.SESSION_FOREVER_SESSION);
      // The last common attribute, so it ends both the global and the classic list after the
      // addAll calls below.
      commonSessionAttrDefns.add(CommonSessionAttrDefn.SESSION_REFID);
      
      // The global view lists the ids local to this pod (pool, farm, machine, RDS server, folder)
      // next to the federation-wide ids (user, entitlements, site, pods). Both user entries read
      // DT_ATTR_USER_ID, and both broker-user entries read DT_ATTR_BROKER_USER_ID.
      globalSessionAttrDefns = new ArrayList<>();
      // Global fields
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_ID);
      // Group ids come right after the session id. In the global view they sit under
      // localReferenceData.groups.
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_GROUP_IDS);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_USERNAME);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_MACHINENAME);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_AGENT_VERSION);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_SERVERDNS);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_SERVERPOOL_NAME);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_SERVERPOOL_CNAME);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_SERVERPOOL_TYPE);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_SERVERPOOL_SOURCE);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_FARM_NAME);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_LOCATIONID);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_CLIENT_NAME);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_CLIENT_ADDRESS);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_CLIENT_TYPE);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_CLIENT_VERSION);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_GATEWAY_DNS);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_GATEWAY_ADDRESS);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_GATEWAY_LOCATION);
      // The pod-local references start here and run through SESSION_RDS_SERVER_ID. The
      // federation-wide ones follow after the blank line.
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_LOCAL_USER_ID);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_LOCAL_BROKER_USER_ID);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_FOLDER_ID);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_POOL_ID);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_FARM_ID);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_MACHINE_ID);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_RDS_SERVER_ID);

      // Federation-wide references follow the pod-local block, so anyone reading the list sees the
      // user and broker-user ids twice, once under each CName.
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_GLOBAL_USER_ID);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_GLOBAL_BROKER_USER_ID);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_GE_ID);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_GAE_ID);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_GAES);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_GAE_NAMES);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_SITE_ID);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_SOURCEPOD_ID);
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_DESTPOD_ID);
      // Application names are the last global field, so the common attributes appended next follow
      // them.
      globalSessionAttrDefns.add(GlobalSessionAttrDefn.SESSION_APPLICATION_NAMES);
      // commonSessionAttrDefns must be complete before this line. addAll copies the references
      // now, so entries added to it later reach neither list.
      globalSessionAttrDefns.addAll(commonSessionAttrDefns);

      classicSessionAttrDefns = new ArrayList<>();
      // Local fields
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_ID);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_GROUP_IDS);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_USERNAME);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_MACHINENAME);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_SERVERDNS);
      classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_AGENT_VERSION);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_SERVERPOOL_NAME);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_SERVERPOOL_CNAME);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_SERVERPOOL_TYPE);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_SERVERPOOL_SOURCE);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_FARM_NAME);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_LOCATIONID);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_CLIENT_NAME);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_CLIENT_ADDRESS);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_CLIENT_TYPE);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_CLIENT_VERSION);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_GATEWAY_DNS);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_GATEWAY_ADDRESS);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_GATEWAY_LOCATION);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_USER_ID);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_BROKER_USER_ID);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_POOL_ID);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_FARM_ID);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_MACHINE_ID);
      classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_RDS_SERVER_ID);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_FOLDER_ID);
   	classicSessionAttrDefns.add(LocalSessionAttrDefn.SESSION_APPLICATION_NAMES);
      // The two classic-only attributes go after the local fields and before the common block.
      // Their extractors return values only in live mode.
      classicSessionAttrDefns.add(SESSION_GUID);
      classicSessionAttrDefns.add(SESSION_SERVER_DN);
      // Same rule as for the global list: the common definitions are copied in here and are not
      // tracked afterwards.
      classicSessionAttrDefns.addAll(commonSessionAttrDefns);
   }   
   
   /**
    * Declared after the block that fills the collections but before the factories that need it. It
    * is in none of the attribute collections and serves only as the store key. Its value depends
    * on the mode: the internal id of the SessionIdX in snapshot mode, the SCA session id in live
    * mode.
    */
   public static final AttrDefn<String> SESSION_INTERNAL_ID = new AttrDefn<String>(
   		"$sessionInternalId",
         TrackerAttrDefn.DT_ATTR_DEF_SESSION_INTERNAL_ID);

   /**
    * This must stay below the block that fills globalSessionAttrDefns and below
    * SESSION_INTERNAL_ID; placed above either, it would receive null. Each snapshot factory gets
    * its own SessionRefresher, so each builds its own VLSISession list per refresh.
    */
   public static final DTObjectStoreFactory<VLSISession> DT_GLOBAL_SESSION_FACTORY = new DTObjectStoreFactory<>(
         SESSION_INTERNAL_ID, new SessionRefresher(), 
         null, globalSessionAttrDefns, 6L, 10000L);
   
   /**
    * Same key and refresher type as the global factory. Only the attribute list differs, and that
    * list is what sets the classic view apart.
    */
   public static final DTObjectStoreFactory<VLSISession> DT_CLASSIC_SESSION_FACTORY = new DTObjectStoreFactory<>(
         SESSION_INTERNAL_ID, new SessionRefresher(), 
         null, classicSessionAttrDefns, 6L, 10000L);

   /**
    * Used only in live mode. The one instance is shared by both entity definitions, which differ
    * only in their attribute lists.
    */
   public static final DALObjectStoreFactory DT_SESSION_FACTORY = new DTObjectStoreFactory(SESSION_INTERNAL_ID, new SessionAccessor());

   /**
    * Not final because the static block below picks the implementation. Both stay null until that
    * block has run, so the block must stay below the factories and collections it builds from.
    */
   public static DALEntityDefinition GLOBAL_SESSION_ENTITY;
   public static DALEntityDefinition CLASSIC_SESSION_ENTITY;

   static {
      // Reads the same switch as the TrackerAttrDefn initializer, and the two must agree. The
      // snapshot branch feeds VLSISession objects from SessionRefresher into extractors typed for
      // VLSISession. The live branch hands the shared SessionAccessor factory to extractors typed
      // for VLSISessionInformation. A mismatch fails with a ClassCastException when an attribute
      // is read.
      if (SessionUtil.isSessionLiveObjectStoreDisabled()) {
         // Snapshot mode: each entity wraps its own refresher-backed factory.
         GLOBAL_SESSION_ENTITY = new SessionSnapshotConfigRefresherDefinition(DT_GLOBAL_SESSION_FACTORY, globalSessionAttrDefns);
         // The classic entity gets the classic factory, so in snapshot mode the two entities
         // refresh independently, each through its own SessionRefresher.
         CLASSIC_SESSION_ENTITY = new SessionSnapshotConfigRefresherDefinition(DT_CLASSIC_SESSION_FACTORY, classicSessionAttrDefns);
         // The cast throws a ClassCastException during class initialization unless
         // SessionSnapshotConfigRefresherDefinition implements IReconfigureNotification. Only the
         // snapshot entities are registered with TomcatWorkItem; the live branch registers
         // nothing.
         TomcatWorkItem.AddClient((IReconfigureNotification) GLOBAL_SESSION_ENTITY);
         // Registration happens inside class initialization, so each snapshot entity is added as a
         // TomcatWorkItem client once per class load.
         TomcatWorkItem.AddClient((IReconfigureNotification) CLASSIC_SESSION_ENTITY);
      } else {
         GLOBAL_SESSION_ENTITY = new DALEntityDefinition(DT_SESSION_FACTORY, globalSessionAttrDefns);
         CLASSIC_SESSION_ENTITY = new DALEntityDefinition(DT_SESSION_FACTORY, classicSessionAttrDefns);
      }
   }
}
