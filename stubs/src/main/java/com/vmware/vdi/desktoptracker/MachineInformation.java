// Stand-in for the product's desktop tracker (no registry serves it): a cache of what the pod's agents report; written from its callers.
package com.vmware.vdi.desktoptracker;

import com.vmware.vdi.commonobjects.AgentAddress;
import com.vmware.vdi.messagesecurity.MessageSecurityHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** What the tracker knows of a machine. */
public class MachineInformation {

   public enum RDS_DRAIN_MODE_STATE {
      DRAIN, DRAINUNTILRESTART;
   }

   private MachineState currentState;
   private PoolInformation poolInformation;
   private String cn;
   private String name;
   private String normalizedItemDn;
   private boolean assigned;
   private Set<String> ownerSids;
   private int errorCode;
   private Object managingDriver;
   private String agentVersion;
   private String agentBuild;
   private String remoteExperienceAgentVersion;
   private String remoteExperienceAgentBuild;
   private String ipHostNumber;
   private int brokeredSessions;
   private Integer maxSessions;
   private MessageSecurityHandler.MSSecMode msMode;
   private Map<String, Object> agentUpgradeStatusMap;
   private String poolFolderDN;
   private SessionInformation lastActiveSession;
   private String ownerSid;
   private String uEMAgentVersion;
   private List<String> aVMEndpoints;
   private List<String> trustedDomains;
   private Map<String, String> sidMachineAlias;
   private AgentAddress ipHostNumberCached;
   private String identity;
   private List<String> memberDnOf;
   private boolean emptyOrNoSessions;
   private String adminFolderDn;
   private String serverPoolDn;
   private RDS_DRAIN_MODE_STATE rdsDrainModeState;
   private boolean acceptingConnections;
   private boolean alive;
   private boolean disabledByAdmin;
   private String description;
   private String osVersion;
   private String machineObjectGUID;
   private boolean blockedAgentVersion;

   public MachineState getCurrentState() {
      return currentState;
   }

   public PoolInformation getPoolInformation() {
      return poolInformation;
   }

   public String getCn() {
      return cn;
   }

   public String getName() {
      return name;
   }

   public String getNormalizedItemDn() {
      return normalizedItemDn;
   }

   public boolean isAssigned() {
      return assigned;
   }

   public Set<String> getOwnerSids() {
      return ownerSids;
   }

   public int getErrorCode() {
      return errorCode;
   }

   public Object getManagingDriver() {
      return managingDriver;
   }

   public String getAgentVersion() {
      return agentVersion;
   }

   public String getAgentBuild() {
      return agentBuild;
   }

   public String getRemoteExperienceAgentVersion() {
      return remoteExperienceAgentVersion;
   }

   public String getRemoteExperienceAgentBuild() {
      return remoteExperienceAgentBuild;
   }

   public String getIpHostNumber() {
      return ipHostNumber;
   }

   public int getBrokeredSessions() {
      return brokeredSessions;
   }

   public Integer getMaxSessions() {
      return maxSessions;
   }

   public MessageSecurityHandler.MSSecMode getMsMode() {
      return msMode;
   }

   public Map<String, Object> getAgentUpgradeStatusMap() {
      return agentUpgradeStatusMap;
   }

   public String getPoolFolderDN() {
      return poolFolderDN;
   }

   public SessionInformation getLastActiveSession() {
      return lastActiveSession;
   }

   public String getOwnerSid() {
      return ownerSid;
   }

   public String getUEMAgentVersion() {
      return uEMAgentVersion;
   }

   public List<String> getAVMEndpoints() {
      return aVMEndpoints;
   }

   public List<String> getTrustedDomains() {
      return trustedDomains;
   }

   public Map<String, String> getSidMachineAlias() {
      return sidMachineAlias;
   }

   public AgentAddress getIpHostNumberCached() {
      return ipHostNumberCached;
   }

   public String getIdentity() {
      return identity;
   }

   public List<String> localMemberDnOf() {
      return memberDnOf;
   }

   public boolean isEmptyOrNoSessions() {
      return emptyOrNoSessions;
   }

   public String getAdminFolderDn() {
      return adminFolderDn;
   }

   public String getServerPoolDn() {
      return serverPoolDn;
   }

   public RDS_DRAIN_MODE_STATE getRdsDrainModeState() {
      return rdsDrainModeState;
   }

   public boolean isAcceptingConnections() {
      return acceptingConnections;
   }

   public boolean isAlive() {
      return alive;
   }

   public boolean isDisabledByAdmin() {
      return disabledByAdmin;
   }

   public String getDescription() {
      return description;
   }

   public String getOsVersion() {
      return osVersion;
   }

   public String getMachineObjectGUID() {
      return machineObjectGUID;
   }

   public boolean isBlockedAgentVersion(boolean linuxOnly) {
      return blockedAgentVersion;
   }
}
