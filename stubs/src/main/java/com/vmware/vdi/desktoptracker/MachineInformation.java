// Stand-in for the product's desktop tracker (no registry serves it): a cache of what the pod's agents report; written from its callers.
package com.vmware.vdi.desktoptracker;

import com.vmware.vdi.commonobjects.AgentAddress;
import com.vmware.vdi.messagesecurity.MessageSecurityHandler;

import com.vmware.vdi.dal.ldap.LDAPObjectStore;
import com.vmware.vdi.dal.ldap.LocalLDAPObjectStoreFactories;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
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

   /**
    * The machine that a machine entry of the directory describes, in the given pool (may be null);
    * null when the directory holds no such entry. Its state and sessions are those its agent
    * last reported, if any.
    */
   static MachineInformation fromEntry(String dn, PoolInformation pool) {
      Map<String, List<Object>> entry = LDAPObjectStore.readEntry(dn);
      if (entry == null) {
         return null;
      }
      List<Object> classes = entry.get("objectclass");
      MachineInformation machine = classes != null && classes.contains(LocalLDAPObjectStoreFactories.PM.getObjectClass())
                                   ? new UnManagedMachineInformation() : new VmInformation();
      machine.poolInformation = pool;
      machine.normalizedItemDn = dn.toLowerCase(Locale.ROOT);
      machine.cn = DesktopTracker.first(entry, "cn");
      machine.name = DesktopTracker.first(entry, "pae-DisplayName");
      machine.description = DesktopTracker.first(entry, "description");
      machine.ipHostNumber = DesktopTracker.first(entry, "ipHostNumber");
      machine.osVersion = DesktopTracker.first(entry, "pae-OSVersion");
      machine.identity = DesktopTracker.first(entry, "pae-MsgSecIdentity");
      machine.adminFolderDn = DesktopTracker.first(entry, "pae-AdminFolderDN");
      machine.machineObjectGUID = LDAPObjectStore.guidOf(dn);
      machine.ownerSids = new HashSet<>();
      List<Object> owners = entry.get("member");
      if (owners != null) {
         for (Object owner : owners) {
            machine.ownerSids.add(String.valueOf(owner));
         }
      }
      machine.assigned = !machine.ownerSids.isEmpty();
      machine.ownerSid = machine.assigned ? machine.ownerSids.iterator().next() : null;
      if (pool != null) {
         machine.serverPoolDn = pool.getNormalizedItemDn();
         machine.poolFolderDN = pool.getAdminFolderDN();
      }
      machine.currentState = DesktopTracker.getInstance().reportedState(dn);
      machine.emptyOrNoSessions = machine.currentState == null || machine.currentState.getSessions().isEmpty();
      machine.agentUpgradeStatusMap = new HashMap<>();
      // No agent has reported a session limit, so none applies.
      machine.maxSessions = Integer.MAX_VALUE;
      machine.sidMachineAlias = new HashMap<>();
      machine.trustedDomains = new ArrayList<>();
      machine.aVMEndpoints = new ArrayList<>();
      machine.memberDnOf = new ArrayList<>();
      if (machine instanceof VmInformation) {
         ((VmInformation) machine).setState(DesktopTracker.first(entry, "pae-VmState"));
      }
      if (machine instanceof UnManagedMachineInformation) {
         ((UnManagedMachineInformation) machine).setServerInDesktopMode(DesktopTracker.isSet(entry, "pae-ServerInDesktopMode"));
      }
      return machine;
   }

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
