/*
 * Builds a read-only snapshot of one desktop or application session from raw string and number
 * values, and converts it to a `Session.SessionData`. The constructor does all the work: it checks
 * the required IDs, normalizes type, state and protocol, and sets the federation fields and the
 * remote flags. It then resolves the desktop or farm identity and fills in the client, entitlement
 * and gateway details. Four maps passed in by the caller serve as shared lookup caches across many
 * sessions: the three farm-to-RDS-desktop maps and the entitlement-name map. The constructor reads
 * these maps and writes to them, so the caller should reuse the same maps when building a batch.
 * After construction, only the client name, address, type and version can change, through their
 * setters.
 */
package com.vmware.vdi.vlsi.server.users.session;

import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktoptracker.PoolType;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.sessionclientapi.FarmImp;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.Session;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalAccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.vmware.vdi.vlsi.server.entity.MachineIdX;
import com.vmware.vdi.vlsi.server.entity.PodIdX;
import com.vmware.vdi.vlsi.server.entity.RDSServerIdX;
import com.vmware.vdi.vlsi.server.entity.SessionIdX;
import com.vmware.vdi.vlsi.server.entity.SiteIdX;
import com.vmware.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.vmware.vdi.vlsi.server.federation.GlobalApplicationEntitlementManager;
import com.vmware.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.vmware.vdi.vlsi.server.resources.FarmManager;
import com.vmware.vdi.vlsi.server.resources.SessionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Most fields are final or set only in the constructor; the four client setters are the only
 * mutation after construction.
 */
public class VLSISession {
   /**
    * Used to log a failed pool-type parse and a missing RDS pool object for a farm.
    */
   private static final Logger log = Logger.getLogger(VLSISession.class);

   /** True iff resources were allocated on a different pod. */
   private final boolean resourcedRemotely;
   /** True iff brokered on a different pod. */
   private final Boolean brokeredRemotely;

   /** session type. */
   private final String type;
   /** Session ID */
   private final SessionIdX sessionIdX;

   /** the user's name used in the UI and the API. */
   private final String userDisplayName;

   /** A user friendly representation of a machine or RDS server. */
   private final String machineOrRDSServerDisplayName;
   /** DNS name of a machine or RDS server. */
   private final String machineOrRDSServerDNS;
   /** OU of a pool */
   private String desktopPoolCN;
   /** desktop display name */
   private String desktopDisplayName;
   /** desktop type */
   private String desktopType;
   /** desktop source */
   private String desktopSource;
   /** Farm name */
   private String farmName;
   /** Desktop ID */
   private DesktopIdX desktopIdX;
   /** Farm ID */
   private FarmIdX farmIdX;
   /** Client CIDR or whatever location info provided by the info source (e.g., Broker). Optional. */
   private final String clientLocation;
   /** A DNS entry or an IP address of the security gateway that brokered this session. Optional. */
   private final String securityGatewayDNS;
   /** User SID */
   private UserOrGroupIdX userIdX;

   /** Broker user. */
   private final UserOrGroupIdX brokerUserIdX;
   /** User groups */
   private final Set<UserOrGroupId> groupIds;

   // Federation members.
   /** GlobalEntitlementId */
   private GlobalEntitlementIdX geIdX;
   /** GlobalApplicationEntitlementId */
   private GlobalApplicationEntitlementIdX gaeIdX;
   /** SiteId */
   private SiteIdX siteIdX;
   /**
    * Null when LMV is not initialized or when the broker pod CN is empty; when present, it is
    * compared with the local pod to set brokeredRemotely.
    */
   private PodIdX brokeringPodIdX;
   /**
    * Set only when LMV is initialized, and then never null because the constructor rejects an
    * empty resource pod CN; it also scopes sessionIdX.
    */
   private PodIdX resourcePodIdX;

   /** A user friendly name of the global entitlement. */
   private String geName;
   /** A user friendly name of the site */
   private String siteName;
   /** A user friendly name of the broker pod. */
   private String brokeringPodName;
   /** A user friendly name of the resource pod. */
   private String resourcePodName;
   // End of federation members

   private final MachineIdX machineIdX;
   /**
    * Forced to null together with machineIdX when the session's resources live on another pod.
    */
   private final RDSServerIdX rdsServerIdX;

