// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.ADContainerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CustomizationSpecId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DatastoreId;
import com.vmware.vdi.vlsi.binding.vdi.entity.DesktopId;
import com.vmware.vdi.vlsi.binding.vdi.entity.HostOrClusterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementStreamId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ImageManagementTagId;
import com.vmware.vdi.vlsi.binding.vdi.entity.InstantCloneEngineDomainAdministratorId;
import com.vmware.vdi.vlsi.binding.vdi.entity.ResourcePoolId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VmFolderId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Farm;
import com.vmware.vdi.vlsi.cname.CName;

/**
 * Builds trees of typed property-path names for the Farm binding types, so callers can name a
 * nested property through chained fields such as new
 * FarmInfoCName().data.lbSettings.lbMetricsSettings.cpuThreshold. Each class passes its prefix to
 * CName and builds every child node from child("field"), so paths compose down the tree, and the
 * no-argument constructors start a root with an empty prefix. Construction is eager: building one
 * top-level node builds its whole subtree. Shared shapes get a fresh instance under each parent:
 * PatternNamingSettingsCName sits under both RDS naming classes, and FarmDataCName sits under both
 * FarmInfoCName and FarmSummaryViewCName, so each copy carries its own path.
 */
public class FarmCName {
   public static class AutomatedFarmDataCName extends CName<Farm.AutomatedFarmData> {
      public final CustomizationSettingsCName customizationSettings;
      public final RDSServerNamingSettingsCName rdsServerNamingSettings;
      public final VirtualCenterProvisioningSettingsCName virtualCenterProvisioningSettings;

      public AutomatedFarmDataCName() {
         this("");
      }

      public AutomatedFarmDataCName(String prefix) {
         super(prefix);
         this.customizationSettings = new CustomizationSettingsCName(child("customizationSettings"));
         this.rdsServerNamingSettings = new RDSServerNamingSettingsCName(child("rdsServerNamingSettings"));
         this.virtualCenterProvisioningSettings = new VirtualCenterProvisioningSettingsCName(child("virtualCenterProvisioningSettings"));
      }
   }

   public static class AutomatedFarmSpecCName extends CName<Farm.AutomatedFarmSpec> {
      public final CustomizationSettingsCName customizationSettings;
      public final RDSServerNamingSpecCName rdsServerNamingSpec;
      public final VirtualCenterProvisioningSettingsCName virtualCenterProvisioningSettings;

      public AutomatedFarmSpecCName() {
         this("");
      }

      public AutomatedFarmSpecCName(String prefix) {
         super(prefix);
         this.customizationSettings = new CustomizationSettingsCName(child("customizationSettings"));
         this.rdsServerNamingSpec = new RDSServerNamingSpecCName(child("rdsServerNamingSpec"));
         this.virtualCenterProvisioningSettings = new VirtualCenterProvisioningSettingsCName(child("virtualCenterProvisioningSettings"));
      }
   }

   public static class CloneprepCustomizationSettingsCName extends CName<Farm.CloneprepCustomizationSettings> {
      public final CName<InstantCloneEngineDomainAdministratorId> instantCloneEngineDomainAdministrator;
      public final CName<String> postSynchronizationScriptName;
      public final CName<String> postSynchronizationScriptParameters;
      public final CName<String> powerOffScriptName;
      public final CName<String> powerOffScriptParameters;

      public CloneprepCustomizationSettingsCName() {
         this("");
      }

      public CloneprepCustomizationSettingsCName(String prefix) {
         super(prefix);
         this.instantCloneEngineDomainAdministrator = new CName<>(child("instantCloneEngineDomainAdministrator"));
         this.postSynchronizationScriptName = new CName<>(child("postSynchronizationScriptName"));
         this.postSynchronizationScriptParameters = new CName<>(child("postSynchronizationScriptParameters"));
         this.powerOffScriptName = new CName<>(child("powerOffScriptName"));
         this.powerOffScriptParameters = new CName<>(child("powerOffScriptParameters"));
      }
   }

   public static class CustomizationSettingsCName extends CName<Farm.CustomizationSettings> {
      public final CName<ADContainerId> adContainer;
      public final CloneprepCustomizationSettingsCName cloneprepCustomizationSettings;
      public final CName<String> customizationType;
      public final CName<String> domainAdministrator;
      public final CName<InstantCloneEngineDomainAdministratorId> instantCloneEngineDomainAdministrator;
      public final SysprepCustomizationSettingsCName sysprepCustomizationSettings;

      public CustomizationSettingsCName() {
         this("");
      }

