/*
 * Wraps one desktop-tracker SessionInformation record, plus pool, farm, pod and site context from
 * the caller, and exposes it as VLSI entity ids and normalized strings from which the API Session
 * data is built. The constructor decides once whether the session is brokered and resourced
 * remotely. For remotely resourced sessions it drops the machine, RDS server and server-group DN.
 * Most getters compute their value on first call and cache it in a field, so later changes to the
 * session record are not seen. Desktop, farm and pool-CN values are filled together by
 * populateDesktopAndFarmInfo, which reads the caller's lookup maps or the DAL and writes DAL
 * results back into those maps.
 */
package com.vmware.vdi.vlsi.server.users.session;

import com.vmware.vdi.dal.DALObjectStore;
import com.vmware.vdi.dal.DefaultDALContext;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;
import com.vmware.vdi.desktoptracker.PoolType;
import com.vmware.vdi.desktoptracker.SessionEventData;
import com.vmware.vdi.desktoptracker.SessionInformation;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.sessionclientapi.FarmImp;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.users.Session;
import com.vmware.vdi.vlsi.server.entity.AccessGroupIdX;
import com.vmware.vdi.vlsi.server.entity.DesktopIdX;
import com.vmware.vdi.vlsi.server.entity.EntityIdX;
import com.vmware.vdi.vlsi.server.entity.FarmIdX;
import com.vmware.vdi.vlsi.server.entity.GlobalApplicationEntitlementIdX;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * VLSISessionInformation represents the internal concept of Session in VLSI. It is not our API level data structure.
 * If you need the information about Session exposed in the API data model level, you convert the data from this class.
 */
public class VLSISessionInformation {

   private static final Logger log = Logger.getLogger(VLSISessionInformation.class);

   /**
    * Pool type of the session's desktop or farm; may be null. It drives the pool type and source
    * strings and decides whether an application session maps to a farm or a desktop.
    */
   private final PoolType desktopTypeEnum;
   /**
    * DN of the pool or farm object the session runs on; it is forced to null for remotely
    * resourced sessions, which then get no farm, desktop or pool CN.
    */
   private final String ouServerGroupDn;
   private final String desktopOrFarmDisplayName;
   private final String resourcePodCn;
   private final String siteCn;
   /**
    * When false, pod and site ids are never built, and session ids are created without a pod.
    */
   private final boolean lmvInitialized;
   private final SessionInformation sessionInformation;

   private String refId;
   /**
    * Set only at the end of populateDesktopAndFarmInfo, and guards the desktop id, farm id,
    * display name, farm name and pool CN it fills.
    */
   private boolean desktopAndFarmInfoInitialized;
   private String desktopType;
   private String desktopSource;
   private String desktopDisplayName;
   private String farmName;
   private String desktopPoolCN;

   private final MachineIdX machineIdX;
   private final RDSServerIdX rdsServerIdX;

   private DesktopIdX desktopIdX;
   private FarmIdX farmIdX;
   private SessionIdX sessionIdX;
   private GlobalApplicationEntitlementIdX[] globalApplicationEntitlementIdX;
   private PodIdX resourcePodIdX;
   private PodIdX brokeringPodIdX;
   private SiteIdX siteIdx;
   private UserOrGroupIdX userIdX;
   private UserOrGroupIdX brokerUserIdX;
   private AccessGroupIdX folderIdX;

   private Set<UserOrGroupId> groupIds;
   private List<String> globalApplicationEntitlementNames;
   private String userDisplayName;
   private Calendar allocationTime;
   private Calendar lastDisconnectTime;
   private Long lastSessionDurationMs;
   private String protocol;
   private String state;
   private String securityGatewayLocation;
   private String clientVersion;
   private String clientType;
   private String[] applicationNames;
   private Long idleDuration;
   private Boolean resourcedRemotely;
   private Boolean brokeredRemotely;