   /** Session status */
   private final String state;
   /** Protocol */
   private String protocol;
   /** Allocation time */
   private final Calendar allocationTime;
   /** Disconnect time */
   private final Calendar lastDisconnectTime;
   /** Last session duration */
   private final Long lastSessionDurationMs;

   /** Folder DN */
   private final String folderDn;
   /** Folder ID */
   private final AccessGroupIdX folderIdX;

   /** indicates if the session access is unauthenticated */
   private final boolean unauthenticatedAccess;

   /** client specific name for the VLSI client which live entitlement belongs to */
   private String clientName;

   /** address of the VLSI client which live entitlement belongs to */
   private String clientAddress;

   /** type of the VLSI client which the live entitlement belongs to */
   private String clientType;

   /** The CN for the global application entitlements for this session. */
   private List<GlobalApplicationEntitlementIdX> globalApplicationEntitlements;

   /** The names of the global application entitlements for this session. */
   private List<String> globalApplicationEntitlementNames;

   /** agent version */
   private final String agentVersion;

   /** the client version, ONLY X.X.X, NO BUILD NUMBER */
   private String clientVersion;

   /** The address of Security Gateway */
   private final String securityGatewayAddress;

   /** Location of Security Gateway */
   private String securityGatewayLocation;

   /** idle duration */
   private long idleDuration;

   /** The display name of application */
   private List<String> applicationNames;

   /** global access gourps **/
   private List<GlobalAccessGroupIdX> globalAccessGroups;

   /** indicates if the session never expires */
   private final boolean foreverSession;

   /**
    * The reference ID of this session, derived from the original session ID.
    */
   private final String refId;

