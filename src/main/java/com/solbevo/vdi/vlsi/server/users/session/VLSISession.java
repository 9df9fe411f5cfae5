/*
 * Turns the raw values of one session into a read-only record, plus a few client fields that can
 * be set later. The constructor checks the required ids, then normalizes type, state and protocol.
 * When LMV is initialized it also derives pod, site and entitlement ids, and from them whether the
 * session was brokered or resourced on another pod. It resolves the session's desktop pool or
 * farm, and for farm desktops it may query the DAL. It fills caller-supplied maps as lookup
 * caches, so passing the same maps for many sessions saves repeat lookups. toSessionData copies a
 * subset of the record into the binding's SessionData.
 */
package com.solbevo.vdi.vlsi.server.users.session;

import com.solbevo.vdi.dal.DALObjectStore;
import com.solbevo.vdi.dal.DefaultDALContext;
import com.solbevo.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.solbevo.vdi.desktoptracker.PoolType;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlement;
import com.solbevo.vdi.linkedmode.data.GlobalEntitlementCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.sessionclientapi.FarmImp;
import com.solbevo.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.solbevo.vdi.vlsi.binding.vdi.users.Session;
import com.solbevo.vdi.vlsi.server.entity.AccessGroupIdX;
import com.solbevo.vdi.vlsi.server.entity.DesktopIdX;
import com.solbevo.vdi.vlsi.server.entity.EntityIdX;
import com.solbevo.vdi.vlsi.server.entity.FarmIdX;
import com.solbevo.vdi.vlsi.server.entity.GlobalAccessGroupIdX;
import com.solbevo.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
import com.solbevo.vdi.vlsi.server.entity.GlobalEntitlementIdX;
import com.solbevo.vdi.vlsi.server.entity.MachineIdX;
import com.solbevo.vdi.vlsi.server.entity.PodIdX;
import com.solbevo.vdi.vlsi.server.entity.RDSServerIdX;
import com.solbevo.vdi.vlsi.server.entity.SessionIdX;
import com.solbevo.vdi.vlsi.server.entity.SiteIdX;
import com.solbevo.vdi.vlsi.server.entity.UserOrGroupIdX;
import com.solbevo.vdi.vlsi.server.resources.DesktopEntityDefinition;
import com.solbevo.vdi.vlsi.server.resources.FarmManager;
import com.solbevo.vdi.vlsi.server.resources.SessionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class VLSISession {
   private static final Logger log = Logger.getLogger(VLSISession.class);

   /**
    * Becomes true only when LMV is initialized and the resource pod differs from the local pod;
    * when true, the machine, server and folder values are dropped in the constructor.
    */
   private final boolean resourcedRemotely;
   /**
    * Boxed so that null can mean unknown: no brokering pod CN under LMV, or an empty resource pod
    * CN without LMV.
    */
   private final Boolean brokeredRemotely;
   private final String type;
   /**
    * Combines the resource pod with the original session id; the pod part is null when LMV is not
    * initialized.
    */
   private final SessionIdX sessionIdX;
   private final String userDisplayName;
   private final String machineOrRDSServerDisplayName;
   private final String machineOrRDSServerDNS;
   /**
    * The desktop and farm fields are set only by the APPLICATION and DESKTOP branches of the
    * constructor, so they stay null for any other type.
    */
   private String desktopPoolCN;
   private String desktopDisplayName;
   private String desktopType;
   private String desktopSource;
   private String farmName;
   private DesktopIdX desktopIdX;
   private FarmIdX farmIdX;
   private final String clientLocation;
   private final String securityGatewayDNS;
   /**
    * Not final because unauthenticated sessions replace it with brokerUserIdX after the SID
    * conversion.
    */
   private UserOrGroupIdX userIdX;
   private final UserOrGroupIdX brokerUserIdX;
   private final Set<UserOrGroupId> groupIds;
   /**
    * Under LMV, an APPLICATION session sets only gaeIdX and any other type sets only geIdX;
    * without LMV both stay null.
    */
   private GlobalEntitlementIdX geIdX;
   private GlobalApplicationEntitlementIdX gaeIdX;
   private SiteIdX siteIdX;
   private PodIdX brokeringPodIdX;
   private PodIdX resourcePodIdX;
   private String geName;
   private String siteName;
   private String brokeringPodName;
   private String resourcePodName;
   private final MachineIdX machineIdX;
   private final RDSServerIdX rdsServerIdX;
   private final String state;
   /**
    * Left null for DISCONNECTED sessions, because convertProtocol is skipped for them.
    */
   private String protocol;
   private final Calendar allocationTime;
   private final Calendar lastDisconnectTime;
   private final Long lastSessionDurationMs;
   private final String folderDn;
   private final AccessGroupIdX folderIdX;
   private final boolean unauthenticatedAccess;
   private String clientName;
   private String clientAddress;
   private String clientType;
   private List<GlobalApplicationEntitlementIdX> globalApplicationEntitlements;
   private List<String> globalApplicationEntitlementNames;
   private final String agentVersion;
   private String clientVersion;
   private final String securityGatewayAddress;
   private String securityGatewayLocation;
   /**
    * Stays 0 unless the state is CONNECTED.
    */
   private long idleDuration;
   private List<String> applicationNames;
   /**
    * Non-null only under LMV; its entries come from geGaeCn2GagIdX lookups, so a key missing from
    * that map adds a null entry.
    */
   private List<GlobalAccessGroupIdX> globalAccessGroups;
   private final boolean foreverSession;
   /**
    * Name-based UUID of the original session id, so the same id always yields the same refId.
    */
   private final String refId;

   /**
    * Step order matters: type must be known before the entitlement branch, resourcedRemotely
    * before local data is cleared, and ouServerGroupCn before the desktop or farm branch. The
    * three farm maps and gaeIdX2Name are read and written as caches. geGaeCn2GagIdX is
    * dereferenced under LMV whenever a GE CN or any gaeIds are given.
    */
   public VLSISession(boolean isLMVInitialized, String localPodLMVGuid, Object mapType,
                      String mapOriginalSessionId, String mapUserName, String mapDomain, String mapMachineOrRDSServerDNS,
                      String mapClientLocation, String mapSecurityGatewayDNS, String mapUserSid, String mapBrokerUserSid,
                      Collection<String> mapGroupSids, String mapGlobalEntitlementCn, String mapSiteCn, String mapBrokeringPodCn,
                      String mapResourcePodCn, String geName, String siteName, String brokeringPodName, String resourcePodName,
                      String mapState, String mapProtocol, long allocationSecondsFromEpoch, long startTickMs,
                      long lastConnectMsFromStartTick, long lastDisconnectMsFromStartTick, MachineIdX machineIdX,
                      RDSServerIdX rdsServerIdX, String machineOrRDSServerDisplayName, String ouServerGroupDn,
                      String desktopOrFarmDisplayName, String applicationDisplayName, String desktopTypeEnumString,
                      String desktopOrFarmFolderDn, Map<FarmIdX, DesktopIdX> farmIdX2RDSDesktopIdMap,
                      Map<FarmIdX, String> farmIdX2RDSDesktopNameMap, Map<FarmIdX, String> farmIdX2RDSDesktopPoolCNMap,
                      boolean unauthenticatedAccess, String clientName, String clientAddress, String clientType, List<String> gaeIds,
                      Map<GlobalApplicationEntitlementIdX, String> gaeIdX2Name, String agentVersion, String clientVersion,
                      String securityGatewayAddress, String securityGatewayLocation, long idleDuration, String applicationNames,
                      Map<String, GlobalAccessGroupIdX> geGaeCn2GagIdX, boolean foreverSession) {
      // Throws IllegalArgumentException on a null or empty value, before any field is assigned.
      if (StringUtils.isEmpty(localPodLMVGuid)) {
         throw new IllegalArgumentException("localPodLMVGuid cannot be empty");
      }
      if (StringUtils.isEmpty(mapOriginalSessionId)) {
         throw new IllegalArgumentException("mapOriginalSessionId cannot be empty");
      }
      if (StringUtils.isEmpty(mapUserSid)) {
         throw new IllegalArgumentException("mapUserSid cannot be empty");
      }
      // Under LMV the resource pod feeds resourcedRemotely and sessionIdX, so both it and the site
      // CN are required.
      if (isLMVInitialized) {
         if (StringUtils.isEmpty(mapSiteCn)) {
            throw new IllegalArgumentException("mapSiteCn cannot be empty if LMV is enabled");
         }
         if (StringUtils.isEmpty(mapResourcePodCn)) {
            throw new IllegalArgumentException("mapResourcePodCn cannot be empty if LMV is enabled");
         }
      }

      this.type = this.convertType(mapType);
      this.state = this.convertState(mapState);
      // A null state, from empty input, is not DISCONNECTED either, so such a session still gets a
      // protocol, defaulting to UNKNOWN.
      if (!"DISCONNECTED".equals(this.state)) {
         this.protocol = this.convertProtocol(mapProtocol);
      }

      // defaultIfEmpty turns "" into null, so readers only need a null check.
      this.clientLocation = (String)StringUtils.defaultIfEmpty(mapClientLocation, null);
      this.securityGatewayDNS = (String)StringUtils.defaultIfEmpty(mapSecurityGatewayDNS, null);
      this.foreverSession = foreverSession;
      if (isLMVInitialized) {
         this.globalAccessGroups = new ArrayList<>();
         // The same CN is wrapped as an application entitlement id for APPLICATION sessions, and
         // as a desktop entitlement id with its access group for all other types.
         if ("APPLICATION".equals(this.type)) {
            this.gaeIdX = StringUtils.isEmpty(mapGlobalEntitlementCn) ? null : new GlobalApplicationEntitlementIdX(mapGlobalEntitlementCn);
         } else {
            this.geIdX = StringUtils.isEmpty(mapGlobalEntitlementCn) ? null : new GlobalEntitlementIdX(mapGlobalEntitlementCn);
            if (this.geIdX != null) {
               // The map is keyed by the entitlement's internal id.
               this.globalAccessGroups.add(geGaeCn2GagIdX.get(this.geIdX.getInternalId()));
            }
         }

         this.siteIdX = StringUtils.isEmpty(mapSiteCn) ? null : new SiteIdX(mapSiteCn);
         this.brokeringPodIdX = StringUtils.isEmpty(mapBrokeringPodCn) ? null : new PodIdX(mapBrokeringPodCn);
         this.resourcePodIdX = StringUtils.isEmpty(mapResourcePodCn) ? null : new PodIdX(mapResourcePodCn);
         this.geName = geName;
         this.siteName = siteName;
         this.brokeringPodName = brokeringPodName;
         this.resourcePodName = resourcePodName;
         // Example: local guid A, resource CN B and brokering CN A give resourcedRemotely true and
         // brokeredRemotely false.
         PodIdX localPodIdX = new PodIdX(localPodLMVGuid);
         this.brokeredRemotely = this.brokeringPodIdX == null ? null : !localPodIdX.equals(this.brokeringPodIdX);
         this.resourcedRemotely = !localPodIdX.equals(this.resourcePodIdX);
         this.sessionIdX = new SessionIdX(this.resourcePodIdX, mapOriginalSessionId);
      } else {
         // Without LMV, resourcedRemotely is always false and brokeredRemotely compares the local
         // guid with the resource pod CN; an empty CN gives null.
         this.brokeredRemotely = StringUtils.isEmpty(mapResourcePodCn) ? null : !StringUtils.equals(localPodLMVGuid, mapResourcePodCn);
         this.resourcedRemotely = false;
         this.sessionIdX = new SessionIdX(null, mapOriginalSessionId);
      }

      // Local machine, server and folder data does not apply to sessions hosted on another pod
      if (this.resourcedRemotely) {
         // These are parameter reassignments, so the later desktop, farm and field assignments see
         // null.
         machineIdX = null;
         rdsServerIdX = null;
         ouServerGroupDn = null;
         desktopOrFarmFolderDn = null;
      }

      this.userIdX = SessionUtil.convertSid(mapUserSid);
      this.userDisplayName = SessionUtil.convertUserDisplayName(mapUserName, mapDomain);
      this.brokerUserIdX = SessionUtil.convertSid(mapBrokerUserSid);
      this.groupIds = EntityIdX.createSet();
      // Null input yields an empty set, and any SID that convertSid maps to null is skipped.
      if (mapGroupSids != null) {
         for (String groupSid : mapGroupSids) {
            UserOrGroupIdX groupIdX = SessionUtil.convertSid(groupSid);
            if (groupIdX != null) {
               this.groupIds.add(groupIdX);
            }
         }
      }

      // All three values are derived by SessionUtil from epoch seconds and tick-relative
      // millisecond offsets.
      this.allocationTime = SessionUtil.convertAllocationTime(allocationSecondsFromEpoch);
      this.lastDisconnectTime = SessionUtil.convertLastDisconnectTime(startTickMs, lastDisconnectMsFromStartTick, allocationSecondsFromEpoch);
      this.lastSessionDurationMs = SessionUtil.convertLastSessionDurationMs(startTickMs, allocationSecondsFromEpoch, lastConnectMsFromStartTick, lastDisconnectMsFromStartTick);
      PoolType desktopTypeEnum = null;
      // The pool object id is taken from the DN; an empty DN, including one cleared for remote
      // sessions, leaves it null.
      String ouServerGroupCn = StringUtils.isEmpty(ouServerGroupDn) ? null : LocalLDAPObjectStoreFactories.POOL.getObjectId(ouServerGroupDn);
      // An empty display name falls back to the pool CN.
      desktopOrFarmDisplayName = StringUtils.isEmpty(desktopOrFarmDisplayName) ? ouServerGroupCn : desktopOrFarmDisplayName;
      // If valueOf fails on an unknown name, the error is logged and desktopTypeEnum stays null,
      // which sends the session down the non-farm branches below.
      if (desktopTypeEnumString != null) {
         try {
            desktopTypeEnum = PoolType.valueOf(desktopTypeEnumString);
            this.desktopType = DesktopEntityDefinition.getPoolType(desktopTypeEnum);
            this.desktopSource = DesktopEntityDefinition.getPoolSource(desktopTypeEnum);
         } catch (Exception e) {
            log.error("Could not get desktop type for session", e);
         }
      }

      // Pool types that support multiple sessions make an application session farm-based; the
      // others tie it to a desktop pool.
      if ("APPLICATION".equals(this.type)) {
         this.applicationNames = FarmImp.splitAppHistory(applicationNames);
         if (desktopTypeEnum != null && desktopTypeEnum.areMultipleSessionsSupported()) {
            this.desktopIdX = null;
            this.farmIdX = ouServerGroupCn == null ? null : new FarmIdX(ouServerGroupCn);
            this.desktopDisplayName = null;
            this.farmName = desktopOrFarmDisplayName;
            this.desktopPoolCN = ouServerGroupCn;
         } else {
            this.desktopIdX = ouServerGroupCn == null ? null : new DesktopIdX(ouServerGroupCn);
            this.farmIdX = null;
            this.desktopDisplayName = desktopOrFarmDisplayName;
            this.desktopPoolCN = ouServerGroupCn;
            this.farmName = null;
         }
      } else if ("DESKTOP".equals(this.type)) {
         // A farm desktop session records the farm, then needs the RDS desktop pool linked to that
         // farm.
         if (desktopTypeEnum != null && desktopTypeEnum.isFarm()) {
            this.farmIdX = ouServerGroupCn == null ? null : new FarmIdX(ouServerGroupCn);
            this.farmName = desktopOrFarmDisplayName;
            // Without a CN there is no farm id to look up, so the desktop fields take the display
            // name and a null CN.
            if (this.farmIdX == null) {
               this.desktopIdX = null;
               this.desktopDisplayName = desktopOrFarmDisplayName;
               this.desktopPoolCN = ouServerGroupCn;
            } else {
               // A cache hit needs both the desktop id and a non-empty CN; the name map is read
               // but not checked.
               DesktopIdX desktopId = farmIdX2RDSDesktopIdMap.get(this.farmIdX);
               String rdsCN = farmIdX2RDSDesktopPoolCNMap.get(this.farmIdX);
               if (desktopId != null && !StringUtils.isEmpty(rdsCN)) {
                  this.desktopIdX = desktopId;
                  this.desktopPoolCN = rdsCN;
                  this.desktopDisplayName = farmIdX2RDSDesktopNameMap.get(this.farmIdX);
               } else {
                  // Look up the farm's RDS desktop pool and cache it in the shared maps
                  try (DefaultDALContext ctx = DefaultDALContext.get()) {
                     DALObjectStore.DALPartialObject desktopPo = FarmManager.getAssociatedRDSDesktopPO(ctx, this.farmIdX);
                     if (desktopPo == null) {
                        log.error("Associated RDS pool object is null for FarmID: " + this.farmIdX);
                     } else {
                        this.desktopIdX = new DesktopIdX(desktopPo.getObjectId());
                        farmIdX2RDSDesktopIdMap.put(this.farmIdX, this.desktopIdX);
                        this.desktopPoolCN = (String)desktopPo.get(DesktopEntityDefinition.ITEM_CN_ENTITLEMENT);
                        farmIdX2RDSDesktopPoolCNMap.put(this.farmIdX, this.desktopPoolCN);
                        this.desktopDisplayName = (String)desktopPo.get(DesktopEntityDefinition.A_DISPLAY_NAME);
                        // The name cache stores the display name, or the pool CN when the name is
                        // empty, so later sessions of this farm get the CN while this one keeps
                        // the raw, possibly empty, name.
                        farmIdX2RDSDesktopNameMap.put(this.farmIdX, (String)StringUtils.defaultIfEmpty(this.desktopDisplayName, this.desktopPoolCN));
                     }
                  }
               }
            }
         } else {
            // Non-farm desktops, including an unknown pool type, use the pool CN directly as the
            // desktop id.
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
      // Built even when folderDn is null, for example for remotely resourced sessions.
      this.folderIdX = new AccessGroupIdX(this.folderDn);
      this.unauthenticatedAccess = unauthenticatedAccess;
      // For unauthenticated access the broker user stands in as the session user.
      if (this.unauthenticatedAccess) {
         this.userIdX = this.brokerUserIdX;
      }

      this.clientName = (String)StringUtils.defaultIfEmpty(clientName, null);
      this.clientAddress = (String)StringUtils.defaultIfEmpty(clientAddress, null);
      // An empty client type becomes "Other" instead of null.
      this.clientType = (String)StringUtils.defaultIfEmpty(clientType, "Other");
      // The names list runs parallel to the entitlements list, index for index; a name that cannot
      // be resolved is stored as "", so both lists keep the same length.
      if (gaeIds != null && !gaeIds.isEmpty()) {
         this.globalApplicationEntitlements = new ArrayList<>();
         this.globalApplicationEntitlementNames = new ArrayList<>();
         GlobalEntitlementCache geCacheInstance = GlobalEntitlementCache.getInstance();
         for (String gaeId : gaeIds) {
            GlobalApplicationEntitlementIdX gaeIdX = new GlobalApplicationEntitlementIdX(gaeId);
            this.globalApplicationEntitlements.add(gaeIdX);
            if (this.globalAccessGroups != null) {
               this.globalAccessGroups.add(geGaeCn2GagIdX.get(gaeIdX.getInternalId()));
            }
            String gaeName = gaeIdX2Name.get(gaeIdX);
            // A name missing from the caller's map is looked up in GlobalEntitlementCache, and the
            // result, possibly null, is written back to the map.
            if (gaeName == null) {
               GlobalEntitlement globalEntitlement = geCacheInstance.getGlobalEntitlement(gaeId);
               gaeName = globalEntitlement != null ? globalEntitlement.getFriendlyName() : null;
               gaeIdX2Name.put(gaeIdX, gaeName);
            }

            this.globalApplicationEntitlementNames.add(gaeName != null ? gaeName : "");
         }
      }

      this.agentVersion = agentVersion;
      // Keeps only the text before the first hyphen, for example "5.4.0-123" becomes "5.4.0";
      // blank input gives null.
      if (StringUtils.isNotBlank(clientVersion)) {
         String[] clientVersionParts = clientVersion.split("-");
         this.clientVersion = clientVersionParts[0];
      } else {
         this.clientVersion = null;
      }

      this.securityGatewayAddress = (String)StringUtils.defaultIfEmpty(securityGatewayAddress, null);
      // An empty value becomes "Unknown", "internal" in any case becomes "Internal", and any other
      // value becomes "External".
      if (StringUtils.isEmpty(securityGatewayLocation)) {
         this.securityGatewayLocation = "Unknown";
      } else if (securityGatewayLocation.equalsIgnoreCase("internal")) {
         this.securityGatewayLocation = "Internal";
      } else {
         this.securityGatewayLocation = "External";
      }

      if ("CONNECTED".equals(this.state)) {
         this.idleDuration = idleDuration;
      }

      // getBytes uses the platform default charset.
      this.refId = UUID.nameUUIDFromBytes(mapOriginalSessionId.getBytes()).toString();
   }

   public boolean isResourcedRemotely() {
      return this.resourcedRemotely;
   }

   /**
    * May return null; see the field for when.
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

   public UserOrGroupIdX getUserIdX() {
      return this.userIdX;
   }

   public UserOrGroupIdX getBrokerUserIdX() {
      return this.brokerUserIdX;
   }

   /**
    * Returns the stored set itself, so changes made by the caller change this session.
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

   public MachineIdX getMachineIdX() {
      return this.machineIdX;
   }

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
    * Returns a fresh array each call, or null when no application entitlement ids were given.
    */
   public GlobalApplicationEntitlementIdX[] getGlobalApplicationEntitlements() {
      return this.globalApplicationEntitlements == null ? null : this.globalApplicationEntitlements.toArray(new GlobalApplicationEntitlementIdX[0]);
   }

   /**
    * A null type counts as DESKTOP; any other object is upper-cased through toString, so an enum
    * constant or the string "application" both compare against the upper-case literals.
    */
   private String convertType(Object type) {
      if (type == null) {
         type = "DESKTOP";
      }

      return type.toString().toUpperCase(Locale.ROOT);
   }

   /**
    * Empty input gives null rather than "".
    */
   private String convertState(String state) {
      return StringUtils.isEmpty(state) ? null : state.toUpperCase(Locale.ROOT);
   }

   /**
    * Empty input gives "UNKNOWN".
    */
   private String convertProtocol(String protocol) {
      return StringUtils.isEmpty(protocol) ? "UNKNOWN" : protocol.toUpperCase(Locale.ROOT);
   }

   public String getClientAddress() {
      return this.clientAddress;
   }

   /**
    * The setters store values as given, skipping the constructor's empty-to-null and "Other"
    * defaults.
    */
   public void setClientAddress(String clientAddress) {
      this.clientAddress = clientAddress;
   }

   public String getClientType() {
      return this.clientType;
   }

   public void setClientType(String clientType) {
      this.clientType = clientType;
   }

   public String getClientName() {
      return this.clientName;
   }

   public void setClientName(String clientName) {
      this.clientName = clientName;
   }

   public String[] getGlobalApplicationEntitlementNames() {
      return this.globalApplicationEntitlementNames == null ? null : this.globalApplicationEntitlementNames.toArray(new String[0]);
   }

   public String getAgentVersion() {
      return this.agentVersion;
   }

   public String getClientVersion() {
      return this.clientVersion;
   }

   /**
    * Stores the value unchanged, without the hyphen suffix stripping the constructor applies.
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

   public long getIdleDuration() {
      return this.idleDuration;
   }

   public boolean isForeverSession() {
      return this.foreverSession;
   }

   public String[] getApplicationNames() {
      // Null for non-APPLICATION sessions, since only that branch fills the list.
      return this.applicationNames == null ? null : this.applicationNames.toArray(new String[this.applicationNames.size()]);
   }

   public GlobalAccessGroupIdX[] getGlobalAccessGroups() {
      // An empty list is reported as null, not as an empty array.
      return this.globalAccessGroups != null && !this.globalAccessGroups.isEmpty() ? this.globalAccessGroups.toArray(new GlobalAccessGroupIdX[0]) : null;
   }

   public String getRefId() {
      return this.refId;
   }

   /**
    * Copies exactly eleven values: state, times, duration, protocol, the two remote flags, type,
    * the unauthenticated flag, idle duration and the forever flag.
    */
   public Session.SessionData toSessionData() {
      Session.SessionData sessData = new Session.SessionData();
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
