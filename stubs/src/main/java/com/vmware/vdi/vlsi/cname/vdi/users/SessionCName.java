// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.users;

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
import com.vmware.vdi.vlsi.binding.vdi.users.Session;
import com.vmware.vdi.vlsi.cname.CName;

import java.util.Calendar;

public class SessionCName {
   public static class SessionDataCName extends CName<Session.SessionData> {
      public final CName<Boolean> brokeredRemotely;
      public final CName<Calendar> disconnectTime;
      public final CName<Boolean> foreverSession;
      public final CName<Long> idleDuration;
      public final CName<Long> lastSessionDurationMS;
      public final CName<Boolean> resourcedRemotely;
      public final CName<String> sessionProtocol;
      public final CName<String> sessionState;
      public final CName<String> sessionType;
      public final CName<Calendar> startTime;
      public final CName<Boolean> unauthenticated;

      public SessionDataCName() {
         this("");
      }

      public SessionDataCName(String prefix) {
         super(prefix);
         this.brokeredRemotely = new CName<>(child("brokeredRemotely"));
         this.disconnectTime = new CName<>(child("disconnectTime"));
         this.foreverSession = new CName<>(child("foreverSession"));
         this.idleDuration = new CName<>(child("idleDuration"));
         this.lastSessionDurationMS = new CName<>(child("lastSessionDurationMS"));
         this.resourcedRemotely = new CName<>(child("resourcedRemotely"));
         this.sessionProtocol = new CName<>(child("sessionProtocol"));
         this.sessionState = new CName<>(child("sessionState"));
         this.sessionType = new CName<>(child("sessionType"));
         this.startTime = new CName<>(child("startTime"));
         this.unauthenticated = new CName<>(child("unauthenticated"));
      }
   }

   public static class SessionGlobalNamesDataCName extends CName<Session.SessionGlobalNamesData> {
      public final CName<String[]> applicationEntitlementNames;
      public final SessionNamesDataCName baseNames;

      public SessionGlobalNamesDataCName() {
         this("");
      }

      public SessionGlobalNamesDataCName(String prefix) {
         super(prefix);
         this.applicationEntitlementNames = new CName<>(child("applicationEntitlementNames"));
         this.baseNames = new SessionNamesDataCName(child("baseNames"));
      }
   }

   public static class SessionGlobalReferenceDataCName extends CName<Session.SessionGlobalReferenceData> {
      public final CName<UserOrGroupId> brokerUser;
      public final CName<PodId> brokeringPod;
      public final CName<GlobalApplicationEntitlementId> globalApplicationEntitlement;
      public final CName<GlobalApplicationEntitlementId[]> globalApplicationEntitlements;
      public final CName<GlobalEntitlementId> globalEntitlement;
      public final SessionLocalReferenceDataCName localReferenceData;
      public final CName<PodId> pod;
      public final CName<SiteId> site;
      public final CName<UserOrGroupId> user;

      public SessionGlobalReferenceDataCName() {
         this("");
      }

      public SessionGlobalReferenceDataCName(String prefix) {
         super(prefix);
         this.brokerUser = new CName<>(child("brokerUser"));
         this.brokeringPod = new CName<>(child("brokeringPod"));
         this.globalApplicationEntitlement = new CName<>(child("globalApplicationEntitlement"));
         this.globalApplicationEntitlements = new CName<>(child("globalApplicationEntitlements"));
         this.globalEntitlement = new CName<>(child("globalEntitlement"));
         this.localReferenceData = new SessionLocalReferenceDataCName(child("localReferenceData"));
         this.pod = new CName<>(child("pod"));
         this.site = new CName<>(child("site"));
         this.user = new CName<>(child("user"));
      }
   }

   public static class SessionGlobalSummaryViewCName extends CName<Session.SessionGlobalSummaryView> {
      public final CName<SessionId> id;
      public final SessionGlobalNamesDataCName namesData;
      public final SessionGlobalReferenceDataCName referenceData;

      public SessionGlobalSummaryViewCName() {
         this("");
      }