   /**
    * Sets every field in a fixed order: validation, normalization, federation identity and remote
    * flags, then clearing of local-only references for remote sessions. After that come users and
    * groups, times, desktop or farm resolution, client data, entitlements, versions, gateway, idle
    * time and refId. Later steps depend on earlier ones: for example, remote sessions must lose
    * their pool DN before the CN is derived. Throws IllegalArgumentException on a missing required
    * ID. It may open DAL contexts for lookups that are not in the caches.
    */
   public VLSISession(boolean isLMVInitialized,
                      String localPodLMVGuid,
                      Object mapType,
                      String mapOriginalSessionId,
                      String mapUserName,
                      String mapDomain,
                      String mapMachineOrRDSServerDNS,
                      String mapClientLocation,
                      String mapSecurityGatewayDNS,
                      String mapUserSid,
                      String mapBrokerUserSid,
                      Collection<String> mapGroupSids,
                      String mapGlobalEntitlementCn,
                      String mapSiteCn,
                      String mapBrokeringPodCn,
                      String mapResourcePodCn,
                      String geName,
                      String siteName,
                      String brokeringPodName,
                      String resourcePodName,
                      String mapState,
                      String mapProtocol,
                      long allocationSecondsFromEpoch,
                      long startTickMs,
                      long lastConnectMsFromStartTick,
                      long lastDisconnectMsFromStartTick,
                      MachineIdX machineIdX,
                      RDSServerIdX rdsServerIdX,
                      String machineOrRDSServerDisplayName,
                      String ouServerGroupDn,
                      String desktopOrFarmDisplayName,
                      String applicationDisplayName,
                      String desktopTypeEnumString,
                      String desktopOrFarmFolderDn,
                      Map<FarmIdX, DesktopIdX> farmIdX2RDSDesktopIdMap,
                      Map<FarmIdX, String> farmIdX2RDSDesktopNameMap,
                      Map<FarmIdX, String> farmIdX2RDSDesktopPoolCNMap,
                      boolean unauthenticatedAccess,
                      String clientName,
                      String clientAddress,
                      String clientType,
                      List<String> gaeIds,
                      Map<GlobalApplicationEntitlementIdX, String> gaeIdX2Name,
                      String agentVersion,
                      String clientVersion,
                      String securityGatewayAddress,
                      String securityGatewayLocation,
                      long idleDuration,
                      String applicationNames,
                      Map<String, GlobalAccessGroupIdX> geGaeCn2GagIdX,
                      boolean foreverSession) {
      // Required even without LMV, because the non-LMV branch compares this GUID with the resource
      // pod CN.
      if (StringUtils.isEmpty(localPodLMVGuid)) {
         throw new IllegalArgumentException("localPodLMVGuid cannot be empty");
      }

      if (StringUtils.isEmpty(mapOriginalSessionId)) {
         throw new IllegalArgumentException("mapOriginalSessionId cannot be empty");
      }

      if (StringUtils.isEmpty(mapUserSid)) {
         throw new IllegalArgumentException("mapUserSid cannot be empty");
      }

      // With LMV, the resource pod CN feeds sessionIdX and resourcedRemotely, so it must exist;
      // the site CN is required as well.
      if (isLMVInitialized) {
         if (StringUtils.isEmpty(mapSiteCn)) {
            throw new IllegalArgumentException("mapSiteCn cannot be empty if LMV is enabled");
         }
         if (StringUtils.isEmpty(mapResourcePodCn)) {
            throw new IllegalArgumentException("mapResourcePodCn cannot be empty if LMV is enabled");
         }
      }
      // Empty globalEntitlementCN is a valid value indicating an orphaned session

      this.type = convertType(mapType);
      // An empty state becomes null, and null is not "DISCONNECTED", so such a session still gets
      // a protocol.
      this.state = convertState(mapState);
      // Disconnected sessions keep a null protocol; any other state gets the upper-cased protocol,
      // or "UNKNOWN" when the protocol is empty.
      if (!"DISCONNECTED".equals(this.state)) {
         this.protocol = convertProtocol(mapProtocol);
      }
      // Empty optional strings are stored as null so that callers see the value as absent rather
      // than blank.
      this.clientLocation = StringUtils.defaultIfEmpty(mapClientLocation, null);
      this.securityGatewayDNS = StringUtils.defaultIfEmpty(mapSecurityGatewayDNS, null);
      this.foreverSession = foreverSession;

      // Federation fields are filled only in LMV mode; without LMV they stay null.
      if (isLMVInitialized) {
         // The access-group list exists only in LMV mode, so the entitlement loop below adds
         // groups only then.
         this.globalAccessGroups = new ArrayList<GlobalAccessGroupIdX>();
         // The same entitlement CN is read as an application entitlement for APPLICATION sessions
         // and as a desktop entitlement for every other type.
         if ("APPLICATION".equals(this.type)) {
            this.gaeIdX = StringUtils.isEmpty(mapGlobalEntitlementCn) ? null : new GlobalApplicationEntitlementIdX(
                     mapGlobalEntitlementCn);
         } else { // DESKTOP
            this.geIdX = StringUtils.isEmpty(mapGlobalEntitlementCn) ? null : new GlobalEntitlementIdX(
                     mapGlobalEntitlementCn);
            if (this.geIdX != null) {
               // The lookup key is the entitlement's internal ID, so the map must be non-null
               // here. If the map has no entry for that key, the element added is null.
               this.globalAccessGroups.add(geGaeCn2GagIdX.get(this.geIdX.getInternalId()));
            }
         }

         // Empty CNs become null IDs rather than IDs built from an empty string.
         this.siteIdX = StringUtils.isEmpty(mapSiteCn) ? null : new SiteIdX(mapSiteCn);

         this.brokeringPodIdX = StringUtils.isEmpty(mapBrokeringPodCn) ? null : new PodIdX(mapBrokeringPodCn);
         this.resourcePodIdX = StringUtils.isEmpty(mapResourcePodCn) ? null : new PodIdX(mapResourcePodCn);

         this.geName = geName;
         this.siteName = siteName;
         this.brokeringPodName = brokeringPodName;

         this.resourcePodName = resourcePodName;
         final PodIdX localPodIdX = new PodIdX(localPodLMVGuid);
         // Tri-state result: null when the broker pod is unknown, true when it differs from the
         // local pod, false when it matches. For example, local "A" and broker "B" give true.
         this.brokeredRemotely = this.brokeringPodIdX == null ? null : !localPodIdX.equals(this.brokeringPodIdX);
         // Compares the local pod with the resource pod; true means the machine, RDS server and
         // pool references are dropped below.
         this.resourcedRemotely = !localPodIdX.equals(this.resourcePodIdX);
         // Qualifying the ID by resource pod keeps the same original session ID on two pods
         // distinct.
         this.sessionIdX = new SessionIdX(this.resourcePodIdX, mapOriginalSessionId);
      } else {
         // Without LMV, brokeredRemotely compares the local GUID directly with the resource pod CN
         // string; it is null when that CN is empty.
         this.brokeredRemotely = StringUtils.isEmpty(mapResourcePodCn) ? null : !StringUtils.equals(localPodLMVGuid,
                  mapResourcePodCn);
         // Always false without LMV, so local references are always kept.
         this.resourcedRemotely = false;
         this.sessionIdX = new SessionIdX(null, mapOriginalSessionId);
      }

      // The parameters themselves are cleared, so every later step sees a remote session as having
      // no pool DN. As a result, its desktop and farm IDs come out null and its folder DN is null.
      if (this.resourcedRemotely) {
         machineIdX = null;
         rdsServerIdX = null;
         ouServerGroupDn = null;
         desktopOrFarmFolderDn = null;
      }

      // This may be replaced by the broker user below when access is unauthenticated.
      this.userIdX = SessionUtil.convertSid(mapUserSid);
      this.userDisplayName = SessionUtil.convertUserDisplayName(mapUserName, mapDomain);
      this.brokerUserIdX = SessionUtil.convertSid(mapBrokerUserSid);
      // A null group collection yields an empty set, and SIDs that convert to null are skipped.
      this.groupIds = EntityIdX.createSet();
      if (mapGroupSids != null) {
         for (final String groupSid : mapGroupSids) {
            final UserOrGroupIdX groupIdX = SessionUtil.convertSid(groupSid);
            if (groupIdX != null) {
               this.groupIds.add(groupIdX);
            }
         }
      }

      // Allocation time comes from epoch seconds; the disconnect time and duration come from tick
      // offsets relative to startTickMs, with the allocation time passed as context.
      this.allocationTime = SessionUtil.convertAllocationTime(allocationSecondsFromEpoch);
      this.lastDisconnectTime = SessionUtil.convertLastDisconnectTime(startTickMs,
                                                                      lastDisconnectMsFromStartTick,
                                                                      allocationSecondsFromEpoch);
      this.lastSessionDurationMs = SessionUtil.convertLastSessionDurationMs(startTickMs,
                                                                            allocationSecondsFromEpoch,
                                                                            lastConnectMsFromStartTick,
                                                                            lastDisconnectMsFromStartTick);

      // Stays null when no type string is given or the parse fails. A null value sends APPLICATION
      // sessions to the imported branch and DESKTOP sessions to the auto-desktop branch.
      PoolType desktopTypeEnum = null;

      // The pool CN is taken from the pool DN and is null when there is no DN, for example for
      // remote sessions.
      final String ouServerGroupCn = StringUtils.isEmpty(ouServerGroupDn) ? null
               : LocalLDAPObjectStoreFactories.POOL.getObjectId(ouServerGroupDn);

      // When no display name is supplied, the pool CN is used instead.
      desktopOrFarmDisplayName = StringUtils.isEmpty(desktopOrFarmDisplayName) ? ouServerGroupCn
               : desktopOrFarmDisplayName;

      // Parsing errors are logged, not thrown. If valueOf succeeds but a later call fails,
      // desktopTypeEnum is already set while the type and source may stay null.
      if (desktopTypeEnumString != null) {
         try {
            desktopTypeEnum = PoolType.valueOf(desktopTypeEnumString);
            this.desktopType = DesktopEntityDefinition.getPoolType(desktopTypeEnum);
            this.desktopSource = DesktopEntityDefinition.getPoolSource(desktopTypeEnum);
         } catch (final Exception e) {
            log.error("Could not get desktop type for session", e);
         }
      }

      // Session types other than APPLICATION and DESKTOP leave every desktop and farm field null.
      if ("APPLICATION".equals(this.type)) {
         // Application names are parsed only for application sessions; other sessions report null.
         this.applicationNames = FarmImp.splitAppHistory(applicationNames);

         // For multi-session pool types, the pool CN identifies a farm, so the farm fields are
         // filled and the desktop ID and name are cleared.
         if (desktopTypeEnum != null && desktopTypeEnum.areMultipleSessionsSupported()) {// Non-imported IP, the value is a FarmID
            this.desktopIdX = null;
            this.farmIdX = ouServerGroupCn == null ? null : new FarmIdX(ouServerGroupCn);
            this.desktopDisplayName = null;
            this.farmName = desktopOrFarmDisplayName;
            this.desktopPoolCN = ouServerGroupCn;
         } else { // Imported IP
            // Otherwise, the CN identifies a desktop pool; the farm ID and name are cleared.
            this.desktopIdX = ouServerGroupCn == null ? null : new DesktopIdX(ouServerGroupCn);
            this.farmIdX = null;
            this.desktopDisplayName = desktopOrFarmDisplayName;
            this.desktopPoolCN = ouServerGroupCn;
            this.farmName = null;
         }
      } else if ("DESKTOP".equals(this.type)) {
         // For these three RDS pool types, the CN is a farm ID, and the desktop pool that serves
         // the farm is found through the caller's caches, or else through a directory lookup.
         if (desktopTypeEnum == PoolType.FREE_UNMANAGED_WTS_TYPE
            || desktopTypeEnum == PoolType.AUTO_INSTANT_WTS_LC_TYPE
            || desktopTypeEnum == PoolType.AUTO_WTS_LC_TYPE) {
            // Imported RDS Pool or pure RDS LC Pools
            this.farmIdX = ouServerGroupCn == null ? null : new FarmIdX(ouServerGroupCn);
            this.farmName = desktopOrFarmDisplayName;
            // A null farm ID means there was no CN, so the desktop ID stays null and the farm
            // display name is reused for the desktop.
            if (this.farmIdX == null) { // Orphaned Imported RDS
               this.desktopIdX = null;
               this.desktopDisplayName = desktopOrFarmDisplayName;
               this.desktopPoolCN = ouServerGroupCn;
            } else {
               // Try to get cached desktop
               final DesktopIdX desktopId = farmIdX2RDSDesktopIdMap.get(this.farmIdX);
               // Counts as a cache hit only when both the ID and a non-empty CN are cached; the
               // display name may still be missing, which gives a null name.
               final String rdsCN = farmIdX2RDSDesktopPoolCNMap.get(this.farmIdX);
               if (desktopId != null && !StringUtils.isEmpty(rdsCN)) {
                  this.desktopIdX = desktopId;
                  this.desktopPoolCN = rdsCN;
                  this.desktopDisplayName = farmIdX2RDSDesktopNameMap.get(this.farmIdX);
               } else {
                  // Retrieve Imported RDS desktop from LDAP
                  try (final DefaultDALContext ctx = DefaultDALContext.get()) {
                     final DALObjectStore.DALPartialObject desktopPo = FarmManager.getAssociatedRDSDesktopPO(ctx,
                                                                                                            this.farmIdX);
                     // Nothing is cached on failure, so the next session for the same farm repeats
                     // the lookup, and this session keeps null desktop fields.
                     if (desktopPo == null) {
                        log.error("Associated RDS pool object is null for FarmID: " + this.farmIdX);
                     } else {
                        this.desktopIdX = new DesktopIdX(desktopPo.getObjectId());
                        // Fills all three caches for later sessions. The name cache falls back to
                        // the CN when the display name is empty, while this session keeps the raw
                        // name: an empty name with CN "pool1" caches "pool1".
                        farmIdX2RDSDesktopIdMap.put(this.farmIdX, this.desktopIdX);
                        this.desktopPoolCN = (String)desktopPo.get(DesktopEntityDefinition.ITEM_CN_ENTITLEMENT);
                        farmIdX2RDSDesktopPoolCNMap.put(this.farmIdX, this.desktopPoolCN);
                        this.desktopDisplayName = (String)desktopPo.get(DesktopEntityDefinition.A_DISPLAY_NAME);
                        farmIdX2RDSDesktopNameMap.put(this.farmIdX,
                                                      StringUtils.defaultIfEmpty(this.desktopDisplayName,
                                                                                         this.desktopPoolCN));
                     }
                  }
               }
            }
         } else { // Auto Desktop
            // Every other pool type, and a type that is null or fails to parse, is treated as a
            // plain desktop pool whose CN is the desktop ID.
            this.desktopIdX = ouServerGroupCn == null ? null : new DesktopIdX(ouServerGroupCn);
            this.farmIdX = null;
            this.desktopDisplayName = desktopOrFarmDisplayName;
            this.desktopPoolCN = ouServerGroupCn;
            this.farmName = null;
         }
      }

      this.machineOrRDSServerDisplayName = machineOrRDSServerDisplayName;
      this.machineOrRDSServerDNS = mapMachineOrRDSServerDNS;
      this.machineIdX = machineIdX;
      this.rdsServerIdX = rdsServerIdX;

      this.folderDn = desktopOrFarmFolderDn;
      // A folder ID is built even when the folder DN is null, for example for remote sessions.
      this.folderIdX = new AccessGroupIdX(this.folderDn);

      this.unauthenticatedAccess = unauthenticatedAccess;
      // Unauthenticated sessions report the broker user as their user, overwriting the converted
      // user SID.
      if (this.unauthenticatedAccess) {
         this.userIdX = this.brokerUserIdX;
      }

      this.clientName = StringUtils.defaultIfEmpty(clientName, null);
      this.clientAddress = StringUtils.defaultIfEmpty(clientAddress, null);
      // A missing client type reads as "Other", while a missing name or address reads as null.
      this.clientType = StringUtils.defaultIfEmpty(clientType, "Other");

      // The entitlement lists are created only for a non-empty ID list; otherwise both array
      // getters return null.
      if (gaeIds != null && !gaeIds.isEmpty()) {
         this.globalApplicationEntitlements = new ArrayList<GlobalApplicationEntitlementIdX>();
         this.globalApplicationEntitlementNames = new ArrayList<String>();
         for (String gaeId : gaeIds) {
            GlobalApplicationEntitlementIdX gaeIdX = new GlobalApplicationEntitlementIdX(gaeId);
            this.globalApplicationEntitlements.add(gaeIdX);
            // Access groups are collected only in LMV mode, because only then does the list exist.
            if (this.globalAccessGroups != null) {
               this.globalAccessGroups.add(geGaeCn2GagIdX.get(gaeIdX.getInternalId()));
            }
            // The caller's name map acts as a cache. On a miss, the name is looked up once,
            // stored, and reused for later sessions.
            if (gaeIdX2Name.containsKey(gaeIdX)) {
               this.globalApplicationEntitlementNames.add(gaeIdX2Name.get(gaeIdX));
            } else {
               // The name lookup runs while a DAL context is open; the context is closed when the
               // block ends.
               try (final DefaultDALContext ctx = DefaultDALContext.get()) {
                  final String gaeName = GlobalApplicationEntitlementManager.getGAENameFromId(gaeIdX);
                  gaeIdX2Name.put(gaeIdX, gaeName);
                  this.globalApplicationEntitlementNames.add(gaeName);
               }
            }
         }
      }

      this.agentVersion = agentVersion;
      if (StringUtils.isNotBlank(clientVersion)) {
         // Keeps the text before the first hyphen: "8.1.0-12345" becomes "8.1.0", and a version
         // with no hyphen is kept whole.
         final String[] clientVersionParts = clientVersion.split("-"); // X.X.X-{BUILD_NUMBER}
         this.clientVersion = clientVersionParts[0];
      } else {
         this.clientVersion = null;
      }

      this.securityGatewayAddress = StringUtils.defaultIfEmpty(securityGatewayAddress, null);
      // Reduces the location to three values: empty gives "Unknown", any case of "internal" gives
      // "Internal", and anything else gives "External".
      if (StringUtils.isEmpty(securityGatewayLocation)) {
         this.securityGatewayLocation = "Unknown";
      } else if (securityGatewayLocation.equalsIgnoreCase("internal")) {
         this.securityGatewayLocation = "Internal";
      } else {
         this.securityGatewayLocation = "External";
      }

      // The idle duration is recorded only for connected sessions; for other states the field
      // keeps its default of 0.
      if ("CONNECTED".equals(state)) {
         this.idleDuration = idleDuration;
      }

      // A name-based UUID built from the original session ID's bytes in the platform default
      // charset. The same ID always yields the same refId, whatever the pod.
      this.refId = UUID.nameUUIDFromBytes(mapOriginalSessionId.getBytes()).toString();
   }

