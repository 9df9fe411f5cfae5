// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.ADContainerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CustomizationSpecId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatastorePathId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.GlobalEntitlementId;
import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.MachineId;
import com.vmware.vdi.vlsi.binding.vdi.entity.NetworkInterfaceCardId;
import com.vmware.vdi.vlsi.binding.vdi.entity.NetworkLabelId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ResourcePoolId;
import com.vmware.vdi.vlsi.binding.vdi.entity.UserOrGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VmFolderId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VmTemplateId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface Desktop extends ManagedObject {
   void addMachineToManualDesktop(@name("desktopId") DesktopId desktopId, @name("machine") MachineId machine, Future<Void> f);

   void addMachineToSpecifiedNamingDesktop(@name("desktopId") DesktopId desktopId, @name("machine") SpecifiedName machine, Future<Void> f);

   void addMachinesToManualDesktop(@name("desktopId") DesktopId desktopId, @name("machines") MachineId[] machines, Future<Void> f);

   void addMachinesToSpecifiedNamingDesktop(@name("desktopId") DesktopId desktopId, @name("machines") SpecifiedName[] machines, Future<Void> f);

   void applyImage(@name("desktopId") DesktopId desktopId, @name("machines") MachineId[] machines, @name("pendingImage") boolean pendingImage, Future<Void> f);

   void cancelScheduledPushImage(DesktopId desktopId, Future<Void> f);

   void create(DesktopSpec desktopSpec, Future<DesktopId> f);

   void delete(@name("desktopId") DesktopId desktopId, @name("spec") DesktopDeleteSpec spec, Future<Void> f);

   void discoverInstalledApplications(DesktopId desktopId, Future<Application.ApplicationDiscoveryData[]> f);

   void get(DesktopId desktopId, Future<DesktopInfo> f);

   void getByNamingPattern(String namingPattern, Future<DesktopInfo> f);

   void getDetailView(DesktopId desktopId, Future<DesktopDetailView> f);

   void getSummaryView(DesktopId desktopId, Future<DesktopSummaryView> f);

   void getSummaryViews(DesktopId[] desktopIds, Future<DesktopSummaryView[]> f);

   void imageManagementSchedulePushImage(@name("desktopId") DesktopId desktopId, @name("spec") ImageManagementPushImageSpec spec, Future<Void> f);

   void listGECompatibleDesktops(GlobalEntitlementId geId, Future<DesktopSummaryView[]> f);

   void promotePendingImage(DesktopId desktopId, Future<Void> f);

   void rebalance(@name("id") DesktopId id, @name("spec") RebalanceSpec spec, Future<Void> f);

   void recompose(@name("id") DesktopId id, @name("spec") RecomposeSpec spec, Future<Void> f);

   void refresh(@name("id") DesktopId id, @name("spec") RefreshSpec spec, Future<Void> f);

   void removeMachineFromManualDesktop(@name("desktopId") DesktopId desktopId, @name("machine") MachineId machine, Future<Void> f);

   void removeMachinesFromManualDesktop(@name("desktopId") DesktopId desktopId, @name("machines") MachineId[] machines, Future<Void> f);

   void schedulePushImage(@name("desktopId") DesktopId desktopId, @name("spec") PushImageSpec spec, Future<Void> f);

   void update(@name("desktopId") DesktopId desktopId, @name("map") MapEntry[] map, Future<Void> f);

   void validateInstalledApplications(@name("desktopId") DesktopId desktopId, @name("appExePaths") String[] appExePaths, Future<MissingApplicationInstallationData[]> f);

   void validateVmNamesInfo(ManualVirtualMachineDefinition manualVirtualMachineDefinition, Future<ManualVirtualMachineData[]> f);

   public static class AWSCoreDesktopNamesData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String bundleName;
      public String directoryName;

      public void setBundleName(String bundleName) {
         this.bundleName = bundleName;
      }

      public void setDirectoryName(String directoryName) {
         this.directoryName = directoryName;
      }
   }

   public static class AWSCoreDesktopSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String bundleId;
      public String directoryId;
      public AWSCoreWorkspacePowerPolicySettings workspacePowerPolicySettings;

      public void setBundleId(String bundleId) {
         this.bundleId = bundleId;
      }

      public void setDirectoryId(String directoryId) {
         this.directoryId = directoryId;
      }
   }

   public static class AWSCoreWorkspacePowerPolicySettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String runningMode;
      public AWSCoreWorkspaceSchedule[] workspaceSchedules;

      public void setRunningMode(String runningMode) {
         this.runningMode = runningMode;
      }
   }

   public static class AWSCoreWorkspaceSchedule extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] daysOfTheWeek;
      public String name;
      public String resumeTime;
      public String suspendTime;
      public String timezone;

      public String[] getDaysOfTheWeek() {
         return daysOfTheWeek;
      }

      public void setDaysOfTheWeek(String[] daysOfTheWeek) {
         this.daysOfTheWeek = daysOfTheWeek;
      }

      public void setName(String name) {
         this.name = name;
      }

      public void setResumeTime(String resumeTime) {
         this.resumeTime = resumeTime;
      }

      public void setSuspendTime(String suspendTime) {
         this.suspendTime = suspendTime;
      }

      public String getTimezone() {
         return timezone;
      }

      public void setTimezone(String timezone) {
         this.timezone = timezone;
      }
   }

   public static class AdobeFlashSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String quality;
      public String throttling;
   }

   public static class AutomatedDesktopData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CustomizationSettings customizationSettings;
      public PartnerDesktopNamesData partnerDesktopNamesData;
      public PartnerDesktopSettings partnerDesktopSetting;
      public ProvisioningStatusData provisioningStatusData;
      public String provisioningType;
      public UserAssignment userAssignment;
      public VirtualCenterId virtualCenter;
      public VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings;
      public VirtualCenterNamesData virtualCenterNamesData;
      public VirtualCenterProvisioningSettings virtualCenterProvisioningSettings;
      public VirtualMachineNamingSettings vmNamingSettings;

      public UserAssignment getUserAssignment() {
         return userAssignment;
      }
   }

   public static class AutomatedDesktopSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CustomizationSettings customizationSettings;
      public PartnerDesktopSettings partnerDesktopSetting;
      public String provisioningType;
      public UserAssignment userAssignment;
      public VirtualCenterId virtualCenter;
      public VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings;
      public VirtualCenterProvisioningSettings virtualCenterProvisioningSettings;
      public VirtualMachineNamingSpec vmNamingSpec;

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
      }

      public VirtualCenterProvisioningSettings getVirtualCenterProvisioningSettings() {
         return virtualCenterProvisioningSettings;
      }
   }

   public static class BlackoutTime extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] days;
      public String endTime;
      public String startTime;
   }

   public static class CloneprepCustomizationSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public InstantCloneEngineDomainAdministratorId instantCloneEngineDomainAdministrator;
      public String postSynchronizationScriptName;
      public String postSynchronizationScriptParameters;
      public String powerOffScriptName;
      public String powerOffScriptParameters;
      public String primingComputerAccount;
   }

   public static class ComputeProfileSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer coresPerSocket;
      public Integer numCPU;
      public Integer ram;
   }

   public static class CustomizationScriptSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String postSynchronizationScriptName;
      public String postSynchronizationScriptParameters;
      public String powerOffScriptName;
      public String powerOffScriptParameters;
   }

   public static class CustomizationSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ADContainerId adContainer;
      public String adSiteName;
      public CloneprepCustomizationSettings cloneprepCustomizationSettings;
      public CustomizationScriptSettings customizationScriptSettings;
      public String customizationType;
      public String domainAdministrator;
      public Boolean enableSysprepDomainJoin;
      public InstantCloneEngineDomainAdministratorId instantCloneEngineDomainAdministrator;
      public NoCustomizationSettings noCustomizationSettings;
      public Boolean reusePreExistingAccounts;
      public SysprepCustomizationSettings sysprepCustomizationSettings;
   }

   public static class DesktopAssignmentData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean allowMultipleSessionsPerUser;
      public Boolean allowUsersToChooseProtocol;
      public Boolean allowUsersToResetMachines;
      public Boolean cloudAssigned;
      public Boolean cloudManaged;
      public String defaultDisplayProtocol;
      public String displayName;
      public Boolean enableCollaboration;
      public Boolean enableGRIDvGPUs;
      public Boolean enableHTMLAccess;
      public Boolean enabled;
      public GlobalEntitlementId globalEntitlement;
      public String name;
      public Integer numAssignedMachines;
      public Integer numMachines;
      public String operatingSystem;
      public String operatingSystemArchitecture;
      public String renderer3D;
      public String source;
      public String type;
      public String userAssignment;

      public void setAllowMultipleSessionsPerUser(Boolean allowMultipleSessionsPerUser) {
         this.allowMultipleSessionsPerUser = allowMultipleSessionsPerUser;
      }

      public void setAllowUsersToChooseProtocol(Boolean allowUsersToChooseProtocol) {
         this.allowUsersToChooseProtocol = allowUsersToChooseProtocol;
      }

      public void setAllowUsersToResetMachines(Boolean allowUsersToResetMachines) {
         this.allowUsersToResetMachines = allowUsersToResetMachines;
      }

      public void setDefaultDisplayProtocol(String defaultDisplayProtocol) {
         this.defaultDisplayProtocol = defaultDisplayProtocol;
      }

      public void setEnableCollaboration(Boolean enableCollaboration) {
         this.enableCollaboration = enableCollaboration;
      }

      public void setEnableGRIDvGPUs(Boolean enableGRIDvGPUs) {
         this.enableGRIDvGPUs = enableGRIDvGPUs;
      }

      public void setEnableHTMLAccess(Boolean enableHTMLAccess) {
         this.enableHTMLAccess = enableHTMLAccess;
      }

      public void setGlobalEntitlement(GlobalEntitlementId globalEntitlement) {
         this.globalEntitlement = globalEntitlement;
      }

      public void setOperatingSystem(String operatingSystem) {
         this.operatingSystem = operatingSystem;
      }

      public void setOperatingSystemArchitecture(String operatingSystemArchitecture) {
         this.operatingSystemArchitecture = operatingSystemArchitecture;
      }

      public void setRenderer3D(String renderer3D) {
         this.renderer3D = renderer3D;
      }
   }

   public static class DesktopAssignmentView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DesktopAssignmentData desktopAssignmentData;
      public DesktopId id;

      public DesktopAssignmentData getDesktopAssignmentData() {
         return desktopAssignmentData;
      }

      public void setId(DesktopId id) {
         this.id = id;
      }
   }

   public static class DesktopBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupId accessGroup;
      public String description;
      public String displayName;
      public String name;

      public String getDisplayName() {
         return displayName;
      }
   }

   public static class DesktopDeleteSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DatastorePathId archiveDatastorePath;
      public Boolean archivePersistentDisk;
      public Boolean deleteFromDisk;
   }

   public static class DesktopDetailData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] avmEndpoints;
      public Calendar creationTime;
      public String displayName;
      public Boolean enabled;
      public Calendar lastModifiedTime;
      public String name;
      public Integer numMachines;
      public Integer numOfEntitledUsers;
      public String operatingSystem;
      public String operatingSystemArchitecture;
      public String renderer3D;
      public String[] supportedDomains;
      public String type;
      public String uemAgentVersion;
      public String vcenterUrl;
   }

   public static class DesktopDetailView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DesktopDetailData desktopDetailData;
      public DesktopId id;
      public String refId;

      public void setDesktopDetailData(DesktopDetailData desktopDetailData) {
         this.desktopDetailData = desktopDetailData;
      }

      public void setId(DesktopId id) {
         this.id = id;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class DesktopInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AutomatedDesktopData automatedDesktopData;
      public DesktopBase base;
      public DesktopSettings desktopSettings;
      public GlobalEntitlementData globalEntitlementData;
      public DesktopId id;
      public String imageSource;
      public ManualDesktopData manualDesktopData;
      public RDSDesktopData rdsDesktopData;
      public String refId;
      public String source;
      public String type;

      public AutomatedDesktopData getAutomatedDesktopData() {
         return automatedDesktopData;
      }

      public DesktopBase getBase() {
         return base;
      }

      public DesktopSettings getDesktopSettings() {
         return desktopSettings;
      }

      public void setId(DesktopId id) {
         this.id = id;
      }

      public void setImageSource(String imageSource) {
         this.imageSource = imageSource;
      }

      public ManualDesktopData getManualDesktopData() {
         return manualDesktopData;
      }

      public RDSDesktopData getRdsDesktopData() {
         return rdsDesktopData;
      }

      public void setRefId(String refId) {
         this.refId = refId;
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
   }

   public static class DesktopProvisioningView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DesktopBase base;
      public DesktopId id;
      public String operatingSystem;
      public String operatingSystemArchitecture;
      public String provisioningType;
      public String refId;
      public VirtualCenterData virtualCenterData;

      public void setId(DesktopId id) {
         this.id = id;
      }

      public void setOperatingSystem(String operatingSystem) {
         this.operatingSystem = operatingSystem;
      }

      public void setOperatingSystemArchitecture(String operatingSystemArchitecture) {
         this.operatingSystemArchitecture = operatingSystemArchitecture;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class DesktopSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean allowMultipleSessionsPerUser;
      public Boolean allowUsersToChooseMachine;
      public String categoryFolderName;
      public Boolean clientRestrictions;
      public Boolean cloudAssigned;
      public Boolean cloudManaged;
      public String[] connectionServerRestrictions;
      public Boolean deleting;
      public Boolean displayAssignedMachineName;
      public Boolean displayMachineAlias;
      public DisplayProtocolSettings displayProtocolSettings;
      public Boolean enabled;
      public AdobeFlashSettings flashSettings;
      public LogoffSettings logoffSettings;
      public MirageConfigurationOverrides mirageConfigurationOverrides;
      public String[] shortcutLocations;
      public String supportedSessionType;

      public Boolean getAllowMultipleSessionsPerUser() {
         return allowMultipleSessionsPerUser;
      }

      public Boolean getAllowUsersToChooseMachine() {
         return allowUsersToChooseMachine;
      }

      public DisplayProtocolSettings getDisplayProtocolSettings() {
         return displayProtocolSettings;
      }

      public LogoffSettings getLogoffSettings() {
         return logoffSettings;
      }
   }

   public static class DesktopSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AutomatedDesktopSpec automatedDesktopSpec;
      public DesktopBase base;
      public DesktopSettings desktopSettings;
      public GlobalEntitlementData globalEntitlementData;
      public ManualDesktopSpec manualDesktopSpec;
      public RdsDesktopSpec rdsDesktopSpec;
      public String type;

      public AutomatedDesktopSpec getAutomatedDesktopSpec() {
         return automatedDesktopSpec;
      }

      public RdsDesktopSpec getRdsDesktopSpec() {
         return rdsDesktopSpec;
      }
   }

   public static class DesktopSummaryData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupId accessGroup;
      public Boolean allowMultipleAssignments;
      public Integer applicationCount;
      public String categoryFolderName;
      public Boolean cloudAssigned;
      public Boolean cloudBrokered;
      public Boolean cloudManaged;
      public Boolean deleting;
      public String displayName;
      public Boolean enableAppRemoting;
      public Boolean enabled;
      public FarmId farm;
      public GlobalEntitlementId globalEntitlement;
      public String globalEntitlementName;
      public String imageSource;
      public String lastProvisioningError;
      public String name;
      public Integer numApplicationSessions;
      public Integer numMachines;
      public int numSessions;
      public Boolean provisioningEnabled;
      public String source;
      public String[] supportedDomains;
      public String supportedSessionType;
      public String type;
      public String userAssignment;
      public int userGroupCount;
      public VirtualCenterId virtualCenter;

      public void setAllowMultipleAssignments(Boolean allowMultipleAssignments) {
         this.allowMultipleAssignments = allowMultipleAssignments;
      }

      public void setApplicationCount(Integer applicationCount) {
         this.applicationCount = applicationCount;
      }

      public void setCategoryFolderName(String categoryFolderName) {
         this.categoryFolderName = categoryFolderName;
      }

      public void setFarm(FarmId farm) {
         this.farm = farm;
      }

      public void setGlobalEntitlement(GlobalEntitlementId globalEntitlement) {
         this.globalEntitlement = globalEntitlement;
      }

      public void setGlobalEntitlementName(String globalEntitlementName) {
         this.globalEntitlementName = globalEntitlementName;
      }

      public void setImageSource(String imageSource) {
         this.imageSource = imageSource;
      }

      public void setLastProvisioningError(String lastProvisioningError) {
         this.lastProvisioningError = lastProvisioningError;
      }

      public String getName() {
         return name;
      }

      public void setNumApplicationSessions(Integer numApplicationSessions) {
         this.numApplicationSessions = numApplicationSessions;
      }

      public void setNumSessions(int numSessions) {
         this.numSessions = numSessions;
      }

      public void setSupportedDomains(String[] supportedDomains) {
         this.supportedDomains = supportedDomains;
      }

      public String getType() {
         return type;
      }

      public String getUserAssignment() {
         return userAssignment;
      }

      public void setUserGroupCount(int userGroupCount) {
         this.userGroupCount = userGroupCount;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }
   }

   public static class DesktopSummaryView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DesktopSummaryData desktopSummaryData;
      public DesktopId id;
      public String refId;

      public DesktopSummaryData getDesktopSummaryData() {
         return desktopSummaryData;
      }

      public void setDesktopSummaryData(DesktopSummaryData desktopSummaryData) {
         this.desktopSummaryData = desktopSummaryData;
      }

      public DesktopId getId() {
         return id;
      }

      public void setId(DesktopId id) {
         this.id = id;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }
   }

   public static class DisplayProtocolSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean allowUsersToChooseProtocol;
      public String defaultDisplayProtocol;
      public Boolean enableCollaboration;
      public Boolean enableHTMLAccess;
      public Boolean enablePcoipUltraProtocol;
      public PCoIPDisplaySettings pcoipDisplaySettings;
      public String[] supportedDisplayProtocols;

      public Boolean isAllowUsersToChooseProtocol() {
         return allowUsersToChooseProtocol;
      }

      public String getDefaultDisplayProtocol() {
         return defaultDisplayProtocol;
      }

      public Boolean getEnableCollaboration() {
         return enableCollaboration;
      }

      public PCoIPDisplaySettings getPcoipDisplaySettings() {
         return pcoipDisplaySettings;
      }

      public String[] getSupportedDisplayProtocols() {
         return supportedDisplayProtocols;
      }
   }

   public static class GlobalEntitlementData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public GlobalEntitlementId globalEntitlement;
      public String globalEntitlementName;

      public GlobalEntitlementId getGlobalEntitlement() {
         return globalEntitlement;
      }

      public void setGlobalEntitlement(GlobalEntitlementId globalEntitlement) {
         this.globalEntitlement = globalEntitlement;
      }

      public void setGlobalEntitlementName(String globalEntitlementName) {
         this.globalEntitlementName = globalEntitlementName;
      }
   }

   public static class ImageManagementPushImageSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ImageManagementStreamId imageManagementStream;
      public ImageManagementTagId imageManagementTag;
      public PushImageSettings settings;
   }

   public static class InstantCloneProvisioningStatusData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String instantCloneCurrentImageState;
      public String instantClonePendingImageState;
      public String operation;
      public ComputeProfileSpec pendingComputeProfile;
      public String pendingImageError;
      public ImageManagementStreamId pendingImageManagementStream;
      public String pendingImageManagementStreamName;
      public ImageManagementTagId pendingImageManagementTag;
      public String pendingImageManagementTagName;
      public BaseImageVmId pendingImageParentVm;
      public String pendingImageParentVmPath;
      public Integer pendingImageProgress;
      public BaseImageSnapshotId pendingImageSnapshot;
      public String pendingImageSnapshotPath;
      public PushImageSettings pushImageSettings;

      public void setInstantCloneCurrentImageState(String instantCloneCurrentImageState) {
         this.instantCloneCurrentImageState = instantCloneCurrentImageState;
      }

      public void setInstantClonePendingImageState(String instantClonePendingImageState) {
         this.instantClonePendingImageState = instantClonePendingImageState;
      }

      public void setOperation(String operation) {
         this.operation = operation;
      }

      public void setPendingImageError(String pendingImageError) {
         this.pendingImageError = pendingImageError;
      }

      public void setPendingImageProgress(Integer pendingImageProgress) {
         this.pendingImageProgress = pendingImageProgress;
      }
   }

   public static class LogoffSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean allowMultipleSessionsPerUser;
      public Boolean allowUsersToResetMachines;
      public Integer automaticLogoffMinutes;
      public String automaticLogoffPolicy;
      public String deleteOrRefreshMachineAfterLogoff;
      public Integer emptySessionTimeoutMinutes;
      public String emptySessionTimeoutPolicy;
      public Boolean logoffAfterTimeout;
      public String powerPolicy;
      public Integer preLaunchSessionTimeoutMinutes;
      public String preLaunchSessionTimeoutPolicy;
      public String refreshOsDiskAfterLogoff;
      public Integer refreshPeriodDaysForReplicaOsDisk;
      public Integer refreshThresholdPercentageForReplicaOsDisk;
      public String sessionTimeoutPolicy;
      public String usedVMPolicy;

      public Boolean isAllowUsersToResetMachines() {
         return allowUsersToResetMachines;
      }
   }

   public static class ManualDesktopData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String source;
      public UserAssignment userAssignment;
      public ViewStorageAcceleratorSettings viewStorageAcceleratorSettings;
      public VirtualCenterId virtualCenter;
      public VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings;

      public UserAssignment getUserAssignment() {
         return userAssignment;
      }
   }

   public static class ManualDesktopSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public MachineId[] machines;
      public String source;
      public UserAssignment userAssignment;
      public ViewStorageAcceleratorSettings viewStorageAcceleratorSettings;
      public VirtualCenterId virtualCenter;
      public VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings;
   }

   public static class ManualVirtualMachineData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] manualVirtualMachineErrors;
      public String sid;
      public String userName;
      public String vmName;

      public void setManualVirtualMachineErrors(String[] manualVirtualMachineErrors) {
         this.manualVirtualMachineErrors = manualVirtualMachineErrors;
      }

      public void setSid(String sid) {
         this.sid = sid;
      }

      public void setUserName(String userName) {
         this.userName = userName;
      }

      public void setVmName(String vmName) {
         this.vmName = vmName;
      }
   }

   public static class ManualVirtualMachineDefinition extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DesktopId id;
      public Boolean isNonPersistentDesktop;
      public ManualVirtualMachinesSpec[] manualVirtualMachinesSpec;

      public DesktopId getId() {
         return id;
      }
   }

   public static class ManualVirtualMachinesSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String machineName;
      public String userName;

      public String getMachineName() {
         return machineName;
      }

      public String getUserName() {
         return userName;
      }
   }

   public static class MirageConfigurationOverrides extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean enabled;
      public Boolean overrideGlobalSetting;
      public String url;
   }

   public static class MissingApplicationInstallationData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String applicationExePath;
      public String[] machineNames;
   }

   public static class NetworkInterfaceCardSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public NetworkLabelAssignmentSpec[] networkLabelAssignmentSpecs;
      public NetworkInterfaceCardId nic;

      public NetworkLabelAssignmentSpec[] getNetworkLabelAssignmentSpecs() {
         return networkLabelAssignmentSpecs;
      }

      public NetworkInterfaceCardId getNic() {
         return nic;
      }
   }

   public static class NetworkLabelAssignmentSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean enabled;
      public Integer maxLabel;
      public String maxLabelType;
      public NetworkLabelId networkLabel;

      public Boolean isEnabled() {
         return enabled;
      }

      public Integer getMaxLabel() {
         return maxLabel;
      }

      public String getMaxLabelType() {
         return maxLabelType;
      }

      public NetworkLabelId getNetworkLabel() {
         return networkLabel;
      }
   }

   public static class NoCustomizationSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean doNotPowerOnVMsAfterCreation;
   }

   public static class NonPersistentDiskSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String diskDriveLetter;
      public Integer diskSizeMB;
      public Boolean redirectDisposableFiles;
   }

   public static class PCoIPDisplaySettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean enableGRIDvGPUs;
      public Integer maxNumberOfMonitors;
      public String maxResolutionOfAnyOneMonitor;
      public String renderer3D;
      public String vGPUGridProfile;
      public Long vRamSizeKB;
      public Integer vRamSizeMB;

      public void setMaxNumberOfMonitors(Integer maxNumberOfMonitors) {
         this.maxNumberOfMonitors = maxNumberOfMonitors;
      }

      public void setMaxResolutionOfAnyOneMonitor(String maxResolutionOfAnyOneMonitor) {
         this.maxResolutionOfAnyOneMonitor = maxResolutionOfAnyOneMonitor;
      }

      public void setRenderer3D(String renderer3D) {
         this.renderer3D = renderer3D;
      }

      public void setVRamSizeKB(Long vRamSizeKB) {
         this.vRamSizeKB = vRamSizeKB;
      }
   }

   public static class PartnerDesktopNamesData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AWSCoreDesktopNamesData awsCoreDesktopNamesData;
   }

   public static class PartnerDesktopSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AWSCoreDesktopSettings awsCoreDesktopSettings;
      public String capacityProviderId;

      public void setCapacityProviderId(String capacityProviderId) {
         this.capacityProviderId = capacityProviderId;
      }
   }

   public static class PatternNamingSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer maxNumberOfMachines;
      public Integer minNumberOfMachines;
      public String namingPattern;
      public Integer numberOfSpareMachines;
      public String provisioningTime;
   }

   public static class PersistentDiskSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String diskDriveLetter;
      public Integer diskSizeMB;
      public VirtualCenterDatastoreSettings[] persistentDiskDatastores;
      public Boolean redirectWindowsProfile;
      public Boolean useSeparateDatastoresPersistentAndOSDisks;
   }

   public static class ProvisioningStatusData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public InstantCloneProvisioningStatusData instantCloneProvisioningStatusData;
      public String lastProvisioningError;
      public Calendar lastProvisioningErrorTime;

      public void setLastProvisioningError(String lastProvisioningError) {
         this.lastProvisioningError = lastProvisioningError;
      }

      public void setLastProvisioningErrorTime(Calendar lastProvisioningErrorTime) {
         this.lastProvisioningErrorTime = lastProvisioningErrorTime;
      }
   }

   public static class PushImageSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean addVirtualTPM;
      public String logoffSetting;
      public Calendar startTime;
      public Boolean stopOnFirstError;

      public void setLogoffSetting(String logoffSetting) {
         this.logoffSetting = logoffSetting;
      }

      public void setStartTime(Calendar startTime) {
         this.startTime = startTime;
      }

      public void setStopOnFirstError(Boolean stopOnFirstError) {
         this.stopOnFirstError = stopOnFirstError;
      }
   }

   public static class PushImageSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ComputeProfileSpec computeProfile;
      public MachineId[] machines;
      public BaseImageVmId parentVm;
      public Boolean selectivePushImage;
      public PushImageSettings settings;
      public BaseImageSnapshotId snapshot;

      public PushImageSpec() {
      }

      public PushImageSpec(BaseImageVmId parentVm, BaseImageSnapshotId snapshot, PushImageSettings settings, Boolean selectivePushImage, MachineId[] machines, ComputeProfileSpec computeProfile) {
         this.parentVm = parentVm;
         this.snapshot = snapshot;
         this.settings = settings;
         this.selectivePushImage = selectivePushImage;
         this.machines = machines;
         this.computeProfile = computeProfile;
      }
   }

   public static class RDSDesktopData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean cloudBrokered;
      public FarmId farm;

      public FarmId getFarm() {
         return farm;
      }
   }

   public static class RdsDesktopSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean cloudBrokered;
      public FarmId farm;

      public Boolean getCloudBrokered() {
         return cloudBrokered;
      }

      public FarmId getFarm() {
         return farm;
      }
   }

   public static class RebalanceSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;
   }

   public static class RecomposeSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;
   }

   public static class RefreshSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;
   }

   public static class SpaceReclamationSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean reclaimVmDiskSpace;
      public Long reclamationThresholdGB;
   }

   public static class SpecificNamingSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer numMachines;
      public Integer numUnassignedMachinesKeptPoweredOn;
      public SpecifiedName[] specifiedNames;
      public Boolean startMachinesInMaintenanceMode;
   }

   public static class SpecificNamingSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer numUnassignedMachinesKeptPoweredOn;
      public SpecifiedName[] specifiedNames;
      public Boolean startMachinesInMaintenanceMode;
   }

   public static class SpecifiedName extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer length;
      public UserOrGroupId user;
      public String vmName;
   }

   public static class SysprepCustomizationSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CustomizationSpecId customizationSpec;
   }

   public static class UserAssignment extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean allowMultipleAssignments;
      public Boolean automaticAssignment;
      public String userAssignment;

      public String getUserAssignment() {
         return userAssignment;
      }
   }

   public static class ViewComposerStorageSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public NonPersistentDiskSettings nonPersistentDiskSettings;
      public PersistentDiskSettings persistentDiskSettings;
      public DatastoreId replicaDiskDatastore;
      public SpaceReclamationSettings spaceReclamationSettings;
      public Boolean useNativeSnapshots;
      public Boolean useSeparateDatastoresReplicaAndOSDisks;

      public Boolean isUseSeparateDatastoresReplicaAndOSDisks() {
         return useSeparateDatastoresReplicaAndOSDisks;
      }
   }

   public static class ViewStorageAcceleratorSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public BlackoutTime[] blackoutTimes;
      public Integer regenerateViewStorageAcceleratorDays;
      public Boolean useViewStorageAccelerator;
      public String viewComposerDiskTypes;
   }

   public static class VirtualCenterData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ImageManagementStreamId imageManagementStream;
      public ImageManagementTagId imageManagementTag;
      public String parentVmMoid;
      public String parentVmPath;
      public String pendingImageManagementStream;
      public String pendingImageManagementTag;
      public String pendingImageParentVmMoid;
      public String pendingImageParentVmPath;
      public String pendingImageSnapshotMoid;
      public String pendingImageSnapshotPath;
      public String snapshotMoid;
      public String snapshotPath;
      public String templateMoid;
      public String templatePath;
      public VirtualCenterId virtualCenter;
   }

   public static class VirtualCenterDatastoreSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DatastoreId datastore;
      public Boolean sdrsCluster;
      public String storageOvercommit;

      public DatastoreId getDatastore() {
         return datastore;
      }

      public String getStorageOvercommit() {
         return storageOvercommit;
      }
   }

   public static class VirtualCenterManagedCommonSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String transparentPageSharingScope;
   }

   public static class VirtualCenterNamesData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String customizationSpecName;
      public String datacenterPath;
      public String[] datastorePaths;
      public String hostOrClusterPath;
      public String imageManagementStreamName;
      public String imageManagementTagName;
      public String[] networkLabelNames;
      public String[] nicNames;
      public String parentVmPath;
      public String[] persistentDiskDatastorePaths;
      public String replicaDiskDatastorePath;
      public String resourcePoolPath;
      public String sdrsClusterPath;
      public String snapshotPath;
      public String templatePath;
      public String vmFolderPath;
   }

   public static class VirtualCenterNetworkingSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public NetworkInterfaceCardSettings[] nics;
   }

   public static class VirtualCenterProvisioningData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ComputeProfileSpec computeProfile;
      public DatacenterId datacenter;
      public HostOrClusterId hostOrCluster;
      public ImageManagementStreamId imageManagementStream;
      public ImageManagementTagId imageManagementTag;
      public BaseImageVmId parentVm;
      public ResourcePoolId resourcePool;
      public BaseImageSnapshotId snapshot;
      public VmTemplateId template;
      public VmFolderId vmFolder;

      public ImageManagementStreamId getImageManagementStream() {
         return imageManagementStream;
      }

      public ImageManagementTagId getImageManagementTag() {
         return imageManagementTag;
      }

      public BaseImageVmId getParentVm() {
         return parentVm;
      }

      public void setParentVm(BaseImageVmId parentVm) {
         this.parentVm = parentVm;
      }

      public BaseImageSnapshotId getSnapshot() {
         return snapshot;
      }

      public void setSnapshot(BaseImageSnapshotId snapshot) {
         this.snapshot = snapshot;
      }

      public void setTemplate(VmTemplateId template) {
         this.template = template;
      }
   }

   public static class VirtualCenterProvisioningSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean addVirtualTPM;
      public Boolean enableProvisioning;
      public Integer minReadyVMsOnVComposerMaintenance;
      public Boolean stopProvisioningOnError;
      public VirtualCenterNetworkingSettings virtualCenterNetworkingSettings;
      public VirtualCenterProvisioningData virtualCenterProvisioningData;
      public VirtualCenterStorageSettings virtualCenterStorageSettings;

      public VirtualCenterProvisioningData getVirtualCenterProvisioningData() {
         return virtualCenterProvisioningData;
      }
   }

   public static class VirtualCenterStorageSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public VirtualCenterDatastoreSettings[] datastores;
      public Boolean useVSan;
      public ViewComposerStorageSettings viewComposerStorageSettings;
      public ViewStorageAcceleratorSettings viewStorageAcceleratorSettings;
   }

   public static class VirtualMachineNamingSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String namingMethod;
      public PatternNamingSettings patternNamingSettings;
      public SpecificNamingSettings specificNamingSettings;
   }

   public static class VirtualMachineNamingSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String namingMethod;
      public PatternNamingSettings patternNamingSettings;
      public SpecificNamingSpec specificNamingSpec;
   }
}