      public CustomizationSettingsCName(String prefix) {
         super(prefix);
         this.adContainer = new CName<>(child("adContainer"));
         this.cloneprepCustomizationSettings = new CloneprepCustomizationSettingsCName(child("cloneprepCustomizationSettings"));
         this.customizationType = new CName<>(child("customizationType"));
         this.domainAdministrator = new CName<>(child("domainAdministrator"));
         this.instantCloneEngineDomainAdministrator = new CName<>(child("instantCloneEngineDomainAdministrator"));
         this.sysprepCustomizationSettings = new SysprepCustomizationSettingsCName(child("sysprepCustomizationSettings"));
      }
   }

   public static class DisplayProtocolSettingsCName extends CName<Farm.DisplayProtocolSettings> {
      public final CName<Boolean> allowDisplayProtocolOverride;
      public final CName<String> defaultDisplayProtocol;
      public final CName<Boolean> enableCollaboration;
      public final CName<Boolean> enableHTMLAccess;

      public DisplayProtocolSettingsCName() {
         this("");
      }

      public DisplayProtocolSettingsCName(String prefix) {
         super(prefix);
         this.allowDisplayProtocolOverride = new CName<>(child("allowDisplayProtocolOverride"));
         this.defaultDisplayProtocol = new CName<>(child("defaultDisplayProtocol"));
         this.enableCollaboration = new CName<>(child("enableCollaboration"));
         this.enableHTMLAccess = new CName<>(child("enableHTMLAccess"));
      }
   }

   public static class FarmDataCName extends CName<Farm.FarmData> {
      public final CName<AccessGroupId> accessGroup;
      public final CName<Boolean> deleting;
      public final CName<String> description;
      public final CName<DesktopId> desktop;
      public final CName<String> displayName;
      public final DisplayProtocolSettingsCName displayProtocolSettings;
      public final CName<Boolean> enabled;
      public final LoadBalancingSettingsCName lbSettings;
      public final MirageConfigurationOverridesCName mirageConfigurationOverrides;
      public final CName<String> name;
      public final CName<Boolean> provisioningEnabled;
      public final CName<Integer> serverErrorThreshold;
      public final SessionSettingsCName settings;
      public final CName<String> type;

      public FarmDataCName() {
         this("");
      }

      public FarmDataCName(String prefix) {
         super(prefix);
         this.accessGroup = new CName<>(child("accessGroup"));
         this.deleting = new CName<>(child("deleting"));
         this.description = new CName<>(child("description"));
         this.desktop = new CName<>(child("desktop"));
         this.displayName = new CName<>(child("displayName"));
         this.displayProtocolSettings = new DisplayProtocolSettingsCName(child("displayProtocolSettings"));
         this.enabled = new CName<>(child("enabled"));
         this.lbSettings = new LoadBalancingSettingsCName(child("lbSettings"));
         this.mirageConfigurationOverrides = new MirageConfigurationOverridesCName(child("mirageConfigurationOverrides"));
         this.name = new CName<>(child("name"));
         this.provisioningEnabled = new CName<>(child("provisioningEnabled"));
         this.serverErrorThreshold = new CName<>(child("serverErrorThreshold"));
         this.settings = new SessionSettingsCName(child("settings"));
         this.type = new CName<>(child("type"));
      }
   }

   public static class FarmInfoCName extends CName<Farm.FarmInfo> {
      public final AutomatedFarmDataCName automatedFarmData;
      public final FarmDataCName data;
      public final CName<String> type;

      public FarmInfoCName() {
         this("");
      }

      public FarmInfoCName(String prefix) {
         super(prefix);
         this.automatedFarmData = new AutomatedFarmDataCName(child("automatedFarmData"));
         this.data = new FarmDataCName(child("data"));
         this.type = new CName<>(child("type"));
      }
   }

   public static class FarmProvisioningBaseCName extends CName<Farm.FarmProvisioningBase> {
      public final CName<String> displayName;
      public final CName<String> name;

      public FarmProvisioningBaseCName() {
         this("");
      }

      public FarmProvisioningBaseCName(String prefix) {
         super(prefix);
         this.displayName = new CName<>(child("displayName"));
         this.name = new CName<>(child("name"));
      }
   }

   public static class FarmProvisioningViewCName extends CName<Farm.FarmProvisioningView> {
      public final FarmProvisioningBaseCName base;
      public final CName<String> provisioningType;
      public final VirtualCenterDataCName virtualCenterData;

      public FarmProvisioningViewCName() {
         this("");
      }

      public FarmProvisioningViewCName(String prefix) {
         super(prefix);
         this.base = new FarmProvisioningBaseCName(child("base"));
         this.provisioningType = new CName<>(child("provisioningType"));
         this.virtualCenterData = new VirtualCenterDataCName(child("virtualCenterData"));
      }
   }

