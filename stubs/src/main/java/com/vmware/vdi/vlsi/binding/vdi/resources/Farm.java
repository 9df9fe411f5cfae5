// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.ADContainerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CustomizationSpecId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatacenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.FarmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.NetworkInterfaceCardId;
import com.vmware.vdi.vlsi.binding.vdi.entity.NetworkLabelId;
import com.vmware.vdi.vlsi.binding.vdi.entity.RDSServerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ResourcePoolId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VmFolderId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface Farm extends ManagedObject {
   void addRDSServers(@name("farmId") FarmId farmId, @name("rdsServerIds") RDSServerId[] rdsServerIds, Future<Void> f);

   void applyImage(@name("farmId") FarmId farmId, @name("rdsServers") RDSServerId[] rdsServers, @name("pendingImage") boolean pendingImage, Future<Void> f);

   void cancelScheduleMaintenance(@name("farmId") FarmId farmId, @name("mode") String mode, Future<Void> f);

   void create(FarmSpec spec, Future<FarmId> f);

   void delete(FarmId farmId, Future<Void> f);

   void discoverInstalledApplications(FarmId farmId, Future<Application.ApplicationDiscoveryData[]> f);

   void get(FarmId farmId, Future<FarmInfo> f);

   void getByNamingPattern(String namingPattern, Future<FarmInfo> f);

   void getSummaryView(FarmId farmId, Future<FarmSummaryView> f);

   void imageManagementScheduleMaintenance(@name("farmId") FarmId farmId, @name("spec") MaintenanceSpec spec, Future<Void> f);

   void promotePendingImage(FarmId farmId, Future<Void> f);

   void recompose(@name("farmId") FarmId farmId, @name("spec") RecomposeSpec spec, Future<Void> f);

   void removeRDSServers(@name("farmId") FarmId farmId, @name("rdsServerIds") RDSServerId[] rdsServerIds, Future<Void> f);

   void scheduleMaintenance(@name("farmId") FarmId farmId, @name("spec") MaintenanceSpec spec, Future<Void> f);

   void update(@name("farmId") FarmId farmId, @name("updateMap") MapEntry[] updateMap, Future<Void> f);

   void validateInstalledApplications(@name("farmId") FarmId farmId, @name("appExePaths") String[] appExePaths, Future<MissingApplicationInstallationData[]> f);

   public static class AutomatedFarmData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CustomizationSettings customizationSettings;
      public ProvisioningStatusData provisioningStatusData;
      public String provisioningType;
      public RDSServerMaxSessionsData rdsServerMaxSessionsData;
      public RDSServerNamingSettings rdsServerNamingSettings;
      public VirtualCenterId virtualCenter;
      public VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings;
      public VirtualCenterNamesData virtualCenterNamesData;
      public VirtualCenterProvisioningSettings virtualCenterProvisioningSettings;

      public String getProvisioningType() {
         return provisioningType;
      }

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
      }
   }

   public static class AutomatedFarmSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CustomizationSettings customizationSettings;
      public String provisioningType;
      public RDSServerMaxSessionsData rdsServerMaxSessionsData;
      public RDSServerNamingSpec rdsServerNamingSpec;
      public VirtualCenterId virtualCenter;
      public VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings;
      public VirtualCenterProvisioningSettings virtualCenterProvisioningSettings;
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
      public Boolean reusePreExistingAccounts;
      public SysprepCustomizationSettings sysprepCustomizationSettings;
   }

   public static class DisplayProtocolSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean allowDisplayProtocolOverride;
      public Boolean allowUsersToChooseProtocol;
      public String defaultDisplayProtocol;
      public Boolean enableCollaboration;
      public Boolean enableGRIDvGPUs;
      public Boolean enableHTMLAccess;
      public String vGPUGridProfile;

      public Boolean getAllowDisplayProtocolOverride() {
         return allowDisplayProtocolOverride;
      }

      public Boolean isAllowUsersToChooseProtocol() {
         return allowUsersToChooseProtocol;
      }

      public String getDefaultDisplayProtocol() {
         return defaultDisplayProtocol;
      }

      public void setVGPUGridProfile(String vGPUGridProfile) {
         this.vGPUGridProfile = vGPUGridProfile;
      }
   }

   public static class FarmData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AccessGroupId accessGroup;
      public String accessGroupName;
      public String appVolumesManagerGuid;
      public Integer applicationCount;
      public Boolean deleting;
      public String description;
      public DesktopId desktop;
      public String desktopName;
      public String displayName;
      public DisplayProtocolSettings displayProtocolSettings;
      public Boolean enabled;
      public String imageSource;
      public LoadBalancingSettings lbSettings;
      public String maxSessionsType;
      public Long maximumNumberOfSessions;
      public MirageConfigurationOverrides mirageConfigurationOverrides;
      public String name;
      public Boolean provisioningEnabled;
      public Integer rdsServerCount;
      public Integer serverErrorThreshold;
      public SessionSettings settings;
      public String source;
      public String type;

      public AccessGroupId getAccessGroup() {
         return accessGroup;
      }

      public DisplayProtocolSettings getDisplayProtocolSettings() {
         return displayProtocolSettings;
      }

      public void setImageSource(String imageSource) {
         this.imageSource = imageSource;
      }
   }

   public static class FarmInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AutomatedFarmData automatedFarmData;
      public FarmData data;
      public FarmId id;
      public String imageSource;
      public String refId;
      public String source;
      public String type;

      public AutomatedFarmData getAutomatedFarmData() {
         return automatedFarmData;
      }

      public FarmData getData() {
         return data;
      }

      public void setImageSource(String imageSource) {
         this.imageSource = imageSource;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public String getType() {
         return type;
      }
   }

   public static class FarmProvisioningBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String displayName;
      public String name;
   }

   public static class FarmProvisioningView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public FarmProvisioningBase base;
      public FarmId id;
      public String operatingSystem;
      public String operatingSystemArchitecture;
      public String provisioningType;
      public VirtualCenterData virtualCenterData;

      public void setId(FarmId id) {
         this.id = id;
      }

      public void setOperatingSystem(String operatingSystem) {
         this.operatingSystem = operatingSystem;
      }

      public void setOperatingSystemArchitecture(String operatingSystemArchitecture) {
         this.operatingSystemArchitecture = operatingSystemArchitecture;
      }
   }

   public static class FarmSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AutomatedFarmSpec automatedFarmSpec;
      public FarmData data;
      public ManualFarmSpec manualFarmSpec;
      public String type;

      public AutomatedFarmSpec getAutomatedFarmSpec() {
         return automatedFarmSpec;
      }

      public FarmData getData() {
         return data;
      }
   }

   public static class FarmSummaryView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public FarmData data;
      public FarmId id;
   }

   public static class ImageMaintenanceSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public BaseImageVmId parentVm;
      public BaseImageSnapshotId snapshot;

      public ImageMaintenanceSettings() {
      }

      public ImageMaintenanceSettings(BaseImageVmId parentVm, BaseImageSnapshotId snapshot) {
         this.parentVm = parentVm;
         this.snapshot = snapshot;
      }
   }

   public static class ImageManagementMaintenanceSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ImageManagementStreamId imageManagementStream;
      public ImageManagementTagId imageManagementTag;
   }

   public static class InstantCloneProvisioningStatusData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String instantCloneCurrentImageState;
      public String instantClonePendingImageState;
      public String operation;
      public Calendar operationTime;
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
      public ScheduledMaintenanceData scheduledMaintenanceData;

      public void setInstantCloneCurrentImageState(String instantCloneCurrentImageState) {
         this.instantCloneCurrentImageState = instantCloneCurrentImageState;
      }

      public void setInstantClonePendingImageState(String instantClonePendingImageState) {
         this.instantClonePendingImageState = instantClonePendingImageState;
      }

      public void setOperation(String operation) {
         this.operation = operation;
      }

      public void setOperationTime(Calendar operationTime) {
         this.operationTime = operationTime;
      }

      public void setPendingImageError(String pendingImageError) {
         this.pendingImageError = pendingImageError;
      }

      public void setPendingImageProgress(Integer pendingImageProgress) {
         this.pendingImageProgress = pendingImageProgress;
      }
   }

   public static class LoadBalancingMetricsSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer cpuThreshold;
      public Integer diskQueueLengthThreshold;
      public Integer diskReadLatencyThreshold;
      public Integer diskWriteLatencyThreshold;
      public Boolean includeSessionCount;
      public Integer memThreshold;
   }

   public static class LoadBalancingSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer connectingSessionThreshold;
      public LoadBalancingMetricsSettings lbMetricsSettings;
      public Integer loadIndexThreshold;
      public Boolean useCustomScript;
   }

   public static class MaintenanceSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ComputeProfileSpec computeProfile;
      public ImageMaintenanceSettings imageMaintenanceSettings;
      public ImageManagementMaintenanceSettings imageManagementMaintenanceSettings;
      public String logoffSetting;
      public String maintenanceMode;
      public RDSServerId[] rdsServers;
      public RecurringMaintenanceSettings recurringMaintenanceSettings;
      public Calendar scheduledTime;
      public Boolean selectiveScheduleMaintenance;
      public Boolean stopOnFirstError;

      public void setImageMaintenanceSettings(ImageMaintenanceSettings imageMaintenanceSettings) {
         this.imageMaintenanceSettings = imageMaintenanceSettings;
      }
   }

   public static class ManualFarmSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public RDSServerId[] rdsServers;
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
      public String[] rdsServerNames;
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

   public static class PatternNamingSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer maxNumberOfRDSServers;
      public String namingPattern;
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

   public static class RDSServerMaxSessionsData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer maxSessions;
      public String maxSessionsType;

      public void setMaxSessions(Integer maxSessions) {
         this.maxSessions = maxSessions;
      }

      public void setMaxSessionsType(String maxSessionsType) {
         this.maxSessionsType = maxSessionsType;
      }
   }

   public static class RDSServerNamingSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String namingMethod;
      public PatternNamingSettings patternNamingSettings;
   }

   public static class RDSServerNamingSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String namingMethod;
      public PatternNamingSettings patternNamingSettings;
   }

   public static class RecomposeSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;
   }

   public static class RecurringMaintenanceSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer everyInt;
      public String maintenancePeriod;
      public Integer startInt;
      public String startTime;
   }

   public static class ScheduledMaintenanceData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean immediateMaintenanceScheduled;
      public String logoffSetting;
      public Calendar nextScheduledTime;
      public RecurringMaintenanceSettings recurringMaintenanceSettings;
      public Boolean stopOnFirstError;

      public void setNextScheduledTime(Calendar nextScheduledTime) {
         this.nextScheduledTime = nextScheduledTime;
      }
   }

   public static class SessionSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer disconnectedSessionTimeoutMinutes;
      public String disconnectedSessionTimeoutPolicy;
      public Integer emptySessionTimeoutMinutes;
      public String emptySessionTimeoutPolicy;
      public Boolean logoffAfterTimeout;
      public Integer preLaunchSessionTimeoutMinutes;
      public String preLaunchSessionTimeoutPolicy;
      public String sessionTimeoutPolicy;

      public String getDisconnectedSessionTimeoutPolicy() {
         return disconnectedSessionTimeoutPolicy;
      }

      public void setDisconnectedSessionTimeoutPolicy(String disconnectedSessionTimeoutPolicy) {
         this.disconnectedSessionTimeoutPolicy = disconnectedSessionTimeoutPolicy;
      }

      public String getEmptySessionTimeoutPolicy() {
         return emptySessionTimeoutPolicy;
      }

      public void setEmptySessionTimeoutPolicy(String emptySessionTimeoutPolicy) {
         this.emptySessionTimeoutPolicy = emptySessionTimeoutPolicy;
      }

      public String getPreLaunchSessionTimeoutPolicy() {
         return preLaunchSessionTimeoutPolicy;
      }

      public void setPreLaunchSessionTimeoutPolicy(String preLaunchSessionTimeoutPolicy) {
         this.preLaunchSessionTimeoutPolicy = preLaunchSessionTimeoutPolicy;
      }

      public void setSessionTimeoutPolicy(String sessionTimeoutPolicy) {
         this.sessionTimeoutPolicy = sessionTimeoutPolicy;
      }
   }

   public static class SpaceReclamationSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public BlackoutTime[] blackoutTimes;
      public Boolean reclaimVmDiskSpace;
      public Long reclamationThresholdGB;
   }

   public static class SysprepCustomizationSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CustomizationSpecId customizationSpec;
   }

   public static class ViewComposerStorageSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DatastoreId replicaDiskDatastore;
      public SpaceReclamationSettings spaceReclamationSettings;
      public Boolean useNativeSnapshots;
      public Boolean useSeparateDatastoresReplicaAndOSDisks;
   }

   public static class ViewStorageAcceleratorSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean useViewStorageAccelerator;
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
      public VirtualCenterId virtualCenter;
   }

   public static class VirtualCenterDatastoreSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DatastoreId datastore;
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

      public String datacenterPath;
      public String[] datastorePaths;
      public String hostOrClusterPath;
      public String imageManagementStreamName;
      public String imageManagementTagName;
      public String[] networkLabelNames;
      public String[] nicNames;
      public String parentVmPath;
      public String replicaDiskDatastorePath;
      public String resourcePoolPath;
      public String snapshotPath;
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
      public VmFolderId vmFolder;

      public void setParentVm(BaseImageVmId parentVm) {
         this.parentVm = parentVm;
      }

      public void setSnapshot(BaseImageSnapshotId snapshot) {
         this.snapshot = snapshot;
      }
   }

   public static class VirtualCenterProvisioningSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean enableProvisioning;
      public Integer minReadyVMsOnVComposerMaintenance;
      public Boolean stopProvisioningOnError;
      public VirtualCenterNetworkingSettings virtualCenterNetworkingSettings;
      public VirtualCenterProvisioningData virtualCenterProvisioningData;
      public VirtualCenterStorageSettings virtualCenterStorageSettings;
   }

   public static class VirtualCenterStorageSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public VirtualCenterDatastoreSettings[] datastores;
      public Boolean useVSan;
      public ViewComposerStorageSettings viewComposerStorageSettings;
      public ViewStorageAcceleratorSettings viewStorageAcceleratorSettings;
   }
}
