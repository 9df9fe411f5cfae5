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
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface Machine extends ManagedObject {
   void assignUsers(@name("id") MachineId id, @name("userIds") UserOrGroupId[] userIds, Future<Void> f);

   void cancelTasks(MachineId[] ids, Future<Void> f);

   void delete(@name("id") MachineId id, @name("spec") DeleteSpec spec, Future<Void> f);

   void deleteMachines(@name("ids") MachineId[] ids, @name("spec") DeleteSpec spec, Future<Void> f);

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

   void unassignUsers(@name("id") MachineId id, @name("userIds") UserOrGroupId[] userIds, Future<Void> f);

   void update(@name("id") MachineId id, @name("updates") MapEntry[] updates, Future<Void> f);

   void updateMachineAliases(MachineAliasUpdateSpec spec, Future<Void> f);

   public static class DeleteSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean allowDeleteFromMultiDesktops;
      public DatastorePathId archiveDatastorePath;
      public Boolean archivePersistentDisk;
      public Boolean deleteFromDisk;
      public Boolean forceLogoffSession;

      public Boolean isForceLogoffSession() {
         return forceLogoffSession;
      }
   }

   public static class DesktopData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupId accessGroup;
      public String agentBuildNumber;
      public MachineAgentUpgradeInfo agentUpgradeInfo;
      public String agentVersion;
      public MachineAlias[] aliases;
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
   }

   public static class MachineAgentPairingData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String attemptedTheftByBroker;
      public String configuredByBroker;
      public String pairingState;

      public void setAttemptedTheftByBroker(String attemptedTheftByBroker) {
         this.attemptedTheftByBroker = attemptedTheftByBroker;
      }

      public void setConfiguredByBroker(String configuredByBroker) {
         this.configuredByBroker = configuredByBroker;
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
   }

   public static class MachineAliasUpdateSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public MachineAlias[] aliases;
      public MachineId id;
   }

   public static class MachineBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupId accessGroup;
      public String agentBuildNumber;
      public MachineAgentUpgradeInfo agentUpgradeInfo;
      public String agentVersion;
      public MachineAlias[] aliases;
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
      public SessionId session;
      public String type;
      public UserOrGroupId user;
      public UserOrGroupId[] users;

      public DesktopId getDesktop() {
         return desktop;
      }

      public void setOperatingSystemArchitecture(String operatingSystemArchitecture) {
         this.operatingSystemArchitecture = operatingSystemArchitecture;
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

      public MachineId getId() {
         return id;
      }

      public void setId(MachineId id) {
         this.id = id;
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

      public void setMachineAgentPairingData(MachineAgentPairingData machineAgentPairingData) {
         this.machineAgentPairingData = machineAgentPairingData;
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

      public void setId(MachineId id) {
         this.id = id;
      }
   }

   public static class MachineSessionData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public SessionId id;
      public String sessionProtocol;
      public UserOrGroupId user;
      public String userName;
   }

   public static class MachineStateCounts extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public StateCount unManagedMachineCounts;
      public StateCount vCenterVmCounts;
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

      public void setId(MachineId id) {
         this.id = id;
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

      public void setId(MachineId id) {
         this.id = id;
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

      public void setImageManagementStreamName(String imageManagementStreamName) {
         this.imageManagementStreamName = imageManagementStreamName;
      }

      public void setImageManagementTagName(String imageManagementTagName) {
         this.imageManagementTagName = imageManagementTagName;
      }

      public void setPendingBaseImagePath(String pendingBaseImagePath) {
         this.pendingBaseImagePath = pendingBaseImagePath;
      }

      public void setPendingBaseImageSnapshotPath(String pendingBaseImageSnapshotPath) {
         this.pendingBaseImageSnapshotPath = pendingBaseImageSnapshotPath;
      }

      public void setPendingImageManagementStreamName(String pendingImageManagementStreamName) {
         this.pendingImageManagementStreamName = pendingImageManagementStreamName;
      }

      public void setPendingImageManagementTagName(String pendingImageManagementTagName) {
         this.pendingImageManagementTagName = pendingImageManagementTagName;
      }
   }

   public static class ManagedMachineNamesData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] datastorePaths;
      public String hostName;
   }

   public static class MessageSecurityData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean messageSecurityEnhancedModeSupported;
      public String messageSecurityMode;
   }

   public static class NamesData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String desktopName;
      public String userName;
      public String[] userNames;
   }

   public static class NetworkLabelData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String networkLabelName;
      public String nicName;
   }

   public static class PreparedMachineCount extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public int available;
      public int connected;
      public int disconnected;
      public int provisioned;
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
   }

   public static class RegisterSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DesktopId desktop;
      public String dnsName;
      public String operatingSystem;
      public String source;
   }

   public static class StateCount extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public PreparedMachineCount preparedCount;
      public ProblemMachineCount problemCount;
      public UnderConstructionMachineCount underConstructionCount;
   }

   public static class SummaryData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public VirtualCenterId virtualCenter;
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

      public void setImageManagementStreamName(String imageManagementStreamName) {
         this.imageManagementStreamName = imageManagementStreamName;
      }

      public void setImageManagementTagName(String imageManagementTagName) {
         this.imageManagementTagName = imageManagementTagName;
      }

      public void setPendingBaseImagePath(String pendingBaseImagePath) {
         this.pendingBaseImagePath = pendingBaseImagePath;
      }

      public void setPendingBaseImageSnapshotPath(String pendingBaseImageSnapshotPath) {
         this.pendingBaseImageSnapshotPath = pendingBaseImageSnapshotPath;
      }

      public void setPendingImageManagementStreamName(String pendingImageManagementStreamName) {
         this.pendingImageManagementStreamName = pendingImageManagementStreamName;
      }

      public void setPendingImageManagementTagName(String pendingImageManagementTagName) {
         this.pendingImageManagementTagName = pendingImageManagementTagName;
      }
   }

   public static class VirtualCenterData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String hostname;
      public Boolean inHoldCustomization;
      public Integer memoryMB;
      public Boolean missingInVCenter;
      public NetworkLabelData[] networkLabels;
      public String path;
      public String viewStorageAcceleratorState;
      public VirtualCenterId virtualCenter;
      public VirtualDiskData[] virtualDisks;
      public String virtualMachinePowerState;
   }

   public static class VirtualDiskData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Long capacityMB;
      public String datastorePath;
      public String path;
   }
}