   public static class FarmSpecCName extends CName<Farm.FarmSpec> {
      public final AutomatedFarmSpecCName automatedFarmSpec;

      public FarmSpecCName() {
         this("");
      }

      public FarmSpecCName(String prefix) {
         super(prefix);
         this.automatedFarmSpec = new AutomatedFarmSpecCName(child("automatedFarmSpec"));
      }
   }

   public static class FarmSummaryViewCName extends CName<Farm.FarmSummaryView> {
      public final FarmDataCName data;

      public FarmSummaryViewCName() {
         this("");
      }

      public FarmSummaryViewCName(String prefix) {
         super(prefix);
         this.data = new FarmDataCName(child("data"));
      }
   }

   public static class LoadBalancingMetricsSettingsCName extends CName<Farm.LoadBalancingMetricsSettings> {
      public final CName<Integer> cpuThreshold;
      public final CName<Integer> diskQueueLengthThreshold;
      public final CName<Integer> diskReadLatencyThreshold;
      public final CName<Integer> diskWriteLatencyThreshold;
      public final CName<Boolean> includeSessionCount;
      public final CName<Integer> memThreshold;

      public LoadBalancingMetricsSettingsCName() {
         this("");
      }

      public LoadBalancingMetricsSettingsCName(String prefix) {
         super(prefix);
         this.cpuThreshold = new CName<>(child("cpuThreshold"));
         this.diskQueueLengthThreshold = new CName<>(child("diskQueueLengthThreshold"));
         this.diskReadLatencyThreshold = new CName<>(child("diskReadLatencyThreshold"));
         this.diskWriteLatencyThreshold = new CName<>(child("diskWriteLatencyThreshold"));
         this.includeSessionCount = new CName<>(child("includeSessionCount"));
         this.memThreshold = new CName<>(child("memThreshold"));
      }
   }

   public static class LoadBalancingSettingsCName extends CName<Farm.LoadBalancingSettings> {
      public final CName<Integer> connectingSessionThreshold;
      public final LoadBalancingMetricsSettingsCName lbMetricsSettings;
      public final CName<Integer> loadIndexThreshold;
      public final CName<Boolean> useCustomScript;

      public LoadBalancingSettingsCName() {
         this("");
      }

      public LoadBalancingSettingsCName(String prefix) {
         super(prefix);
         this.connectingSessionThreshold = new CName<>(child("connectingSessionThreshold"));
         this.lbMetricsSettings = new LoadBalancingMetricsSettingsCName(child("lbMetricsSettings"));
         this.loadIndexThreshold = new CName<>(child("loadIndexThreshold"));
         this.useCustomScript = new CName<>(child("useCustomScript"));
      }
   }

   public static class MaintenanceSpecCName extends CName<Farm.MaintenanceSpec> {
      public final RecurringMaintenanceSettingsCName recurringMaintenanceSettings;

      public MaintenanceSpecCName() {
         this("");
      }

      public MaintenanceSpecCName(String prefix) {
         super(prefix);
         this.recurringMaintenanceSettings = new RecurringMaintenanceSettingsCName(child("recurringMaintenanceSettings"));
      }
   }

   public static class MirageConfigurationOverridesCName extends CName<Farm.MirageConfigurationOverrides> {
      public final CName<String> url;

      public MirageConfigurationOverridesCName() {
         this("");
      }

      public MirageConfigurationOverridesCName(String prefix) {
         super(prefix);
         this.url = new CName<>(child("url"));
      }
   }

   public static class NetworkInterfaceCardSettingsCName extends CName<Farm.NetworkInterfaceCardSettings> {
      public NetworkInterfaceCardSettingsCName() {
         this("");
      }

      public NetworkInterfaceCardSettingsCName(String prefix) {
         super(prefix);
      }
   }

   public static class PatternNamingSettingsCName extends CName<Farm.PatternNamingSettings> {
      public final CName<String> namingPattern;

      public PatternNamingSettingsCName() {
         this("");
      }

      public PatternNamingSettingsCName(String prefix) {
         super(prefix);
         this.namingPattern = new CName<>(child("namingPattern"));
      }
   }

   public static class RDSServerNamingSettingsCName extends CName<Farm.RDSServerNamingSettings> {
      public final PatternNamingSettingsCName patternNamingSettings;

      public RDSServerNamingSettingsCName() {
         this("");
      }

      public RDSServerNamingSettingsCName(String prefix) {
         super(prefix);
         this.patternNamingSettings = new PatternNamingSettingsCName(child("patternNamingSettings"));
      }
   }

