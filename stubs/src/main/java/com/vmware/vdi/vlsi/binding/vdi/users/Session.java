// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalAccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalApplicationEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.PodId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SiteId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface Session extends ManagedObject {
   void disconnect(@name("sessionId") SessionId sessionId, Future<Void> f);

   void disconnectSessions(@name("sessionIds") SessionId[] sessionIds, Future<Void> f);

   void getLocalSummaryView(@name("sessionId") SessionId sessionId, Future<SessionLocalSummaryView> f);

   void logoff(@name("sessionId") SessionId sessionId, Future<Void> f);

   void logoffForced(@name("sessionId") SessionId sessionId, Future<Void> f);

   void logoffSessions(@name("sessionIds") SessionId[] sessionIds, Future<Void> f);

   void logoffSessionsForced(@name("sessionIds") SessionId[] sessionIds, Future<Void> f);

   void reset(@name("sessionId") SessionId sessionId, Future<Void> f);

   void resetSessions(@name("sessionIds") SessionId[] sessionIds, Future<Void> f);

   void restart(@name("sessionId") SessionId sessionId, Future<Void> f);

   void restartSessions(@name("sessionIds") SessionId[] sessionIds, Future<Void> f);

   void sendMessage(@name("sessionId") SessionId sessionId, @name("messageType") String messageType, @name("message") String message, Future<Void> f);

   void sendMessages(@name("sessionIds") SessionId[] sessionIds, @name("messageType") String messageType, @name("message") String message, Future<Void> f);

   public static class SessionData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean brokeredRemotely;
      public Calendar disconnectTime;
      public Boolean foreverSession;
      public Long idleDuration;
      public Long lastSessionDurationMS;
      public Boolean resourcedRemotely;
      public String sessionProtocol;
      public String sessionState;
      public String sessionType;
      public Calendar startTime;
      public Boolean unauthenticated;

      public void setBrokeredRemotely(Boolean brokeredRemotely) {
         this.brokeredRemotely = brokeredRemotely;
      }

      public void setDisconnectTime(Calendar disconnectTime) {
         this.disconnectTime = disconnectTime;
      }

      public void setForeverSession(Boolean foreverSession) {
         this.foreverSession = foreverSession;
      }

      public Long getIdleDuration() {
         return idleDuration;
      }

      public void setIdleDuration(Long idleDuration) {
         this.idleDuration = idleDuration;
      }

      public void setLastSessionDurationMS(Long lastSessionDurationMS) {
         this.lastSessionDurationMS = lastSessionDurationMS;
      }

      public void setResourcedRemotely(Boolean resourcedRemotely) {
         this.resourcedRemotely = resourcedRemotely;
      }

      public String getSessionProtocol() {
         return sessionProtocol;
      }

      public void setSessionProtocol(String sessionProtocol) {
         this.sessionProtocol = sessionProtocol;
      }

      public String getSessionState() {
         return sessionState;
      }

      public void setSessionState(String sessionState) {
         this.sessionState = sessionState;
      }

      public String getSessionType() {
         return sessionType;
      }

      public void setSessionType(String sessionType) {
         this.sessionType = sessionType;
      }

      public void setStartTime(Calendar startTime) {
         this.startTime = startTime;
      }

      public Boolean getUnauthenticated() {
         return unauthenticated;
      }

      public void setUnauthenticated(Boolean unauthenticated) {
         this.unauthenticated = unauthenticated;
      }
   }

   public static class SessionGlobalNamesData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] applicationEntitlementNames;
      public SessionNamesData baseNames;
      public String brokeringPodName;
      public String entitlementName;
      public String podName;
      public String siteName;

      public void setApplicationEntitlementNames(String[] applicationEntitlementNames) {
         this.applicationEntitlementNames = applicationEntitlementNames;
      }

      public SessionNamesData getBaseNames() {
         return baseNames;
      }

      public void setBrokeringPodName(String brokeringPodName) {
         this.brokeringPodName = brokeringPodName;
      }

      public void setEntitlementName(String entitlementName) {
         this.entitlementName = entitlementName;
      }

      public void setPodName(String podName) {
         this.podName = podName;
      }

      public void setSiteName(String siteName) {
         this.siteName = siteName;
      }
   }

   public static class SessionGlobalReferenceData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public UserOrGroupId brokerUser;
      public PodId brokeringPod;
      public GlobalAccessGroupId[] globalAccessGroups;
      public GlobalApplicationEntitlementId globalApplicationEntitlement;
      public GlobalApplicationEntitlementId[] globalApplicationEntitlements;
      public GlobalEntitlementId globalEntitlement;
      public SessionLocalReferenceData localReferenceData;
      public PodId pod;
      public SiteId site;
      public UserOrGroupId user;

      public UserOrGroupId getBrokerUser() {
         return brokerUser;
      }

      public void setBrokerUser(UserOrGroupId brokerUser) {
         this.brokerUser = brokerUser;
      }

      public void setBrokeringPod(PodId brokeringPod) {
         this.brokeringPod = brokeringPod;
      }

      public void setGlobalAccessGroups(GlobalAccessGroupId[] globalAccessGroups) {
         this.globalAccessGroups = globalAccessGroups;
      }

      public void setGlobalApplicationEntitlement(GlobalApplicationEntitlementId globalApplicationEntitlement) {
         this.globalApplicationEntitlement = globalApplicationEntitlement;
      }

      public void setGlobalApplicationEntitlements(GlobalApplicationEntitlementId[] globalApplicationEntitlements) {
         this.globalApplicationEntitlements = globalApplicationEntitlements;
      }

      public void setGlobalEntitlement(GlobalEntitlementId globalEntitlement) {
         this.globalEntitlement = globalEntitlement;
      }

      public SessionLocalReferenceData getLocalReferenceData() {
         return localReferenceData;
      }

      public void setPod(PodId pod) {
         this.pod = pod;
      }

      public void setSite(SiteId site) {
         this.site = site;
      }

      public void setUser(UserOrGroupId user) {
         this.user = user;
      }
   }

   public static class SessionGlobalSummaryView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public SessionId id;
      public SessionGlobalNamesData namesData;
      public String refId;
      public SessionGlobalReferenceData referenceData;
      public SessionData sessionData;

      public SessionId getId() {
         return id;
      }

      public void setId(SessionId id) {
         this.id = id;
      }

      public SessionGlobalNamesData getNamesData() {
         return namesData;
      }

      public void setNamesData(SessionGlobalNamesData namesData) {
         this.namesData = namesData;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public SessionGlobalReferenceData getReferenceData() {
         return referenceData;
      }

      public void setReferenceData(SessionGlobalReferenceData referenceData) {
         this.referenceData = referenceData;
      }

      public SessionData getSessionData() {
         return sessionData;
      }

      public void setSessionData(SessionData sessionData) {
         this.sessionData = sessionData;
      }
   }

   public static class SessionLocalReferenceData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupId accessGroup;
      public UserOrGroupId brokerUser;
      public DesktopId desktop;
      public FarmId farm;
      public UserOrGroupId[] groups;
      public MachineId machine;
      public RDSServerId rdsServer;
      public UserOrGroupId user;

      public void setAccessGroup(AccessGroupId accessGroup) {
         this.accessGroup = accessGroup;
      }

      public UserOrGroupId getBrokerUser() {
         return brokerUser;
      }

      public void setBrokerUser(UserOrGroupId brokerUser) {
         this.brokerUser = brokerUser;
      }

      public DesktopId getDesktop() {
         return desktop;
      }

      public void setDesktop(DesktopId desktop) {
         this.desktop = desktop;
      }

      public FarmId getFarm() {
         return farm;
      }

      public void setFarm(FarmId farm) {
         this.farm = farm;
      }

      public void setGroups(UserOrGroupId[] groups) {
         this.groups = groups;
      }

      public void setMachine(MachineId machine) {
         this.machine = machine;
      }

      public void setRdsServer(RDSServerId rdsServer) {
         this.rdsServer = rdsServer;
      }

      public UserOrGroupId getUser() {
         return user;
      }

      public void setUser(UserOrGroupId user) {
         this.user = user;
      }
   }

   public static class SessionLocalSummaryView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public SessionId id;
      public SessionNamesData namesData;
      public String refId;
      public SessionLocalReferenceData referenceData;
      public SessionData sessionData;

      public SessionNamesData getNamesData() {
         return namesData;
      }

      public SessionLocalReferenceData getReferenceData() {
         return referenceData;
      }

      public SessionData getSessionData() {
         return sessionData;
      }
   }

   public static class SessionNamesData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String agentVersion;
      public String[] applicationNames;
      public String clientAddress;
      public String clientLocationID;
      public String clientName;
      public String clientType;
      public String clientVersion;
      public String desktopName;
      public String desktopPoolCN;
      public String desktopSource;
      public String desktopType;
      public String farmName;
      public String machineOrRDSServerDNS;
      public String machineOrRDSServerName;
      public String securityGatewayAddress;
      public String securityGatewayDNS;
      public String securityGatewayLocation;
      public String userName;

      public void setAgentVersion(String agentVersion) {
         this.agentVersion = agentVersion;
      }

      public void setApplicationNames(String[] applicationNames) {
         this.applicationNames = applicationNames;
      }

      public void setClientAddress(String clientAddress) {
         this.clientAddress = clientAddress;
      }

      public void setClientLocationID(String clientLocationID) {
         this.clientLocationID = clientLocationID;
      }

      public void setClientName(String clientName) {
         this.clientName = clientName;
      }

      public String getClientType() {
         return clientType;
      }

      public void setClientType(String clientType) {
         this.clientType = clientType;
      }

      public void setClientVersion(String clientVersion) {
         this.clientVersion = clientVersion;
      }

      public void setDesktopName(String desktopName) {
         this.desktopName = desktopName;
      }

      public void setDesktopSource(String desktopSource) {
         this.desktopSource = desktopSource;
      }

      public void setDesktopType(String desktopType) {
         this.desktopType = desktopType;
      }

      public void setFarmName(String farmName) {
         this.farmName = farmName;
      }

      public void setMachineOrRDSServerDNS(String machineOrRDSServerDNS) {
         this.machineOrRDSServerDNS = machineOrRDSServerDNS;
      }

      public void setMachineOrRDSServerName(String machineOrRDSServerName) {
         this.machineOrRDSServerName = machineOrRDSServerName;
      }

      public void setSecurityGatewayAddress(String securityGatewayAddress) {
         this.securityGatewayAddress = securityGatewayAddress;
      }

      public void setSecurityGatewayDNS(String securityGatewayDNS) {
         this.securityGatewayDNS = securityGatewayDNS;
      }

      public String getSecurityGatewayLocation() {
         return securityGatewayLocation;
      }

      public void setSecurityGatewayLocation(String securityGatewayLocation) {
         this.securityGatewayLocation = securityGatewayLocation;
      }

      public String getUserName() {
         return userName;
      }

      public void setUserName(String userName) {
         this.userName = userName;
      }
   }
}