   public boolean isResourcedRemotely() {
      return this.resourcedRemotely;
   }

   /**
    * Can return null when the broker pod is unknown (LMV) or the resource pod CN is empty
    * (non-LMV).
    */
   public Boolean isBrokeredRemotely() {
      return this.brokeredRemotely;
   }

   public String getType() {
      return this.type;
   }

   public SessionIdX getSessionIdX() {
      return this.sessionIdX;
   }

   public String getUserDisplayName() {
      return this.userDisplayName;
   }

   public String getMachineOrRDSServerDisplayName() {
      return this.machineOrRDSServerDisplayName;
   }

   public String getMachineOrRDSServereDNS() {
      return this.machineOrRDSServerDNS;
   }

   public String getDesktopPoolCN() {
      return this.desktopPoolCN;
   }

   public String getDesktopDisplayName() {
      return this.desktopDisplayName;
   }

   public String getDesktopType() {
      return this.desktopType;
   }

   public String getDesktopSource() {
      return this.desktopSource;
   }

   public String getFarmName() {
      return this.farmName;
   }

   public DesktopIdX getDesktopIdX() {
      return this.desktopIdX;
   }

   public FarmIdX getFarmIdX() {
      return this.farmIdX;
   }

   public String getClientLocation() {
      return this.clientLocation;
   }