   /**
    * Maps keyed by farm id, kept by reference rather than copied. populateDesktopAndFarmInfo reads
    * them and puts entries after a DAL lookup, so any instance given the same maps reuses those
    * results.
    */
   private Map<FarmIdX, DesktopIdX> farmIdX2RDSPoolIdMap;
   private Map<FarmIdX, String> farmIdX2RDSPoolNameMap;
   private Map<FarmIdX, String> farmIdX2RDSPoolCNMap;
   /**
    * Entitlement id to name map, also written into whenever a name has to be fetched.
    */
   private Map<GlobalApplicationEntitlementIdX, String> gaeIdX2Name;

   public VLSISessionInformation(
         PoolType desktopTypeEnum,
         String ouServerGroupDn,
         String desktopOrFarmDisplayName,
         String localPodLMVGuid,
         String resourcePodCn,
         String siteCn,
         MachineIdX machineIdX,
         RDSServerIdX rdsServerIdX,
         boolean lmvInitialized,
         SessionInformation sessionInformation,
         Map<FarmIdX, DesktopIdX> farmIdX2RDSDesktopIdMap,
         Map<FarmIdX, String> farmIdX2RDSDesktopNameMap,
         Map<FarmIdX, String> farmIdX2RDSDesktopPoolCNMap,
         Map<GlobalApplicationEntitlementIdX, String> gaeIdX2Name)
   {
      this.desktopTypeEnum = desktopTypeEnum;
      this.desktopOrFarmDisplayName = desktopOrFarmDisplayName;
      this.resourcePodCn = resourcePodCn;
      this.siteCn = siteCn;
      this.lmvInitialized = lmvInitialized;
      this.sessionInformation = sessionInformation;
      this.farmIdX2RDSPoolIdMap = farmIdX2RDSDesktopIdMap;
      this.farmIdX2RDSPoolNameMap = farmIdX2RDSDesktopNameMap;
      this.farmIdX2RDSPoolCNMap = farmIdX2RDSDesktopPoolCNMap;
      this.gaeIdX2Name = gaeIdX2Name;

      // With LMV, brokeredRemotely compares the brokering pod with the local pod and stays null
      // when the record has no brokering pod. resourcedRemotely compares the local pod with the
      // resource pod, e.g. local "A" and resource "B" gives true.
      if (lmvInitialized) {
         String brokeringPodCn = sessionInformation.getBrokeringPodId();
         this.brokeredRemotely = (brokeringPodCn == null ? null :
                  !StringUtils.equals(brokeringPodCn, localPodLMVGuid));
         this.resourcedRemotely = !StringUtils.equals(localPodLMVGuid, resourcePodCn);
      } else {
         // Without LMV, brokeredRemotely is taken from the local-versus-resource pod comparison
         // and is null when no resource pod is known. resourcedRemotely is always false here, so
         // resourcedRemotely is never null after construction.
         this.brokeredRemotely = (StringUtils.isEmpty(resourcePodCn) ? null :
            !StringUtils.equals(localPodLMVGuid, resourcePodCn));
         this.resourcedRemotely = Boolean.FALSE;
      }
      // in case of RPod session, there is no MachineId and DesktopPoolCn
      // set to null in such case
      if (Boolean.TRUE.equals(this.resourcedRemotely)) {
         this.rdsServerIdX = null;
         this.machineIdX = null;
         this.ouServerGroupDn = null;
      } else {
         this.rdsServerIdX = rdsServerIdX;
         this.machineIdX = machineIdX;
         this.ouServerGroupDn = ouServerGroupDn;
      }
   }

   /**
    * Lazily maps the pool type to its string; if that mapping gives null, it is recomputed on the
    * next call.
    */
   public String getDesktopType() {
      if (this.desktopType == null) {
         this.desktopType = DesktopEntityDefinition.getPoolType(this.desktopTypeEnum);
      }
      return this.desktopType;
   }

   public String getDesktopSource() {
      if (this.desktopSource == null) {
         this.desktopSource = DesktopEntityDefinition.getPoolSource(this.desktopTypeEnum);
      }
      return this.desktopSource;
   }

   /**
    * The desktop and farm getters share one lazy fill, so the first call to any of them computes
    * all five related values at once.
    */
   public String getDesktopDisplayName() {
      if (!this.desktopAndFarmInfoInitialized) {
         this.populateDesktopAndFarmInfo();
      }
      return this.desktopDisplayName;
   }