      public SessionGlobalSummaryViewCName(String prefix) {
         super(prefix);
         this.id = new CName<>(child("id"));
         this.namesData = new SessionGlobalNamesDataCName(child("namesData"));
         this.referenceData = new SessionGlobalReferenceDataCName(child("referenceData"));
      }
   }

   public static class SessionLocalReferenceDataCName extends CName<Session.SessionLocalReferenceData> {
      public final CName<AccessGroupId> accessGroup;
      public final CName<UserOrGroupId> brokerUser;
      public final CName<DesktopId> desktop;
      public final CName<FarmId> farm;
      public final CName<UserOrGroupId[]> groups;
      public final CName<MachineId> machine;
      public final CName<RDSServerId> rdsServer;
      public final CName<UserOrGroupId> user;

      public SessionLocalReferenceDataCName() {
         this("");
      }

      public SessionLocalReferenceDataCName(String prefix) {
         super(prefix);
         this.accessGroup = new CName<>(child("accessGroup"));
         this.brokerUser = new CName<>(child("brokerUser"));
         this.desktop = new CName<>(child("desktop"));
         this.farm = new CName<>(child("farm"));
         this.groups = new CName<>(child("groups"));
         this.machine = new CName<>(child("machine"));
         this.rdsServer = new CName<>(child("rdsServer"));
         this.user = new CName<>(child("user"));
      }
   }

   public static class SessionLocalSummaryViewCName extends CName<Session.SessionLocalSummaryView> {
      public final CName<String> id;
      public final SessionNamesDataCName namesData;
      public final CName<String> refId;
      public final SessionLocalReferenceDataCName referenceData;
      public final SessionDataCName sessionData;

      public SessionLocalSummaryViewCName() {
         this("");
      }

      public SessionLocalSummaryViewCName(String prefix) {
         super(prefix);
         this.id = new CName<>(child("id"));
         this.namesData = new SessionNamesDataCName(child("namesData"));
         this.refId = new CName<>(child("refId"));
         this.referenceData = new SessionLocalReferenceDataCName(child("referenceData"));
         this.sessionData = new SessionDataCName(child("sessionData"));
      }
   }

   public static class SessionNamesDataCName extends CName<Session.SessionNamesData> {
      public final CName<String> agentVersion;
      public final CName<String[]> applicationNames;
      public final CName<String> clientAddress;
      public final CName<String> clientLocationID;
      public final CName<String> clientName;
      public final CName<String> clientType;
      public final CName<String> clientVersion;
      public final CName<String> desktopName;
      public final CName<String> desktopPoolCN;
      public final CName<String> desktopSource;
      public final CName<String> desktopType;
      public final CName<String> farmName;
      public final CName<String> machineOrRDSServerDNS;
      public final CName<String> machineOrRDSServerName;
      public final CName<String> securityGatewayAddress;
      public final CName<String> securityGatewayDNS;
      public final CName<String> securityGatewayLocation;
      public final CName<String> userName;

      public SessionNamesDataCName() {
         this("");
      }

      public SessionNamesDataCName(String prefix) {
         super(prefix);
         this.agentVersion = new CName<>(child("agentVersion"));
         this.applicationNames = new CName<>(child("applicationNames"));
         this.clientAddress = new CName<>(child("clientAddress"));
         this.clientLocationID = new CName<>(child("clientLocationID"));
         this.clientName = new CName<>(child("clientName"));
         this.clientType = new CName<>(child("clientType"));
         this.clientVersion = new CName<>(child("clientVersion"));
         this.desktopName = new CName<>(child("desktopName"));
         this.desktopPoolCN = new CName<>(child("desktopPoolCN"));
         this.desktopSource = new CName<>(child("desktopSource"));
         this.desktopType = new CName<>(child("desktopType"));
         this.farmName = new CName<>(child("farmName"));
         this.machineOrRDSServerDNS = new CName<>(child("machineOrRDSServerDNS"));
         this.machineOrRDSServerName = new CName<>(child("machineOrRDSServerName"));
         this.securityGatewayAddress = new CName<>(child("securityGatewayAddress"));
         this.securityGatewayDNS = new CName<>(child("securityGatewayDNS"));
         this.securityGatewayLocation = new CName<>(child("securityGatewayLocation"));
         this.userName = new CName<>(child("userName"));
      }
   }
}
