// Stand-in for the product's desktop tracker (no registry serves it): a cache of what the pod's agents report; written from its callers.
package com.vmware.vdi.desktoptracker;

import com.vmware.vdi.sessionclientapi.SessionType;

import java.util.List;

/** What the tracker knows of a user session. */
public class SessionInformation {

   private List<Object> serverPort;
   private String brokeringPodId;
   private List<String> globalApplicationEntitlements;
   private List<String> groupSIDs;
   private String userName;
   private String domainName;
   private String scaSessionId;
   private String machineName;
   private String serverDnsName;
   private String agentVersion;
   private String locationId;
   private String securityGatewayId;
   private String serverDn;
   private String staticSessionGuid;
   private String sessionGuid;
   private String securityGatewayLocation;
   private String userSID;
   private String brokerUserSID;
   private String appIdHistory;
   private String securityGatewayIpAddress;
   private Long idleDuration;
   private String clientVersion;
   private String clientType;
   private String clientName;
   private String clientAddress;
   private boolean foreverSession;
   private boolean unauthenticatedAccess;
   private SessionType sessionType;
   private String folderDN;
   private long startTime;
   private long startTick;
   private long lastDisconnectTick;
   private long lastConnectTick;
   private SessionEventData.SessionState state;
   private String protocol;
   private boolean connectedOrDisconnected;
   private String sessionSID;
   private String serverPoolDn;

   public SessionInformation() {
   }

   /**
    * A session as a machine's agent reports it: the session id names the user and the machine's
    * DN; the GUID keys it in the machine's state.
    */
   public SessionInformation(String scaSessionId, String sessionGuid, String userSID, String userName,
         String domainName, SessionType sessionType, SessionEventData.SessionState state) {
      this.scaSessionId = scaSessionId;
      this.sessionGuid = sessionGuid;
      this.userSID = userSID;
      this.userName = userName;
      this.domainName = domainName;
      this.sessionType = sessionType;
      this.state = state;
      this.connectedOrDisconnected = state != null;
   }

   public String getBrokeringPodId() {
      return brokeringPodId;
   }

   public List<String> getGlobalApplicationEntitlements() {
      return globalApplicationEntitlements;
   }

   public List<String> getGroupSIDs() {
      return groupSIDs;
   }

   public String getUserName() {
      return userName;
   }

   public String getDomainName() {
      return domainName;
   }

   public String getScaSessionId() {
      return scaSessionId;
   }

   public String getMachineName() {
      return machineName;
   }

   public String getServerDnsName() {
      return serverDnsName;
   }

   public String getAgentVersion() {
      return agentVersion;
   }

   public String getLocationId() {
      return locationId;
   }

   public String getSecurityGatewayId() {
      return securityGatewayId;
   }

   public String getServerDn() {
      return serverDn;
   }

   public String getStaticSessionGuid() {
      return staticSessionGuid;
   }

   public String getSessionGuid() {
      return sessionGuid;
   }

   public String getSecurityGatewayLocation() {
      return securityGatewayLocation;
   }

   public String getUserSID() {
      return userSID;
   }

   public String getBrokerUserSID() {
      return brokerUserSID;
   }

   public String getAppIdHistory() {
      return appIdHistory;
   }

   public String getSecurityGatewayIpAddress() {
      return securityGatewayIpAddress;
   }

   public boolean isInState(SessionEventData.SessionState inState) {
      return state == inState;
   }
   public Long getIdleDuration() {
      return idleDuration;
   }

   public String getClientVersion() {
      return clientVersion;
   }

   public String getClientType() {
      return clientType;
   }

   public String getClientName() {
      return clientName;
   }

   public String getClientAddress() {
      return clientAddress;
   }

   public boolean isForeverSession() {
      return foreverSession;
   }

   public boolean isUnauthenticatedAccess() {
      return unauthenticatedAccess;
   }

   public SessionType getSessionType() {
      return sessionType;
   }

   public String getFolderDN() {
      return folderDN;
   }

   public long getStartTime() {
      return startTime;
   }

   public long getStartTick() {
      return startTick;
   }

   public long getLastDisconnectTick() {
      return lastDisconnectTick;
   }

   public long getLastConnectTick() {
      return lastConnectTick;
   }

   public SessionEventData.SessionState getState() {
      return state;
   }

   public String getProtocol() {
      return protocol;
   }

   public boolean isConnectedOrDisconnected() {
      return connectedOrDisconnected;
   }

   public String getSessionSID() {
      return sessionSID;
   }

   public String getServerPoolDn() {
      return serverPoolDn;
   }

   public void setServerPort(List<Object> serverPort) {
      this.serverPort = serverPort;
   }

   public void setMachineName(String machineName) {
      this.machineName = machineName;
   }

   public void setAgentVersion(String agentVersion) {
      this.agentVersion = agentVersion;
   }

   public void setFolderDN(String folderDN) {
      this.folderDN = folderDN;
   }

   public void setServerDn(String serverDn) {
      this.serverDn = serverDn;
   }

   public void setUserSID(String userSID) {
      this.userSID = userSID;
   }
}