   public String getFarmName() {
      if (!this.desktopAndFarmInfoInitialized) {
         this.populateDesktopAndFarmInfo();
      }
      return this.farmName;
   }

   public String getDesktopPoolCN(){
      if (!this.desktopAndFarmInfoInitialized) {
         this.populateDesktopAndFarmInfo();
      }
      return this.desktopPoolCN;
   }

   public DesktopIdX getDesktopIdX() {
      if (!this.desktopAndFarmInfoInitialized) {
         this.populateDesktopAndFarmInfo();
      }
      return this.desktopIdX;
   }

   public FarmIdX getFarmIdX() {
      if (!this.desktopAndFarmInfoInitialized) {
         this.populateDesktopAndFarmInfo();
      }
      return this.farmIdX;
   }

   public MachineIdX getMachineIdX() {
      return this.machineIdX;
   }

   public RDSServerIdX getRdsServerIdX() {
      return rdsServerIdX;
   }

   /**
    * Converts the record's entitlement ids to id objects in their original order. With no ids the
    * method returns null, and because the cache stays null the check is repeated on each call.
    */
   public GlobalApplicationEntitlementIdX[] getGlobalApplicationEntitlements() {
      if (this.globalApplicationEntitlementIdX == null) {
         List<String> gaeIds = this.sessionInformation.getGlobalApplicationEntitlements();
         if (gaeIds != null && !gaeIds.isEmpty()) {
            List<GlobalApplicationEntitlementIdX> globalApplicationEntitlements = new ArrayList<GlobalApplicationEntitlementIdX>();
            for (String gaeId : gaeIds) {
               GlobalApplicationEntitlementIdX gaeIdX = new GlobalApplicationEntitlementIdX(gaeId);
               globalApplicationEntitlements.add(gaeIdX);
            }
            this.globalApplicationEntitlementIdX = globalApplicationEntitlements.toArray(new GlobalApplicationEntitlementIdX[0]);
         }
      }
      return this.globalApplicationEntitlementIdX;
   }

   /**
    * Builds the set once, even when there are no SIDs, so callers get an empty set rather than
    * null. SIDs that SessionUtil cannot convert are skipped rather than failing the whole set.
    */
   public Set<UserOrGroupId> getGroupIds() {
      if (this.groupIds == null)
      {
         this.groupIds = EntityIdX.createSet();
         List<String> groupSids = this.sessionInformation.getGroupSIDs();
         if (groupSids != null) {
            for (String groupSid : groupSids) {
               UserOrGroupIdX groupIdX = SessionUtil.convertSid(groupSid);
               if (groupIdX != null) {
                  this.groupIds.add(groupIdX);
               }
            }
         }
      }
      return this.groupIds;
   }

   public String getUserDisplayName() {
      if (this.userDisplayName == null) {
         this.userDisplayName = SessionUtil.convertUserDisplayName(this.sessionInformation.getUserName(), this.sessionInformation.getDomainName());
      }
      return this.userDisplayName;
   }

   /**
    * Each entitlement name is taken from gaeIdX2Name when present. Otherwise it is fetched through
    * a DAL context opened just for that id and closed by try-with-resources, then stored in the
    * map for reuse. gaeIdX2Name must be non-null whenever the record has entitlement ids.
    */
   public List<String> getGlobalApplicationEntitlementNames() {
      if (this.globalApplicationEntitlementNames == null) {
         this.globalApplicationEntitlementNames = new ArrayList<String>();
         List<String> gaeIds = this.sessionInformation.getGlobalApplicationEntitlements();
         if (CollectionUtils.isNotEmpty(gaeIds)) {
            for (String gaeId : gaeIds) {
               GlobalApplicationEntitlementIdX gaeIdX = new GlobalApplicationEntitlementIdX(gaeId);
               if (this.gaeIdX2Name.containsKey(gaeIdX)) {
                  this.globalApplicationEntitlementNames.add(this.gaeIdX2Name.get(gaeIdX));
               } else {
                  try (DefaultDALContext c = DefaultDALContext.get()) {
                     String gaeName = GlobalApplicationEntitlementManager.getGAENameFromId(gaeIdX);
                     this.gaeIdX2Name.put(gaeIdX, gaeName);
                     this.globalApplicationEntitlementNames.add(gaeName);
                  }
               }
            }
         }
      }
      return this.globalApplicationEntitlementNames;
   }

