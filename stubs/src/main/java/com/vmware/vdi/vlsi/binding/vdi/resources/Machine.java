// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatastorePathId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.SessionId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface Machine extends ManagedObject {
   void assignUsers(MachineId id, UserOrGroupId[] userIds, Future<Void> f);

   void cancelTasks(MachineId[] ids, Future<Void> f);

   void delete(MachineId id, DeleteSpec spec, Future<Void> f);

   void deleteMachines(MachineId[] ids, DeleteSpec spec, Future<Void> f);

   void enterMaintenanceMode(MachineId id, Future<Void> f);

   void enterMaintenanceModeMachines(MachineId[] ids, Future<Void> f);

   void exitMaintenanceMode(MachineId id, Future<Void> f);

   void exitMaintenanceModeMachines(MachineId[] ids, Future<Void> f);

   void get(MachineId id, Future<MachineInfo> f);

   void getInfos(MachineId[] ids, Future<MachineInfo[]> f);

   void getMachineStateCounts(Future<MachineStateCounts> f);

   void getSummaryView(MachineId id, Future<MachineSummaryView> f);

   void getSummaryViews(MachineId[] ids, Future<MachineSummaryView[]> f);

   void rebuild(MachineId id, Future<Void> f);

   void rebuildMachines(MachineId[] ids, Future<Void> f);

   void recover(MachineId id, Future<Void> f);

   void recoverMachines(MachineId[] ids, Future<Void> f);

   void register(RegisterSpec spec, Future<RegisterResult> f);

   void reset(MachineId id, Future<Void> f);

   void resetMachines(MachineId[] ids, Future<Void> f);

   void restart(MachineId id, Future<Void> f);

   void restartMachines(MachineId[] ids, Future<Void> f);

   void unassignUsers(MachineId id, UserOrGroupId[] userIds, Future<Void> f);

   void update(MachineId id, MapEntry[] updates, Future<Void> f);

   void updateMachineAliases(MachineAliasUpdateSpec spec, Future<Void> f);

   public static class DeleteSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean allowDeleteFromMultiDesktops;
      public DatastorePathId archiveDatastorePath;
      public Boolean archivePersistentDisk;
      public Boolean deleteFromDisk;
      public Boolean forceLogoffSession;

      public Boolean getAllowDeleteFromMultiDesktops() {
         return allowDeleteFromMultiDesktops;
      }

      public void setAllowDeleteFromMultiDesktops(Boolean allowDeleteFromMultiDesktops) {
         this.allowDeleteFromMultiDesktops = allowDeleteFromMultiDesktops;
      }

      public DatastorePathId getArchiveDatastorePath() {
         return archiveDatastorePath;
      }

      public void setArchiveDatastorePath(DatastorePathId archiveDatastorePath) {
         this.archiveDatastorePath = archiveDatastorePath;
      }

      public Boolean getArchivePersistentDisk() {
         return archivePersistentDisk;
      }

      public void setArchivePersistentDisk(Boolean archivePersistentDisk) {
         this.archivePersistentDisk = archivePersistentDisk;
      }

      public Boolean getDeleteFromDisk() {
         return deleteFromDisk;
      }

      public void setDeleteFromDisk(Boolean deleteFromDisk) {
         this.deleteFromDisk = deleteFromDisk;
      }

      public Boolean isForceLogoffSession() {
         return forceLogoffSession;
      }

      public void setForceLogoffSession(Boolean forceLogoffSession) {
         this.forceLogoffSession = forceLogoffSession;
      }
   }

   public static class DesktopData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupId accessGroup;
      public String agentBuildNumber;
      public MachineAgentUpgradeInfo agentUpgradeInfo;
      public String agentVersion;
      public String aliases;
      public UserOrGroupId assignedUser;
      public String assignedUserName;
      public String[] assignedUserNames;
      public UserOrGroupId[] assignedUsers;
      public String awsWorkspaceId;
      public String basicState;
      public String dnsName;
      public Boolean held;
      public DesktopId id;
      public String name;
      public String source;
      public String type;
      public String userAssignment;

      public AccessGroupId getAccessGroup() {
         return accessGroup;
      }

      public void setAccessGroup(AccessGroupId accessGroup) {
         this.accessGroup = accessGroup;
      }

      public String getAgentBuildNumber() {
         return agentBuildNumber;
      }

      public void setAgentBuildNumber(String agentBuildNumber) {
         this.agentBuildNumber = agentBuildNumber;
      }

      public MachineAgentUpgradeInfo getAgentUpgradeInfo() {
         return agentUpgradeInfo;
      }

      public void setAgentUpgradeInfo(MachineAgentUpgradeInfo agentUpgradeInfo) {
         this.agentUpgradeInfo = agentUpgradeInfo;
      }

      public String getAgentVersion() {
         return agentVersion;
      }

      public void setAgentVersion(String agentVersion) {
         this.agentVersion = agentVersion;
      }

      public String getAliases() {
         return aliases;
      }

      public void setAliases(String aliases) {
         this.aliases = aliases;
      }

      public UserOrGroupId getAssignedUser() {
         return assignedUser;
      }

      public void setAssignedUser(UserOrGroupId assignedUser) {
         this.assignedUser = assignedUser;
      }

      public String getAssignedUserName() {
         return assignedUserName;
      }

      public void setAssignedUserName(String assignedUserName) {
         this.assignedUserName = assignedUserName;
      }

      public String[] getAssignedUserNames() {
         return assignedUserNames;
      }

      public void setAssignedUserNames(String[] assignedUserNames) {
         this.assignedUserNames = assignedUserNames;
      }

      public UserOrGroupId[] getAssignedUsers() {
         return assignedUsers;
      }

      public void setAssignedUsers(UserOrGroupId[] assignedUsers) {
         this.assignedUsers = assignedUsers;
      }

      public String getAwsWorkspaceId() {
         return awsWorkspaceId;
      }

      public void setAwsWorkspaceId(String awsWorkspaceId) {
         this.awsWorkspaceId = awsWorkspaceId;
      }

      public String getBasicState() {
         return basicState;
      }

      public void setBasicState(String basicState) {
         this.basicState = basicState;
      }

      public String getDnsName() {
         return dnsName;
      }

      public void setDnsName(String dnsName) {
         this.dnsName = dnsName;
      }

      public Boolean getHeld() {
         return held;
      }

      public void setHeld(Boolean held) {
         this.held = held;
      }

      public DesktopId getId() {
         return id;
      }

      public void setId(DesktopId id) {
         this.id = id;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getSource() {
         return source;
      }

      public void setSource(String source) {
         this.source = source;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      public String getUserAssignment() {
         return userAssignment;
      }

      public void setUserAssignment(String userAssignment) {
         this.userAssignment = userAssignment;
      }
   }

   public static class MachineAgentPairingData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String attemptedTheftByBroker;
      public String configuredByBroker;
      public String pairingState;

      public String getAttemptedTheftByBroker() {
         return attemptedTheftByBroker;
      }

      public void setAttemptedTheftByBroker(String attemptedTheftByBroker) {
         this.attemptedTheftByBroker = attemptedTheftByBroker;
      }

      public String getConfiguredByBroker() {
         return configuredByBroker;
      }

      public void setConfiguredByBroker(String configuredByBroker) {
         this.configuredByBroker = configuredByBroker;
      }

      public String getPairingState() {
         return pairingState;
      }

      public void setPairingState(String pairingState) {
         this.pairingState = pairingState;
      }
   }

   public static class MachineAgentUpgradeInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String agentUpgradeErrorMessage;
      public String agentUpgradeResult;
      public String agentUpgradeState;

      public String getAgentUpgradeErrorMessage() {
         return agentUpgradeErrorMessage;
      }

      public void setAgentUpgradeErrorMessage(String agentUpgradeErrorMessage) {
         this.agentUpgradeErrorMessage = agentUpgradeErrorMessage;
      }

      public String getAgentUpgradeResult() {
         return agentUpgradeResult;
      }

      public void setAgentUpgradeResult(String agentUpgradeResult) {
         this.agentUpgradeResult = agentUpgradeResult;
      }

      public String getAgentUpgradeState() {
         return agentUpgradeState;
      }

      public void setAgentUpgradeState(String agentUpgradeState) {
         this.agentUpgradeState = agentUpgradeState;
      }
   }

   public static class MachineAlias extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String alias;
      public UserOrGroupId user;

      public MachineAlias() {
      }

      public MachineAlias(UserOrGroupId user, String alias) {
         this.user = user;
         this.alias = alias;
      }

      public String getAlias() {
         return alias;
      }

      public void setAlias(String alias) {
         this.alias = alias;
      }

      public UserOrGroupId getUser() {
         return user;
      }

      public void setUser(UserOrGroupId user) {
         this.user = user;
      }
   }

   public static class MachineAliasUpdateSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public MachineAlias[] aliases;
      public MachineId id;

      public MachineAlias[] getAliases() {
         return aliases;
      }

      public void setAliases(MachineAlias[] aliases) {
         this.aliases = aliases;
      }

      public MachineId getId() {
         return id;
      }

      public void setId(MachineId id) {
         this.id = id;
      }
   }

   public static class MachineBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupId accessGroup;
      public String agentBuildNumber;
      public MachineAgentUpgradeInfo agentUpgradeInfo;
      public String agentVersion;
      public String aliases;
      public String awsWorkspaceId;
      public String basicState;
      public DesktopId desktop;
      public String desktopName;
      public String dnsName;
      public Boolean held;
      public String name;
      public String operatingSystem;
      public String operatingSystemArchitecture;
      public String refId;
      public String remoteExperienceAgentBuildNumber;
      public String remoteExperienceAgentVersion;
      public String session;
      public String type;
      public UserOrGroupId user;
      public UserOrGroupId[] users;

      public AccessGroupId getAccessGroup() {
         return accessGroup;
      }

      public void setAccessGroup(AccessGroupId accessGroup) {
         this.accessGroup = accessGroup;
      }

      public String getAgentBuildNumber() {
         return agentBuildNumber;
      }

      public void setAgentBuildNumber(String agentBuildNumber) {
         this.agentBuildNumber = agentBuildNumber;
      }

      public MachineAgentUpgradeInfo getAgentUpgradeInfo() {
         return agentUpgradeInfo;
      }

      public void setAgentUpgradeInfo(MachineAgentUpgradeInfo agentUpgradeInfo) {
         this.agentUpgradeInfo = agentUpgradeInfo;
      }

      public String getAgentVersion() {
         return agentVersion;
      }

      public void setAgentVersion(String agentVersion) {
         this.agentVersion = agentVersion;
      }

      public String getAliases() {
         return aliases;
      }

      public void setAliases(String aliases) {
         this.aliases = aliases;
      }

      public String getAwsWorkspaceId() {
         return awsWorkspaceId;
      }

      public void setAwsWorkspaceId(String awsWorkspaceId) {
         this.awsWorkspaceId = awsWorkspaceId;
      }

      public String getBasicState() {
         return basicState;
      }

      public void setBasicState(String basicState) {
         this.basicState = basicState;
      }

      public DesktopId getDesktop() {
         return desktop;
      }

      public void setDesktop(DesktopId desktop) {
         this.desktop = desktop;
      }

      public String getDesktopName() {
         return desktopName;
      }

      public void setDesktopName(String desktopName) {
         this.desktopName = desktopName;
      }

      public String getDnsName() {
         return dnsName;
      }

      public void setDnsName(String dnsName) {
         this.dnsName = dnsName;
      }

      public Boolean getHeld() {
         return held;
      }

      public void setHeld(Boolean held) {
         this.held = held;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getOperatingSystem() {
         return operatingSystem;
      }

      public void setOperatingSystem(String operatingSystem) {
         this.operatingSystem = operatingSystem;
      }

      public String getOperatingSystemArchitecture() {
         return operatingSystemArchitecture;
      }

      public void setOperatingSystemArchitecture(String operatingSystemArchitecture) {
         this.operatingSystemArchitecture = operatingSystemArchitecture;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public String getRemoteExperienceAgentBuildNumber() {
         return remoteExperienceAgentBuildNumber;
      }

      public void setRemoteExperienceAgentBuildNumber(String remoteExperienceAgentBuildNumber) {
         this.remoteExperienceAgentBuildNumber = remoteExperienceAgentBuildNumber;
      }

      public String getRemoteExperienceAgentVersion() {
         return remoteExperienceAgentVersion;
      }

      public void setRemoteExperienceAgentVersion(String remoteExperienceAgentVersion) {
         this.remoteExperienceAgentVersion = remoteExperienceAgentVersion;
      }

      public String getSession() {
         return session;
      }

      public void setSession(String session) {
         this.session = session;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      public UserOrGroupId getUser() {
         return user;
      }

      public void setUser(UserOrGroupId user) {
         this.user = user;
      }

      public UserOrGroupId[] getUsers() {
         return users;
      }

      public void setUsers(UserOrGroupId[] users) {
         this.users = users;
      }
   }

   public static class MachineDetailsView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DesktopData data;
      public DesktopData desktopData;
      public UserOrGroupId groupId;
      public MachineId id;
      public MachineAgentPairingData machineAgentPairingData;
      public ManagedMachineDetailsData managedMachineDetailsData;
      public String refId;
      public MachineSessionData sessionData;

      public DesktopData getData() {
         return data;
      }

      public void setData(DesktopData data) {
         this.data = data;
      }

      public DesktopData getDesktopData() {
         return desktopData;
      }

      public void setDesktopData(DesktopData desktopData) {
         this.desktopData = desktopData;
      }

      public UserOrGroupId getGroupId() {
         return groupId;
      }

      public void setGroupId(UserOrGroupId groupId) {
         this.groupId = groupId;
      }

      public MachineId getId() {
         return id;
      }

      public void setId(MachineId id) {
         this.id = id;
      }

      public MachineAgentPairingData getMachineAgentPairingData() {
         return machineAgentPairingData;
      }

      public void setMachineAgentPairingData(MachineAgentPairingData machineAgentPairingData) {
         this.machineAgentPairingData = machineAgentPairingData;
      }

      public ManagedMachineDetailsData getManagedMachineDetailsData() {
         return managedMachineDetailsData;
      }

      public void setManagedMachineDetailsData(ManagedMachineDetailsData managedMachineDetailsData) {
         this.managedMachineDetailsData = managedMachineDetailsData;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public MachineSessionData getSessionData() {
         return sessionData;
      }

      public void setSessionData(MachineSessionData sessionData) {
         this.sessionData = sessionData;
      }
   }

   public static class MachineInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public MachineBase base;
      public MachineId id;
      public MachineAgentPairingData machineAgentPairingData;
      public ManagedMachineData managedMachineData;
      public MessageSecurityData messageSecurityData;

      public MachineBase getBase() {
         return base;
      }

      public void setBase(MachineBase base) {
         this.base = base;
      }

      public MachineId getId() {
         return id;
      }

      public void setId(MachineId id) {
         this.id = id;
      }

      public MachineAgentPairingData getMachineAgentPairingData() {
         return machineAgentPairingData;
      }

      public void setMachineAgentPairingData(MachineAgentPairingData machineAgentPairingData) {
         this.machineAgentPairingData = machineAgentPairingData;
      }

      public ManagedMachineData getManagedMachineData() {
         return managedMachineData;
      }

      public void setManagedMachineData(ManagedMachineData managedMachineData) {
         this.managedMachineData = managedMachineData;
      }

      public MessageSecurityData getMessageSecurityData() {
         return messageSecurityData;
      }

      public void setMessageSecurityData(MessageSecurityData messageSecurityData) {
         this.messageSecurityData = messageSecurityData;
      }
   }

   public static class MachineNamesView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public MachineBase base;
      public MachineId id;
      public ManagedMachineNamesData managedMachineNamesData;
      public MessageSecurityData messageSecurityData;
      public NamesData namesData;

      public MachineBase getBase() {
         return base;
      }

      public void setBase(MachineBase base) {
         this.base = base;
      }

      public MachineId getId() {
         return id;
      }

      public void setId(MachineId id) {
         this.id = id;
      }

      public ManagedMachineNamesData getManagedMachineNamesData() {
         return managedMachineNamesData;
      }

      public void setManagedMachineNamesData(ManagedMachineNamesData managedMachineNamesData) {
         this.managedMachineNamesData = managedMachineNamesData;
      }

      public MessageSecurityData getMessageSecurityData() {
         return messageSecurityData;
      }

      public void setMessageSecurityData(MessageSecurityData messageSecurityData) {
         this.messageSecurityData = messageSecurityData;
      }

      public NamesData getNamesData() {
         return namesData;
      }

      public void setNamesData(NamesData namesData) {
         this.namesData = namesData;
      }
   }

   public static class MachineSessionData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public SessionId id;
      public String sessionProtocol;
      public UserOrGroupId user;
      public String userName;

      public SessionId getId() {
         return id;
      }

      public void setId(SessionId id) {
         this.id = id;
      }

      public String getSessionProtocol() {
         return sessionProtocol;
      }

      public void setSessionProtocol(String sessionProtocol) {
         this.sessionProtocol = sessionProtocol;
      }

      public UserOrGroupId getUser() {
         return user;
      }

      public void setUser(UserOrGroupId user) {
         this.user = user;
      }

      public String getUserName() {
         return userName;
      }

      public void setUserName(String userName) {
         this.userName = userName;
      }
   }

   public static class MachineStateCounts extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public StateCount unManagedMachineCounts;
      public StateCount vCenterVmCounts;

      public StateCount getUnManagedMachineCounts() {
         return unManagedMachineCounts;
      }

      public void setUnManagedMachineCounts(StateCount unManagedMachineCounts) {
         this.unManagedMachineCounts = unManagedMachineCounts;
      }

      public StateCount getVCenterVmCounts() {
         return vCenterVmCounts;
      }

      public void setVCenterVmCounts(StateCount vCenterVmCounts) {
         this.vCenterVmCounts = vCenterVmCounts;
      }
   }

   public static class MachineStateView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String agentId;
      public String basicState;
      public DesktopId desktop;
      public String dnsName;
      public MachineId id;
      public String ipV4;
      public String ipV6;
      public String machinePowerState;

      public String getAgentId() {
         return agentId;
      }

      public void setAgentId(String agentId) {
         this.agentId = agentId;
      }

      public String getBasicState() {
         return basicState;
      }

      public void setBasicState(String basicState) {
         this.basicState = basicState;
      }

      public DesktopId getDesktop() {
         return desktop;
      }

      public void setDesktop(DesktopId desktop) {
         this.desktop = desktop;
      }

      public String getDnsName() {
         return dnsName;
      }

      public void setDnsName(String dnsName) {
         this.dnsName = dnsName;
      }

      public MachineId getId() {
         return id;
      }

      public void setId(MachineId id) {
         this.id = id;
      }

      public String getIpV4() {
         return ipV4;
      }

      public void setIpV4(String ipV4) {
         this.ipV4 = ipV4;
      }

      public String getIpV6() {
         return ipV6;
      }

      public void setIpV6(String ipV6) {
         this.ipV6 = ipV6;
      }

      public String getMachinePowerState() {
         return machinePowerState;
      }

      public void setMachinePowerState(String machinePowerState) {
         this.machinePowerState = machinePowerState;
      }
   }

   public static class MachineSummaryView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public MachineBase base;
      public MachineId id;
      public MessageSecurityData messageSecurityData;
      public SummaryData summaryData;

      public MachineBase getBase() {
         return base;
      }

      public void setBase(MachineBase base) {
         this.base = base;
      }

      public MachineId getId() {
         return id;
      }

      public void setId(MachineId id) {
         this.id = id;
      }

      public MessageSecurityData getMessageSecurityData() {
         return messageSecurityData;
      }

      public void setMessageSecurityData(MessageSecurityData messageSecurityData) {
         this.messageSecurityData = messageSecurityData;
      }

      public SummaryData getSummaryData() {
         return summaryData;
      }

      public void setSummaryData(SummaryData summaryData) {
         this.summaryData = summaryData;
      }
   }

   public static class ManagedMachineData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String cloneErrorMessage;
      public Calendar cloneErrorTime;
      public Calendar createTime;
      public Boolean inMaintenanceMode;
      public ViewComposerData viewComposerData;
      public VirtualCenterData virtualCenterData;

      public String getCloneErrorMessage() {
         return cloneErrorMessage;
      }

      public void setCloneErrorMessage(String cloneErrorMessage) {
         this.cloneErrorMessage = cloneErrorMessage;
      }

      public Calendar getCloneErrorTime() {
         return cloneErrorTime;
      }

      public void setCloneErrorTime(Calendar cloneErrorTime) {
         this.cloneErrorTime = cloneErrorTime;
      }

      public Calendar getCreateTime() {
         return createTime;
      }

      public void setCreateTime(Calendar createTime) {
         this.createTime = createTime;
      }

      public Boolean getInMaintenanceMode() {
         return inMaintenanceMode;
      }

      public void setInMaintenanceMode(Boolean inMaintenanceMode) {
         this.inMaintenanceMode = inMaintenanceMode;
      }

      public ViewComposerData getViewComposerData() {
         return viewComposerData;
      }

      public void setViewComposerData(ViewComposerData viewComposerData) {
         this.viewComposerData = viewComposerData;
      }

      public VirtualCenterData getVirtualCenterData() {
         return virtualCenterData;
      }

      public void setVirtualCenterData(VirtualCenterData virtualCenterData) {
         this.virtualCenterData = virtualCenterData;
      }
   }

   public static class ManagedMachineDetailsData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String autoRefreshLogOffSetting;
      public String baseImagePath;
      public String baseImageSnapshotPath;
      public String cloneErrorMessage;
      public Calendar cloneErrorTime;
      public Calendar createTime;
      public String[] datastorePaths;
      public String hostName;
      public String imageManagementStreamName;
      public String imageManagementTagName;
      public Boolean inHoldCustomization;
      public Calendar lastMaintenanceTime;
      public Boolean missingInVCenter;
      public NetworkLabelData[] networkLabels;
      public String operation;
      public String operationState;
      public String pendingBaseImagePath;
      public String pendingBaseImageSnapshotPath;
      public String pendingImageManagementStreamName;
      public String pendingImageManagementTagName;
      public String[] persistentDiskRefIds;
      public VirtualCenterId virtualCenter;
      public VirtualDiskData[] virtualDisks;

      public String getAutoRefreshLogOffSetting() {
         return autoRefreshLogOffSetting;
      }

      public void setAutoRefreshLogOffSetting(String autoRefreshLogOffSetting) {
         this.autoRefreshLogOffSetting = autoRefreshLogOffSetting;
      }

      public String getBaseImagePath() {
         return baseImagePath;
      }

      public void setBaseImagePath(String baseImagePath) {
         this.baseImagePath = baseImagePath;
      }

      public String getBaseImageSnapshotPath() {
         return baseImageSnapshotPath;
      }

      public void setBaseImageSnapshotPath(String baseImageSnapshotPath) {
         this.baseImageSnapshotPath = baseImageSnapshotPath;
      }

      public String getCloneErrorMessage() {
         return cloneErrorMessage;
      }

      public void setCloneErrorMessage(String cloneErrorMessage) {
         this.cloneErrorMessage = cloneErrorMessage;
      }

      public Calendar getCloneErrorTime() {
         return cloneErrorTime;
      }

      public void setCloneErrorTime(Calendar cloneErrorTime) {
         this.cloneErrorTime = cloneErrorTime;
      }

      public Calendar getCreateTime() {
         return createTime;
      }

      public void setCreateTime(Calendar createTime) {
         this.createTime = createTime;
      }

      public String[] getDatastorePaths() {
         return datastorePaths;
      }

      public void setDatastorePaths(String[] datastorePaths) {
         this.datastorePaths = datastorePaths;
      }

      public String getHostName() {
         return hostName;
      }

      public void setHostName(String hostName) {
         this.hostName = hostName;
      }

      public String getImageManagementStreamName() {
         return imageManagementStreamName;
      }

      public void setImageManagementStreamName(String imageManagementStreamName) {
         this.imageManagementStreamName = imageManagementStreamName;
      }

      public String getImageManagementTagName() {
         return imageManagementTagName;
      }

      public void setImageManagementTagName(String imageManagementTagName) {
         this.imageManagementTagName = imageManagementTagName;
      }

      public Boolean getInHoldCustomization() {
         return inHoldCustomization;
      }

      public void setInHoldCustomization(Boolean inHoldCustomization) {
         this.inHoldCustomization = inHoldCustomization;
      }

      public Calendar getLastMaintenanceTime() {
         return lastMaintenanceTime;
      }

      public void setLastMaintenanceTime(Calendar lastMaintenanceTime) {
         this.lastMaintenanceTime = lastMaintenanceTime;
      }

      public Boolean getMissingInVCenter() {
         return missingInVCenter;
      }

      public void setMissingInVCenter(Boolean missingInVCenter) {
         this.missingInVCenter = missingInVCenter;
      }

      public NetworkLabelData[] getNetworkLabels() {
         return networkLabels;
      }

      public void setNetworkLabels(NetworkLabelData[] networkLabels) {
         this.networkLabels = networkLabels;
      }

      public String getOperation() {
         return operation;
      }

      public void setOperation(String operation) {
         this.operation = operation;
      }

      public String getOperationState() {
         return operationState;
      }

      public void setOperationState(String operationState) {
         this.operationState = operationState;
      }

      public String getPendingBaseImagePath() {
         return pendingBaseImagePath;
      }

      public void setPendingBaseImagePath(String pendingBaseImagePath) {
         this.pendingBaseImagePath = pendingBaseImagePath;
      }

      public String getPendingBaseImageSnapshotPath() {
         return pendingBaseImageSnapshotPath;
      }

      public void setPendingBaseImageSnapshotPath(String pendingBaseImageSnapshotPath) {
         this.pendingBaseImageSnapshotPath = pendingBaseImageSnapshotPath;
      }

      public String getPendingImageManagementStreamName() {
         return pendingImageManagementStreamName;
      }

      public void setPendingImageManagementStreamName(String pendingImageManagementStreamName) {
         this.pendingImageManagementStreamName = pendingImageManagementStreamName;
      }

      public String getPendingImageManagementTagName() {
         return pendingImageManagementTagName;
      }

      public void setPendingImageManagementTagName(String pendingImageManagementTagName) {
         this.pendingImageManagementTagName = pendingImageManagementTagName;
      }

      public String[] getPersistentDiskRefIds() {
         return persistentDiskRefIds;
      }

      public void setPersistentDiskRefIds(String[] persistentDiskRefIds) {
         this.persistentDiskRefIds = persistentDiskRefIds;
      }

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }

      public VirtualDiskData[] getVirtualDisks() {
         return virtualDisks;
      }

      public void setVirtualDisks(VirtualDiskData[] virtualDisks) {
         this.virtualDisks = virtualDisks;
      }
   }

   public static class ManagedMachineNamesData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] datastorePaths;
      public String hostName;

      public String[] getDatastorePaths() {
         return datastorePaths;
      }

      public void setDatastorePaths(String[] datastorePaths) {
         this.datastorePaths = datastorePaths;
      }

      public String getHostName() {
         return hostName;
      }

      public void setHostName(String hostName) {
         this.hostName = hostName;
      }
   }

   public static class MessageSecurityData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean messageSecurityEnhancedModeSupported;
      public String messageSecurityMode;

      public Boolean getMessageSecurityEnhancedModeSupported() {
         return messageSecurityEnhancedModeSupported;
      }

      public void setMessageSecurityEnhancedModeSupported(Boolean messageSecurityEnhancedModeSupported) {
         this.messageSecurityEnhancedModeSupported = messageSecurityEnhancedModeSupported;
      }

      public String getMessageSecurityMode() {
         return messageSecurityMode;
      }

      public void setMessageSecurityMode(String messageSecurityMode) {
         this.messageSecurityMode = messageSecurityMode;
      }
   }

   public static class NamesData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String desktopName;
      public String userName;
      public String[] userNames;

      public String getDesktopName() {
         return desktopName;
      }

      public void setDesktopName(String desktopName) {
         this.desktopName = desktopName;
      }

      public String getUserName() {
         return userName;
      }

      public void setUserName(String userName) {
         this.userName = userName;
      }

      public String[] getUserNames() {
         return userNames;
      }

      public void setUserNames(String[] userNames) {
         this.userNames = userNames;
      }
   }

   public static class NetworkLabelData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String networkLabelName;
      public String nicName;

      public String getNetworkLabelName() {
         return networkLabelName;
      }

      public void setNetworkLabelName(String networkLabelName) {
         this.networkLabelName = networkLabelName;
      }

      public String getNicName() {
         return nicName;
      }

      public void setNicName(String nicName) {
         this.nicName = nicName;
      }
   }

   public static class PreparedMachineCount extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int available;
      public int connected;
      public int disconnected;
      public int provisioned;

      public int getAvailable() {
         return available;
      }

      public void setAvailable(int available) {
         this.available = available;
      }

      public int getConnected() {
         return connected;
      }

      public void setConnected(int connected) {
         this.connected = connected;
      }

      public int getDisconnected() {
         return disconnected;
      }

      public void setDisconnected(int disconnected) {
         this.disconnected = disconnected;
      }

      public int getProvisioned() {
         return provisioned;
      }

      public void setProvisioned(int provisioned) {
         this.provisioned = provisioned;
      }
   }

   public static class ProblemMachineCount extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int agentDisabled;
      public int agentUnreachable;
      public int alreadyUsed;
      public int blockedAgentVersion;
      public int configError;
      public int domainFailure;
      public int error;
      public int invalidIp;
      public int needReboot;
      public int protocolFailure;
      public int provisioningError;
      public int unassignedUserConnected;
      public int unassignedUserDisconnected;
      public int unknown;

      public int getAgentDisabled() {
         return agentDisabled;
      }

      public void setAgentDisabled(int agentDisabled) {
         this.agentDisabled = agentDisabled;
      }

      public int getAgentUnreachable() {
         return agentUnreachable;
      }

      public void setAgentUnreachable(int agentUnreachable) {
         this.agentUnreachable = agentUnreachable;
      }

      public int getAlreadyUsed() {
         return alreadyUsed;
      }

      public void setAlreadyUsed(int alreadyUsed) {
         this.alreadyUsed = alreadyUsed;
      }

      public int getBlockedAgentVersion() {
         return blockedAgentVersion;
      }

      public void setBlockedAgentVersion(int blockedAgentVersion) {
         this.blockedAgentVersion = blockedAgentVersion;
      }

      public int getConfigError() {
         return configError;
      }

      public void setConfigError(int configError) {
         this.configError = configError;
      }

      public int getDomainFailure() {
         return domainFailure;
      }

      public void setDomainFailure(int domainFailure) {
         this.domainFailure = domainFailure;
      }

      public int getError() {
         return error;
      }

      public void setError(int error) {
         this.error = error;
      }

      public int getInvalidIp() {
         return invalidIp;
      }

      public void setInvalidIp(int invalidIp) {
         this.invalidIp = invalidIp;
      }

      public int getNeedReboot() {
         return needReboot;
      }

      public void setNeedReboot(int needReboot) {
         this.needReboot = needReboot;
      }

      public int getProtocolFailure() {
         return protocolFailure;
      }

      public void setProtocolFailure(int protocolFailure) {
         this.protocolFailure = protocolFailure;
      }

      public int getProvisioningError() {
         return provisioningError;
      }

      public void setProvisioningError(int provisioningError) {
         this.provisioningError = provisioningError;
      }

      public int getUnassignedUserConnected() {
         return unassignedUserConnected;
      }

      public void setUnassignedUserConnected(int unassignedUserConnected) {
         this.unassignedUserConnected = unassignedUserConnected;
      }

      public int getUnassignedUserDisconnected() {
         return unassignedUserDisconnected;
      }

      public void setUnassignedUserDisconnected(int unassignedUserDisconnected) {
         this.unassignedUserDisconnected = unassignedUserDisconnected;
      }

      public int getUnknown() {
         return unknown;
      }

      public void setUnknown(int unknown) {
         this.unknown = unknown;
      }
   }

   public static class RegisterResult extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public MachineId id;
      public String pairingToken;

      public RegisterResult() {
      }

      public RegisterResult(MachineId id, String pairingToken) {
         this.id = id;
         this.pairingToken = pairingToken;
      }

      public MachineId getId() {
         return id;
      }

      public void setId(MachineId id) {
         this.id = id;
      }

      public String getPairingToken() {
         return pairingToken;
      }

      public void setPairingToken(String pairingToken) {
         this.pairingToken = pairingToken;
      }
   }

   public static class RegisterSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DesktopId desktop;
      public String dnsName;
      public String operatingSystem;
      public String source;

      public DesktopId getDesktop() {
         return desktop;
      }

      public void setDesktop(DesktopId desktop) {
         this.desktop = desktop;
      }

      public String getDnsName() {
         return dnsName;
      }

      public void setDnsName(String dnsName) {
         this.dnsName = dnsName;
      }

      public String getOperatingSystem() {
         return operatingSystem;
      }

      public void setOperatingSystem(String operatingSystem) {
         this.operatingSystem = operatingSystem;
      }

      public String getSource() {
         return source;
      }

      public void setSource(String source) {
         this.source = source;
      }
   }

   public static class StateCount extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PreparedMachineCount preparedCount;
      public ProblemMachineCount problemCount;
      public UnderConstructionMachineCount underConstructionCount;

      public PreparedMachineCount getPreparedCount() {
         return preparedCount;
      }

      public void setPreparedCount(PreparedMachineCount preparedCount) {
         this.preparedCount = preparedCount;
      }

      public ProblemMachineCount getProblemCount() {
         return problemCount;
      }

      public void setProblemCount(ProblemMachineCount problemCount) {
         this.problemCount = problemCount;
      }

      public UnderConstructionMachineCount getUnderConstructionCount() {
         return underConstructionCount;
      }

      public void setUnderConstructionCount(UnderConstructionMachineCount underConstructionCount) {
         this.underConstructionCount = underConstructionCount;
      }
   }

   public static class SummaryData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public VirtualCenterId virtualCenter;

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }
   }

   public static class UnderConstructionMachineCount extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int customizing;
      public int deleting;
      public int maintenance;
      public int provisioning;
      public int startupProgress;
      public int validating;
      public int waitForAgent;
      public int waitForHybridDomainJoin;

      public int getCustomizing() {
         return customizing;
      }

      public void setCustomizing(int customizing) {
         this.customizing = customizing;
      }

      public int getDeleting() {
         return deleting;
      }

      public void setDeleting(int deleting) {
         this.deleting = deleting;
      }

      public int getMaintenance() {
         return maintenance;
      }

      public void setMaintenance(int maintenance) {
         this.maintenance = maintenance;
      }

      public int getProvisioning() {
         return provisioning;
      }

      public void setProvisioning(int provisioning) {
         this.provisioning = provisioning;
      }

      public int getStartupProgress() {
         return startupProgress;
      }

      public void setStartupProgress(int startupProgress) {
         this.startupProgress = startupProgress;
      }

      public int getValidating() {
         return validating;
      }

      public void setValidating(int validating) {
         this.validating = validating;
      }

      public int getWaitForAgent() {
         return waitForAgent;
      }

      public void setWaitForAgent(int waitForAgent) {
         this.waitForAgent = waitForAgent;
      }

      public int getWaitForHybridDomainJoin() {
         return waitForHybridDomainJoin;
      }

      public void setWaitForHybridDomainJoin(int waitForHybridDomainJoin) {
         this.waitForHybridDomainJoin = waitForHybridDomainJoin;
      }
   }

   public static class ViewComposerData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String autoRefreshLogOffSetting;
      public String baseImagePath;
      public String baseImageSnapshotPath;
      public String[] datastorePaths;
      public String imageManagementStreamName;
      public String imageManagementTagName;
      public Calendar lastMaintenanceTime;
      public String operation;
      public String operationState;
      public String pendingBaseImagePath;
      public String pendingBaseImageSnapshotPath;
      public String pendingImageManagementStreamName;
      public String pendingImageManagementTagName;
      public String[] persistentDiskRefIds;
      public String persistentDisks;

      public String getAutoRefreshLogOffSetting() {
         return autoRefreshLogOffSetting;
      }

      public void setAutoRefreshLogOffSetting(String autoRefreshLogOffSetting) {
         this.autoRefreshLogOffSetting = autoRefreshLogOffSetting;
      }

      public String getBaseImagePath() {
         return baseImagePath;
      }

      public void setBaseImagePath(String baseImagePath) {
         this.baseImagePath = baseImagePath;
      }

      public String getBaseImageSnapshotPath() {
         return baseImageSnapshotPath;
      }

      public void setBaseImageSnapshotPath(String baseImageSnapshotPath) {
         this.baseImageSnapshotPath = baseImageSnapshotPath;
      }

      public String[] getDatastorePaths() {
         return datastorePaths;
      }

      public void setDatastorePaths(String[] datastorePaths) {
         this.datastorePaths = datastorePaths;
      }

      public String getImageManagementStreamName() {
         return imageManagementStreamName;
      }

      public void setImageManagementStreamName(String imageManagementStreamName) {
         this.imageManagementStreamName = imageManagementStreamName;
      }

      public String getImageManagementTagName() {
         return imageManagementTagName;
      }

      public void setImageManagementTagName(String imageManagementTagName) {
         this.imageManagementTagName = imageManagementTagName;
      }

      public Calendar getLastMaintenanceTime() {
         return lastMaintenanceTime;
      }

      public void setLastMaintenanceTime(Calendar lastMaintenanceTime) {
         this.lastMaintenanceTime = lastMaintenanceTime;
      }

      public String getOperation() {
         return operation;
      }

      public void setOperation(String operation) {
         this.operation = operation;
      }

      public String getOperationState() {
         return operationState;
      }

      public void setOperationState(String operationState) {
         this.operationState = operationState;
      }

      public String getPendingBaseImagePath() {
         return pendingBaseImagePath;
      }

      public void setPendingBaseImagePath(String pendingBaseImagePath) {
         this.pendingBaseImagePath = pendingBaseImagePath;
      }

      public String getPendingBaseImageSnapshotPath() {
         return pendingBaseImageSnapshotPath;
      }

      public void setPendingBaseImageSnapshotPath(String pendingBaseImageSnapshotPath) {
         this.pendingBaseImageSnapshotPath = pendingBaseImageSnapshotPath;
      }

      public String getPendingImageManagementStreamName() {
         return pendingImageManagementStreamName;
      }

      public void setPendingImageManagementStreamName(String pendingImageManagementStreamName) {
         this.pendingImageManagementStreamName = pendingImageManagementStreamName;
      }

      public String getPendingImageManagementTagName() {
         return pendingImageManagementTagName;
      }

      public void setPendingImageManagementTagName(String pendingImageManagementTagName) {
         this.pendingImageManagementTagName = pendingImageManagementTagName;
      }

      public String[] getPersistentDiskRefIds() {
         return persistentDiskRefIds;
      }

      public void setPersistentDiskRefIds(String[] persistentDiskRefIds) {
         this.persistentDiskRefIds = persistentDiskRefIds;
      }

      public String getPersistentDisks() {
         return persistentDisks;
      }

      public void setPersistentDisks(String persistentDisks) {
         this.persistentDisks = persistentDisks;
      }
   }

   public static class VirtualCenterData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String hostname;
      public String inHoldCustomization;
      public Integer memoryMB;
      public String missingInVCenter;
      public NetworkLabelData[] networkLabels;
      public String path;
      public String viewStorageAcceleratorState;
      public VirtualCenterId virtualCenter;
      public VirtualDiskData[] virtualDisks;
      public String virtualMachinePowerState;

      public String getHostname() {
         return hostname;
      }

      public void setHostname(String hostname) {
         this.hostname = hostname;
      }

      public String getInHoldCustomization() {
         return inHoldCustomization;
      }

      public void setInHoldCustomization(String inHoldCustomization) {
         this.inHoldCustomization = inHoldCustomization;
      }

      public Integer getMemoryMB() {
         return memoryMB;
      }

      public void setMemoryMB(Integer memoryMB) {
         this.memoryMB = memoryMB;
      }

      public String getMissingInVCenter() {
         return missingInVCenter;
      }

      public void setMissingInVCenter(String missingInVCenter) {
         this.missingInVCenter = missingInVCenter;
      }

      public NetworkLabelData[] getNetworkLabels() {
         return networkLabels;
      }

      public void setNetworkLabels(NetworkLabelData[] networkLabels) {
         this.networkLabels = networkLabels;
      }

      public String getPath() {
         return path;
      }

      public void setPath(String path) {
         this.path = path;
      }

      public String getViewStorageAcceleratorState() {
         return viewStorageAcceleratorState;
      }

      public void setViewStorageAcceleratorState(String viewStorageAcceleratorState) {
         this.viewStorageAcceleratorState = viewStorageAcceleratorState;
      }

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }

      public VirtualDiskData[] getVirtualDisks() {
         return virtualDisks;
      }

      public void setVirtualDisks(VirtualDiskData[] virtualDisks) {
         this.virtualDisks = virtualDisks;
      }

      public String getVirtualMachinePowerState() {
         return virtualMachinePowerState;
      }

      public void setVirtualMachinePowerState(String virtualMachinePowerState) {
         this.virtualMachinePowerState = virtualMachinePowerState;
      }
   }

   public static class VirtualDiskData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Long capacityMB;
      public String datastorePath;
      public String path;

      public Long getCapacityMB() {
         return capacityMB;
      }

      public void setCapacityMB(Long capacityMB) {
         this.capacityMB = capacityMB;
      }

      public String getDatastorePath() {
         return datastorePath;
      }

      public void setDatastorePath(String datastorePath) {
         this.datastorePath = datastorePath;
      }

      public String getPath() {
         return path;
      }

      public void setPath(String path) {
         this.path = path;
      }
   }
}