   public String getSecurityGatewayDNS() {
      return this.securityGatewayDNS;
   }

   /**
    * For unauthenticated sessions, this is the broker user's ID.
    */
   public UserOrGroupIdX getUserIdX() {
      return this.userIdX;
   }

   public UserOrGroupIdX getBrokerUserIdX() {
      return this.brokerUserIdX;
   }

   /**
    * Returns the internal set itself, not a copy.
    */
   public Set<UserOrGroupId> getGroupIds() {
      return this.groupIds;
   }

   public GlobalEntitlementIdX getGeIdX() {
      return this.geIdX;
   }

   public GlobalApplicationEntitlementIdX getGaeIdX() {
      return this.gaeIdX;
   }

   public SiteIdX getSiteIdX() {
      return this.siteIdX;
   }

   public PodIdX getBrokeringPodIdX() {
      return this.brokeringPodIdX;
   }

   public PodIdX getResourcePodIdX() {
      return this.resourcePodIdX;
   }

   public String getGeName() {
      return this.geName;
   }

   public String getSiteName() {
      return this.siteName;
   }

   public String getBrokeringPodName() {
      return this.brokeringPodName;
   }

   public String getResourcePodName() {
      return this.resourcePodName;
   }

   /**
    * Iff this session is for a machine, returns its ID, otherwise null.
    * 
    * @return the machine ID or null
    */
   public MachineIdX getMachineIdX() {
      return this.machineIdX;
   }