   public static class RDSServerNamingSpecCName extends CName<Farm.RDSServerNamingSpec> {
      public final PatternNamingSettingsCName patternNamingSettings;

      public RDSServerNamingSpecCName() {
         this("");
      }

      public RDSServerNamingSpecCName(String prefix) {
         super(prefix);
         this.patternNamingSettings = new PatternNamingSettingsCName(child("patternNamingSettings"));
      }
   }

   public static class RecurringMaintenanceSettingsCName extends CName<Farm.RecurringMaintenanceSettings> {
      public final CName<Integer> startInt;

      public RecurringMaintenanceSettingsCName() {
         this("");
      }

      public RecurringMaintenanceSettingsCName(String prefix) {
         super(prefix);
         this.startInt = new CName<>(child("startInt"));
      }
   }

   public static class SessionSettingsCName extends CName<Farm.SessionSettings> {
      public final CName<Boolean> logoffAfterTimeout;
      public final CName<Integer> preLaunchSessionTimeoutMinutes;

      public SessionSettingsCName() {
         this("");
      }

      public SessionSettingsCName(String prefix) {
         super(prefix);
         this.logoffAfterTimeout = new CName<>(child("logoffAfterTimeout"));
         this.preLaunchSessionTimeoutMinutes = new CName<>(child("preLaunchSessionTimeoutMinutes"));
      }
   }

   public static class SpaceReclamationSettingsCName extends CName<Farm.SpaceReclamationSettings> {
      public final CName<Boolean> reclaimVmDiskSpace;

      public SpaceReclamationSettingsCName() {
         this("");
      }

      public SpaceReclamationSettingsCName(String prefix) {
         super(prefix);
         this.reclaimVmDiskSpace = new CName<>(child("reclaimVmDiskSpace"));
      }
   }

   public static class SysprepCustomizationSettingsCName extends CName<Farm.SysprepCustomizationSettings> {
      public final CName<CustomizationSpecId> customizationSpec;

      public SysprepCustomizationSettingsCName() {
         this("");
      }

      public SysprepCustomizationSettingsCName(String prefix) {
         super(prefix);
         this.customizationSpec = new CName<>(child("customizationSpec"));
      }
   }

   public static class ViewComposerStorageSettingsCName extends CName<Farm.ViewComposerStorageSettings> {
      public final CName<DatastoreId> replicaDiskDatastore;
      public final SpaceReclamationSettingsCName spaceReclamationSettings;
      public final CName<Boolean> useNativeSnapshots;
      public final CName<Boolean> useSeparateDatastoresReplicaAndOSDisks;

      public ViewComposerStorageSettingsCName() {
         this("");
      }

      public ViewComposerStorageSettingsCName(String prefix) {
         super(prefix);
         this.replicaDiskDatastore = new CName<>(child("replicaDiskDatastore"));
         this.spaceReclamationSettings = new SpaceReclamationSettingsCName(child("spaceReclamationSettings"));
         this.useNativeSnapshots = new CName<>(child("useNativeSnapshots"));
         this.useSeparateDatastoresReplicaAndOSDisks = new CName<>(child("useSeparateDatastoresReplicaAndOSDisks"));
      }
   }

   public static class ViewStorageAcceleratorSettingsCName extends CName<Farm.ViewStorageAcceleratorSettings> {
      public final CName<Boolean> useViewStorageAccelerator;

      public ViewStorageAcceleratorSettingsCName() {
         this("");
      }

      public ViewStorageAcceleratorSettingsCName(String prefix) {
         super(prefix);
         this.useViewStorageAccelerator = new CName<>(child("useViewStorageAccelerator"));
      }
   }

   public static class VirtualCenterDataCName extends CName<Farm.VirtualCenterData> {
      public final CName<String> imageManagementStream;
      public final CName<String> imageManagementTag;
      public final CName<String> parentVmPath;
      public final CName<String> pendingImageManagementStream;
      public final CName<String> pendingImageManagementTag;
      public final CName<String> pendingImageParentVmPath;
      public final CName<String> pendingImageSnapshotPath;
      public final CName<String> snapshotPath;
      public final CName<String> virtualCenter;

      public VirtualCenterDataCName() {
         this("");
      }