   public String getScaSessionId() {
      return this.sessionInformation.getScaSessionId();
   }

   /**
    * With LMV the session id is qualified by the resource pod id, which is itself null when no
    * resource pod CN is known. Without LMV it carries only the SCA session id.
    */
   public SessionId getSessionIdX() {
      if (this.sessionIdX == null) {
         String sessionId = this.getScaSessionId();
         if (this.lmvInitialized) {
            this.sessionIdX = new SessionIdX(this.getResourcePodIdX(), sessionId);
         } else {
            this.sessionIdX = new SessionIdX(null, sessionId);
         }
      }
      return this.sessionIdX;
   }

   public String getMachineName() {
      return this.sessionInformation.getMachineName();
   }

   public String getServerDnsName() {
      return this.sessionInformation.getServerDnsName();
   }

   public String getAgentVersion() {
      return this.sessionInformation.getAgentVersion();
   }

   public String getLocationId() {
      return this.sessionInformation.getLocationId();
   }

   public String getSecurityGatewayId() {
      return this.sessionInformation.getSecurityGatewayId();
   }

   public String getServerDn() {
      return this.sessionInformation.getServerDn();
   }

   /**
    * Prefers the static session GUID and falls back to the record's current GUID only when the
    * static one is null.
    */
   public String getSessionGuid() {
      String sessionGuid = this.sessionInformation.getStaticSessionGuid();
      if (sessionGuid == null) {
         return this.sessionInformation.getSessionGuid();
      }
      return sessionGuid;
   }

   /**
    * Normalizes the record's location to one of three labels: empty or null gives "Unknown",
    * "internal" in any letter case gives "Internal", and any other value gives "External".
    */
   public String getSecurityGatewayLocation() {
      if (this.securityGatewayLocation == null) {
         String gatewayLocation = this.sessionInformation.getSecurityGatewayLocation();
         if (StringUtils.isEmpty(gatewayLocation)) {
            this.securityGatewayLocation = "Unknown";
         } else if ("internal".equalsIgnoreCase(gatewayLocation)) {
            this.securityGatewayLocation = "Internal";
         } else {
            this.securityGatewayLocation = "External";
         }
      }
      return this.securityGatewayLocation;
   }

   public UserOrGroupIdX getUserIdX() {
      if (this.userIdX == null) {
         this.userIdX = SessionUtil.convertSid(this.sessionInformation.getUserSID());
      }
      return this.userIdX;
   }

   /**
    * Same SID conversion as the user id but for the broker user; a null conversion result is
    * retried on each call.
    */
   public UserOrGroupIdX getBrokerUserIdX() {
     if (this.brokerUserIdX == null) {
        this.brokerUserIdX = SessionUtil.convertSid(this.sessionInformation.getBrokerUserSID());
     }
        return this.brokerUserIdX;
  }

   /**
    * Splits the recorded application history into names. An empty or null split result is cached
    * as null, so the split repeats on every call in that case.
    */
   public String[] getApplicationNames() {
      if (this.applicationNames == null) {
         List<String> applications = FarmImp.splitAppHistory(this.sessionInformation.getAppIdHistory());
         this.applicationNames = CollectionUtils.isEmpty(applications) ? null :
         applications.toArray(new String[applications.size()]);
      }
      return this.applicationNames;
   }

   public String getSecurityGatewayIpAddress() {
      return this.sessionInformation.getSecurityGatewayIpAddress();
   }

   /**
    * Idle time is reported only while the session is connected; any other state yields 0 and
    * caches it.
    */
   public Long getIdleDuration() {
      if (this.idleDuration == null) {
         if (this.sessionInformation.isInState(SessionEventData.SessionState.TYPE_CONNECT)) {
            this.idleDuration = this.sessionInformation.getIdleDuration();
         } else {
            this.idleDuration = Long.valueOf(0);
         }
      }
      return this.idleDuration;
   }