   /**
    * Iff this session is for an RDS server, returns its ID, otherwise null.
    * 
    * @return the RDS server ID or null
    */
   public RDSServerIdX getRdsServerIdX() {
      return this.rdsServerIdX;
   }

   public String getState() {
      return this.state;
   }

   public String getProtocol() {
      return this.protocol;
   }

   public Calendar getAllocationTime() {
      return this.allocationTime;
   }

   public Calendar getLastDisconnectTime() {
      return this.lastDisconnectTime;
   }

   public Long getLastSessionDurationMs() {
      return this.lastSessionDurationMs;
   }

   public String getFolderDn() {
      return this.folderDn;
   }

   public AccessGroupIdX getFolderIdX() {
      return this.folderIdX;
   }

   public boolean isUnauthenticatedAccess() {
      return this.unauthenticatedAccess;
   }

   /**
    * Each call returns a new array; returns null when the session had no entitlement IDs.
    */
   public GlobalApplicationEntitlementIdX[] getGlobalApplicationEntitlements() {
      if (this.globalApplicationEntitlements == null) {
         return null;
      }
      return this.globalApplicationEntitlements.toArray(new GlobalApplicationEntitlementIdX[] {});
   }

   /**
    * A null type defaults to "DESKTOP"; the result is upper-cased with the default locale, unlike
    * state and protocol, which use the root locale.
    */
   private String convertType(Object type) {
      if (type == null) {
         type = "DESKTOP";
      }
      return type.toString().toUpperCase();
   }