      public VirtualCenterDataCName(String prefix) {
         super(prefix);
         this.imageManagementStream = new CName<>(child("imageManagementStream"));
         this.imageManagementTag = new CName<>(child("imageManagementTag"));
         this.parentVmPath = new CName<>(child("parentVmPath"));
         this.pendingImageManagementStream = new CName<>(child("pendingImageManagementStream"));
         this.pendingImageManagementTag = new CName<>(child("pendingImageManagementTag"));
         this.pendingImageParentVmPath = new CName<>(child("pendingImageParentVmPath"));
         this.pendingImageSnapshotPath = new CName<>(child("pendingImageSnapshotPath"));
         this.snapshotPath = new CName<>(child("snapshotPath"));
         this.virtualCenter = new CName<>(child("virtualCenter"));
      }
   }

   public static class VirtualCenterDatastoreSettingsCName extends CName<Farm.VirtualCenterDatastoreSettings> {
      public VirtualCenterDatastoreSettingsCName() {
         this("");
      }

      public VirtualCenterDatastoreSettingsCName(String prefix) {
         super(prefix);
      }
   }

   public static class VirtualCenterNetworkingSettingsCName extends CName<Farm.VirtualCenterNetworkingSettings> {
      public final NetworkInterfaceCardSettingsCName nics;

      public VirtualCenterNetworkingSettingsCName() {
         this("");
      }

      public VirtualCenterNetworkingSettingsCName(String prefix) {
         super(prefix);
         this.nics = new NetworkInterfaceCardSettingsCName(child("nics"));
      }
   }

   public static class VirtualCenterProvisioningDataCName extends CName<Farm.VirtualCenterProvisioningData> {
      public final CName<HostOrClusterId> hostOrCluster;
      public final CName<ImageManagementStreamId> imageManagementStream;
      public final CName<ImageManagementTagId> imageManagementTag;
      public final CName<BaseImageVmId> parentVm;
      public final CName<ResourcePoolId> resourcePool;
      public final CName<BaseImageSnapshotId> snapshot;
      public final CName<VmFolderId> vmFolder;

      public VirtualCenterProvisioningDataCName() {
         this("");
      }

      public VirtualCenterProvisioningDataCName(String prefix) {
         super(prefix);
         this.hostOrCluster = new CName<>(child("hostOrCluster"));
         this.imageManagementStream = new CName<>(child("imageManagementStream"));
         this.imageManagementTag = new CName<>(child("imageManagementTag"));
         this.parentVm = new CName<>(child("parentVm"));
         this.resourcePool = new CName<>(child("resourcePool"));
         this.snapshot = new CName<>(child("snapshot"));
         this.vmFolder = new CName<>(child("vmFolder"));
      }
   }

   public static class VirtualCenterProvisioningSettingsCName extends CName<Farm.VirtualCenterProvisioningSettings> {
      public final CName<Boolean> enableProvisioning;
      public final CName<Integer> minReadyVMsOnVComposerMaintenance;
      public final VirtualCenterNetworkingSettingsCName virtualCenterNetworkingSettings;
      public final VirtualCenterProvisioningDataCName virtualCenterProvisioningData;
      public final VirtualCenterStorageSettingsCName virtualCenterStorageSettings;

      public VirtualCenterProvisioningSettingsCName() {
         this("");
      }

      public VirtualCenterProvisioningSettingsCName(String prefix) {
         super(prefix);
         this.enableProvisioning = new CName<>(child("enableProvisioning"));
         this.minReadyVMsOnVComposerMaintenance = new CName<>(child("minReadyVMsOnVComposerMaintenance"));
         this.virtualCenterNetworkingSettings = new VirtualCenterNetworkingSettingsCName(child("virtualCenterNetworkingSettings"));
         this.virtualCenterProvisioningData = new VirtualCenterProvisioningDataCName(child("virtualCenterProvisioningData"));
         this.virtualCenterStorageSettings = new VirtualCenterStorageSettingsCName(child("virtualCenterStorageSettings"));
      }
   }

   public static class VirtualCenterStorageSettingsCName extends CName<Farm.VirtualCenterStorageSettings> {
      public final VirtualCenterDatastoreSettingsCName datastores;
      public final CName<Boolean> useVSan;
      public final ViewComposerStorageSettingsCName viewComposerStorageSettings;
      public final ViewStorageAcceleratorSettingsCName viewStorageAcceleratorSettings;

      public VirtualCenterStorageSettingsCName() {
         this("");
      }

      public VirtualCenterStorageSettingsCName(String prefix) {
         super(prefix);
         this.datastores = new VirtualCenterDatastoreSettingsCName(child("datastores"));
         this.useVSan = new CName<>(child("useVSan"));
         this.viewComposerStorageSettings = new ViewComposerStorageSettingsCName(child("viewComposerStorageSettings"));
         this.viewStorageAcceleratorSettings = new ViewStorageAcceleratorSettingsCName(child("viewStorageAcceleratorSettings"));
      }
   }
}