   /**
    * Keeps only the text before the first hyphen, so "5.4.0-12345" becomes "5.4.0"; a value with
    * no hyphen is kept whole, and a null value leaves the result null.
    */
   public String getClientVersion() {
      if (this.clientVersion == null) {
         String sessionClientVersion = this.sessionInformation.getClientVersion();
         if (sessionClientVersion != null) {
            String[] clientVersionParts = sessionClientVersion.split("-");
            this.clientVersion = clientVersionParts[0];
         }
      }
      return this.clientVersion;
   }

   /**
    * Empty or null client types are reported as "Other".
    */
   public String getClientType() {
      if (this.clientType == null) {
         this.clientType = (String)StringUtils.defaultIfEmpty(this.sessionInformation.getClientType(), "Other");
      }
      return this.clientType;
   }

   public String getClientName() {
      return this.sessionInformation.getClientName();
   }

   public String getClientAddress() {
      return this.sessionInformation.getClientAddress();
   }

   public Boolean isForeverSession() {
      return this.sessionInformation.isForeverSession();
   }

   public Boolean isUnauthenticatedAccess() {
      return this.sessionInformation.isUnauthenticatedAccess();
   }

   /**
    * Unlike getState and getProtocol, this upper-cases with the default locale and is not cached.
    */
   public String getSessionType() {
      return this.sessionInformation.getSessionType().toString().toUpperCase();
   }

   public String getFolderDN() {
      // Remotely resourced sessions report no folder DN, since their folder belongs to the
      // resource pod. Unboxing is safe because the constructor always assigns resourcedRemotely.
      if (this.resourcedRemotely) {
         return null;
      }
      return this.sessionInformation.getFolderDN();
   }

   /**
    * The id is built from whatever getFolderDN returns, including null for remotely resourced
    * sessions, and is then cached.
    */
   public AccessGroupIdX getFolderIdX() {
      if (this.folderIdX == null) {
         this.folderIdX = new AccessGroupIdX(this.getFolderDN());
      }
      return this.folderIdX;
   }

   public Boolean isBrokeredRemotely() {
      return this.brokeredRemotely;
   }

   public Boolean isResourcedRemotely() {
      return this.resourcedRemotely;
   }

   public Calendar getAllocationTime() {
      if (this.allocationTime == null) {
         this.allocationTime = SessionUtil.convertAllocationTime(this.sessionInformation.getStartTime());
      }
      return this.allocationTime;
   }

   /**
    * Derived by SessionUtil from the start time plus the start and last-disconnect tick counters,
    * and cached once computed.
    */
   public Calendar getLastDisconnectTime() {
      if (this.lastDisconnectTime == null) {
         this.lastDisconnectTime = SessionUtil.convertLastDisconnectTime(this.sessionInformation.getStartTick(), this.sessionInformation.getLastDisconnectTick(),
                  this.sessionInformation.getStartTime());
      }
      return this.lastDisconnectTime;
   }

   /**
    * Derived from both tick pairs and the start time, so all four values must come from the same
    * session record.
    */
   public Long getLastSessionDurationMs() {
      if (this.lastSessionDurationMs == null) {
         this.lastSessionDurationMs = SessionUtil.convertLastSessionDurationMs(this.sessionInformation.getStartTick(), this.sessionInformation.getStartTime(),
                  this.sessionInformation.getLastConnectTick(), this.sessionInformation.getLastDisconnectTick());
      }
      return this.lastSessionDurationMs;
   }

   /**
    * Upper-cases with Locale.ROOT so the state string does not depend on the server's default
    * locale.
    */
   public String getState() {
      if (this.state == null) {
         this.state = this.sessionInformation.getState().toString().toUpperCase(Locale.ROOT);
      }
      return this.state;
   }

   /**
    * A disconnected session gets no protocol and the null is not cached, so a later call is
    * checked again. A connected session with no protocol reports "UNKNOWN".
    */
   public String getProtocol() {
      if (this.protocol == null) {
         if (!this.sessionInformation.isInState(SessionEventData.SessionState.TYPE_DISCONNECT)) {
            String sessionProtocol = this.sessionInformation.getProtocol();
            this.protocol = (sessionProtocol == null) ? "UNKNOWN" :sessionProtocol.toUpperCase(Locale.ROOT);
         }
      }
      return this.protocol;
   }