   /**
    * An empty state maps to null rather than to an "UNKNOWN" marker.
    */
   private String convertState(String state) {
      return StringUtils.isEmpty(state) ? null : state.toUpperCase(Locale.ROOT);
   }

   /**
    * An empty protocol becomes "UNKNOWN" so that non-disconnected sessions always have a value.
    */
   private String convertProtocol(String protocol) {
      return StringUtils.isEmpty(protocol) ? "UNKNOWN" : protocol.toUpperCase(Locale.ROOT);
   }

   public String getClientAddress() {
      return clientAddress;
   }

   /**
    * Setters store the value as given, without the empty-to-null or "Other" defaults that the
    * constructor applies.
    */
   public void setClientAddress(String clientAddress) {
      this.clientAddress = clientAddress;
   }

   public String getClientType() {
      return clientType;
   }

   public void setClientType(String clientType) {
      this.clientType = clientType;
   }

   public String getClientName() {
      return clientName;
   }

   public void setClientName(String clientName) {
      this.clientName = clientName;
   }

   /**
    * Names follow the same order as getGlobalApplicationEntitlements; null when there are no
    * entitlement IDs.
    */
   public String[] getGlobalApplicationEntitlementNames() {
      if (this.globalApplicationEntitlementNames == null) {
         return null;
      }
      return this.globalApplicationEntitlementNames.toArray(new String[] {});
   }