   /**
    * Without LMV these pod and site getters always return null; with LMV an empty CN also yields
    * null.
    */
   public PodIdX getResourcePodIdX() {
      if (this.lmvInitialized) {
         if(this.resourcePodIdX == null) {
            this.resourcePodIdX = StringUtils.isEmpty(this.resourcePodCn) ? null : new PodIdX(this.resourcePodCn);
         }
      }
      return this.resourcePodIdX;
   }

   public PodIdX getBrokeringPodIdX() {
      if (this.lmvInitialized) {
         if(this.brokeringPodIdX == null) {
            String podCn = this.sessionInformation.getBrokeringPodId();
            this.brokeringPodIdX = StringUtils.isEmpty(podCn) ? null : new PodIdX(podCn);
         }
      }
      return this.brokeringPodIdX;
   }

   public SiteIdX getSiteIdX() {
      if (this.lmvInitialized) {
         if(this.siteIdx == null) {
            this.siteIdx = StringUtils.isEmpty(this.siteCn) ? null : new SiteIdX(this.siteCn);
         }
      }
      return this.siteIdx;
   }

   /**
    * refId is derived from the SCA session id.
    */
   public String getRefId() {
      if (this.refId == null) {
         // Derives a name-based (MD5) UUID from the SCA session id's bytes, so the same session id
         // always gives the same refId. A null SCA session id would throw here.
         this.refId = UUID.nameUUIDFromBytes(this.getScaSessionId().getBytes()).toString();
      }
      return this.refId;
   }

   /**
    * The CN comes from the server-group DN through the pool object store, and the display name
    * falls back to that CN when the given display name is empty. Both are null when the DN is
    * empty, which includes every remotely resourced session.
    */
   private void populateDesktopAndFarmInfo() {
      String ouServerGroupCn = StringUtils.isEmpty(this.ouServerGroupDn) ? null :
         LocalLDAPObjectStoreFactories.POOL.getObjectId(this.ouServerGroupDn);
      String displayName = StringUtils.isEmpty(this.desktopOrFarmDisplayName) ? ouServerGroupCn :
         this.desktopOrFarmDisplayName;
      // Session types other than APPLICATION and DESKTOP leave all five values null but still mark
      // them initialized.
      switch (sessionInformation.getSessionType()) {
      case APPLICATION:
         // Application sessions on a pool type that supports multiple sessions belong to a farm.
         // Otherwise they belong to a desktop pool whose CN equals the server-group CN.
         if (this.desktopTypeEnum != null && this.desktopTypeEnum.areMultipleSessionsSupported()) {
            this.desktopIdX = null;
            this.farmIdX = (ouServerGroupCn == null) ? null : new FarmIdX(ouServerGroupCn);
            this.desktopDisplayName = null;
            this.farmName = displayName;
            this.desktopPoolCN = ouServerGroupCn;
         } else {
            this.desktopIdX = (ouServerGroupCn == null) ? null : new DesktopIdX(ouServerGroupCn);
            this.farmIdX = null;
            this.desktopDisplayName = displayName;
            this.desktopPoolCN = ouServerGroupCn;
            this.farmName = null;
         }
         break;
      case DESKTOP:
         // For these three pool types a desktop session runs on a farm and is also tied to the
         // farm's associated RDS desktop pool, which has its own id, CN and display name.
         if (this.desktopTypeEnum == PoolType.FREE_UNMANAGED_WTS_TYPE
               || this.desktopTypeEnum == PoolType.AUTO_INSTANT_WTS_LC_TYPE
               || this.desktopTypeEnum == PoolType.AUTO_WTS_LC_TYPE) {
            this.farmIdX = (ouServerGroupCn == null) ? null : new FarmIdX(ouServerGroupCn);
            this.farmName = displayName;
            if (this.farmIdX == null) {
               this.desktopIdX = null;
               this.desktopDisplayName = displayName;
               this.desktopPoolCN = ouServerGroupCn;
            } else {
               // The maps are used only when both the desktop id and a non-empty CN are cached. A
               // partial entry falls through to a fresh DAL lookup that overwrites it.
               DesktopIdX desktopId = farmIdX2RDSPoolIdMap.get(farmIdX);
               String rdsCN = farmIdX2RDSPoolCNMap.get(farmIdX);
               if (desktopId != null &&
                     !StringUtils.isEmpty(rdsCN)) {
                  this.desktopIdX = desktopId;
                  this.desktopPoolCN = rdsCN;
                  this.desktopDisplayName = this.farmIdX2RDSPoolNameMap.get(this.farmIdX);
               } else {
                  // A missing RDS pool object leaves the desktop id, CN and display name null and
                  // adds nothing to the maps, so later instances will look it up again.
                  try (DefaultDALContext c = DefaultDALContext.get()) {
                     DALObjectStore.DALPartialObject desktopPo = FarmManager.getAssociatedRDSDesktopPO(c, this.farmIdX);
                     if (desktopPo == null) {
                        log.trace("Associated RDS pool object is null for FarmID: " + this.farmIdX);
                     } else {
                        this.desktopIdX = new DesktopIdX(desktopPo.getObjectId());
                        this.farmIdX2RDSPoolIdMap.put(this.farmIdX, this.desktopIdX);
                        this.desktopPoolCN = (String) desktopPo.get(DesktopEntityDefinition.ITEM_CN_ENTITLEMENT);
                        this.farmIdX2RDSPoolCNMap.put(this.farmIdX, this.desktopPoolCN);
                        this.desktopDisplayName = (String)desktopPo.get(DesktopEntityDefinition.A_DISPLAY_NAME);
                        // The name map stores the display name or, when empty, the pool CN, while
                        // this instance keeps the raw display name. Instances served later from
                        // the map may therefore see the CN as the name.
                        this.farmIdX2RDSPoolNameMap.put(this.farmIdX, (String)StringUtils.defaultIfEmpty(this.desktopDisplayName, this.desktopPoolCN));
                     }
                  }
               }
            }
         } else {
            this.desktopIdX = (ouServerGroupCn == null) ? null : new DesktopIdX(ouServerGroupCn);
            this.farmIdX = null;
            this.desktopDisplayName = displayName;
            this.desktopPoolCN = ouServerGroupCn;
            this.farmName = null;
         }
         break;
      default:
         break;
      }
      // Set only after the switch completes, so an exception thrown during a lookup leaves the
      // flag false and the next getter call retries.
      this.desktopAndFarmInfoInitialized = true;
   }

   public Session.SessionLocalReferenceData toLocalReferenceData() {
      // Only locally resourced sessions get local reference data; for remotely resourced ones null
      // is returned. Building it triggers the desktop/farm fill and the user, group and folder
      // conversions.
      if (Boolean.FALSE.equals(this.isResourcedRemotely())) {
         Session.SessionLocalReferenceData localRefData = new Session.SessionLocalReferenceData();
         localRefData.setMachine(getMachineIdX());
         localRefData.setRdsServer(getRdsServerIdX());
         localRefData.setFarm(getFarmIdX());
         localRefData.setDesktop(getDesktopIdX());
         localRefData.setUser(getUserIdX());
         localRefData.setBrokerUser(getBrokerUserIdX());
         localRefData.setAccessGroup(getFolderIdX());
         localRefData.setGroups(getGroupIds().toArray(new UserOrGroupId[0]));
         return localRefData;
      }
      return null;
   }

   @Override
   public String toString() {
      // Prints only already-cached values and calls no lazy getters. The session id, protocol and
      // state therefore appear empty or "null" until their getters have run, and no lookups are
      // triggered.
      StringBuilder builder = new StringBuilder();
      builder.append("VLSISessionInformation [ouServerGroupDn=");
      builder.append(this.ouServerGroupDn);
      builder.append(", sessionIdX=");
      if (this.sessionIdX != null) {
         builder.append(this.sessionIdX.getInternalId());
      }
      builder.append(", protocol=");
      builder.append(this.protocol);
      builder.append(", state=");
      builder.append(this.state);
      builder.append("]");
      return builder.toString();
   }
}