   public String getAgentVersion() {
      return this.agentVersion;
   }

   public String getClientVersion() {
      return this.clientVersion;
   }

   /**
    * Stored as given; the build suffix is not stripped here, unlike in the constructor.
    */
   public void setClientVersion(String clientVersion) {
      this.clientVersion = clientVersion;
   }

   public String getSecurityGatewayAddress() {
      return this.securityGatewayAddress;
   }

   public String getSecurityGatewayLocation() {
      return this.securityGatewayLocation;
   }

   /**
    * Zero unless the session state was "CONNECTED" at construction.
    */
   public long getIdleDuration() {
      return this.idleDuration;
   }

   public boolean isForeverSession() {
      return this.foreverSession;
   }

   /**
    * Null for non-application sessions; otherwise a new array on each call.
    */
   public String[] getApplicationNames() {
      if (this.applicationNames == null) {
         return null;
      }
      return this.applicationNames.toArray(new String[this.applicationNames.size()]);
   }

   /**
    * Returns null both outside LMV mode and when no groups were added.
    */
   public GlobalAccessGroupIdX[] getGlobalAccessGroups() {
      if (this.globalAccessGroups == null || this.globalAccessGroups.isEmpty()) {
         return null;
      }
      return this.globalAccessGroups.toArray(new GlobalAccessGroupIdX[] {});
   }

   public String getRefId() {
      return this.refId;
   }

   /**
    * Copies only the state, timing, protocol, remote flags, type, access flags and idle duration;
    * IDs, names and client details are not included.
    */
   public Session.SessionData toSessionData() {
      final Session.SessionData sessData = new Session.SessionData();
      sessData.setSessionState(this.state);
      sessData.setStartTime(this.allocationTime);
      sessData.setDisconnectTime(this.lastDisconnectTime);
      sessData.setLastSessionDurationMS(this.lastSessionDurationMs);
      sessData.setSessionProtocol(this.protocol);
      sessData.setResourcedRemotely(this.resourcedRemotely);
      sessData.setBrokeredRemotely(this.brokeredRemotely);
      sessData.setSessionType(this.type);
      sessData.setUnauthenticated(this.unauthenticatedAccess);
      sessData.setIdleDuration(this.idleDuration);
      sessData.setForeverSession(this.foreverSession);
      return sessData;
   }
}
