// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.entity.ADContainerId;
import com.vmware.vdi.vlsi.binding.vdi.entity.AccessGroupId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageSnapshotId;
import com.vmware.vdi.vlsi.binding.vdi.entity.BaseImageVmId;
import com.vmware.vdi.vlsi.binding.vdi.entity.CustomizationSpecId;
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
import com.vmware.vdi.vlsi.binding.vdi.entity.ResourcePoolId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VmFolderId;
import com.vmware.vdi.vlsi.binding.vdi.entity.VmTemplateId;
import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.cname.CName;

import java.util.Calendar;

public class DesktopCName {
   public static class AWSCoreDesktopSettingsCName extends CName<Desktop.AWSCoreDesktopSettings> {
      public final CName<String> bundleId;
      public final CName<String> directoryId;
      public final AWSCoreWorkspacePowerPolicySettingsCName workspacePowerPolicySettings;

      public AWSCoreDesktopSettingsCName() {
         this("");
      }

      public AWSCoreDesktopSettingsCName(String prefix) {
         super(prefix);
         this.bundleId = new CName<>(child("bundleId"));
         this.directoryId = new CName<>(child("directoryId"));
         this.workspacePowerPolicySettings = new AWSCoreWorkspacePowerPolicySettingsCName(child("workspacePowerPolicySettings"));
      }
   }

   public static class AWSCoreWorkspacePowerPolicySettingsCName extends CName<Desktop.AWSCoreWorkspacePowerPolicySettings> {
      public final CName<String> runningMode;

      public AWSCoreWorkspacePowerPolicySettingsCName() {
         this("");
      }

      public AWSCoreWorkspacePowerPolicySettingsCName(String prefix) {
         super(prefix);
         this.runningMode = new CName<>(child("runningMode"));
      }
   }

   public static class AdobeFlashSettingsCName extends CName<Desktop.AdobeFlashSettings> {
      public final CName<String> quality;
      public final CName<String> throttling;

      public AdobeFlashSettingsCName() {
         this("");
      }

      public AdobeFlashSettingsCName(String prefix) {
         super(prefix);
         this.quality = new CName<>(child("quality"));
         this.throttling = new CName<>(child("throttling"));
      }
   }

   public static class AutomatedDesktopDataCName extends CName<Desktop.AutomatedDesktopData> {
      public final CustomizationSettingsCName customizationSettings;
      public final PartnerDesktopSettingsCName partnerDesktopSetting;
      public final CName<VirtualCenterId> virtualCenter;
      public final VirtualCenterProvisioningSettingsCName virtualCenterProvisioningSettings;
      public final VirtualMachineNamingSettingsCName vmNamingSettings;

      public AutomatedDesktopDataCName() {
         this("");
      }

      public AutomatedDesktopDataCName(String prefix) {
         super(prefix);
         this.customizationSettings = new CustomizationSettingsCName(child("customizationSettings"));
         this.partnerDesktopSetting = new PartnerDesktopSettingsCName(child("partnerDesktopSetting"));
         this.virtualCenter = new CName<>(child("virtualCenter"));
         this.virtualCenterProvisioningSettings = new VirtualCenterProvisioningSettingsCName(child("virtualCenterProvisioningSettings"));
         this.vmNamingSettings = new VirtualMachineNamingSettingsCName(child("vmNamingSettings"));
      }
   }

   public static class AutomatedDesktopSpecCName extends CName<Desktop.AutomatedDesktopSpec> {
      public final CustomizationSettingsCName customizationSettings;
      public final CName<VirtualCenterId> virtualCenter;
      public final VirtualCenterProvisioningSettingsCName virtualCenterProvisioningSettings;
      public final VirtualMachineNamingSpecCName vmNamingSpec;

      public AutomatedDesktopSpecCName() {
         this("");
      }

      public AutomatedDesktopSpecCName(String prefix) {
         super(prefix);
         this.customizationSettings = new CustomizationSettingsCName(child("customizationSettings"));
         this.virtualCenter = new CName<>(child("virtualCenter"));
         this.virtualCenterProvisioningSettings = new VirtualCenterProvisioningSettingsCName(child("virtualCenterProvisioningSettings"));
         this.vmNamingSpec = new VirtualMachineNamingSpecCName(child("vmNamingSpec"));
      }
   }

   public static class CloneprepCustomizationSettingsCName extends CName<Desktop.CloneprepCustomizationSettings> {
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

   public static class CustomizationSettingsCName extends CName<Desktop.CustomizationSettings> {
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

   public static class DesktopAssignmentDataCName extends CName<Desktop.DesktopAssignmentData> {
      public final CName<Boolean> cloudAssigned;
      public final CName<Boolean> cloudManaged;
      public final CName<String> displayName;
      public final CName<Boolean> enabled;
      public final CName<GlobalEntitlementId> globalEntitlement;
      public final CName<String> name;
      public final CName<Integer> numMachines;
      public final CName<String> source;
      public final CName<String> type;
      public final CName<String> userAssignment;

      public DesktopAssignmentDataCName() {
         this("");
      }

      public DesktopAssignmentDataCName(String prefix) {
         super(prefix);
         this.cloudAssigned = new CName<>(child("cloudAssigned"));
         this.cloudManaged = new CName<>(child("cloudManaged"));
         this.displayName = new CName<>(child("displayName"));
         this.enabled = new CName<>(child("enabled"));
         this.globalEntitlement = new CName<>(child("globalEntitlement"));
         this.name = new CName<>(child("name"));
         this.numMachines = new CName<>(child("numMachines"));
         this.source = new CName<>(child("source"));
         this.type = new CName<>(child("type"));
         this.userAssignment = new CName<>(child("userAssignment"));
      }
   }

   public static class DesktopAssignmentViewCName extends CName<Desktop.DesktopAssignmentView> {
      public final DesktopAssignmentDataCName desktopAssignmentData;

      public DesktopAssignmentViewCName() {
         this("");
      }

      public DesktopAssignmentViewCName(String prefix) {
         super(prefix);
         this.desktopAssignmentData = new DesktopAssignmentDataCName(child("desktopAssignmentData"));
      }
   }

   public static class DesktopBaseCName extends CName<Desktop.DesktopBase> {
      public final CName<AccessGroupId> accessGroup;
      public final CName<String> displayName;
      public final CName<String> name;

      public DesktopBaseCName() {
         this("");
      }

      public DesktopBaseCName(String prefix) {
         super(prefix);
         this.accessGroup = new CName<>(child("accessGroup"));
         this.displayName = new CName<>(child("displayName"));
         this.name = new CName<>(child("name"));
      }
   }

   public static class DesktopDeleteSpecCName extends CName<Desktop.DesktopDeleteSpec> {
      public final CName<DatastorePathId> archiveDatastorePath;
      public final CName<Boolean> archivePersistentDisk;
      public final CName<Boolean> deleteFromDisk;

      public DesktopDeleteSpecCName() {
         this("");
      }

      public DesktopDeleteSpecCName(String prefix) {
         super(prefix);
         this.archiveDatastorePath = new CName<>(child("archiveDatastorePath"));
         this.archivePersistentDisk = new CName<>(child("archivePersistentDisk"));
         this.deleteFromDisk = new CName<>(child("deleteFromDisk"));
      }
   }

   public static class DesktopDetailDataCName extends CName<Desktop.DesktopDetailData> {
      public final CName<Calendar> creationTime;
      public final CName<String> displayName;
      public final CName<Boolean> enabled;
      public final CName<Calendar> lastModifiedTime;
      public final CName<String> name;
      public final CName<Integer> numMachines;
      public final CName<String> type;

      public DesktopDetailDataCName() {
         this("");
      }

      public DesktopDetailDataCName(String prefix) {
         super(prefix);
         this.creationTime = new CName<>(child("creationTime"));
         this.displayName = new CName<>(child("displayName"));
         this.enabled = new CName<>(child("enabled"));
         this.lastModifiedTime = new CName<>(child("lastModifiedTime"));
         this.name = new CName<>(child("name"));
         this.numMachines = new CName<>(child("numMachines"));
         this.type = new CName<>(child("type"));
      }
   }

   public static class DesktopDetailViewCName extends CName<Desktop.DesktopDetailView> {
      public final DesktopDetailDataCName desktopDetailData;

      public DesktopDetailViewCName() {
         this("");
      }

      public DesktopDetailViewCName(String prefix) {
         super(prefix);
         this.desktopDetailData = new DesktopDetailDataCName(child("desktopDetailData"));
      }
   }

   public static class DesktopInfoCName extends CName<Desktop.DesktopInfo> {
      public final AutomatedDesktopDataCName automatedDesktopData;
      public final DesktopBaseCName base;
      public final DesktopSettingsCName desktopSettings;
      public final GlobalEntitlementDataCName globalEntitlementData;
      public final ManualDesktopDataCName manualDesktopData;

      public DesktopInfoCName() {
         this("");
      }

      public DesktopInfoCName(String prefix) {
         super(prefix);
         this.automatedDesktopData = new AutomatedDesktopDataCName(child("automatedDesktopData"));
         this.base = new DesktopBaseCName(child("base"));
         this.desktopSettings = new DesktopSettingsCName(child("desktopSettings"));
         this.globalEntitlementData = new GlobalEntitlementDataCName(child("globalEntitlementData"));
         this.manualDesktopData = new ManualDesktopDataCName(child("manualDesktopData"));
      }
   }

   public static class DesktopProvisioningViewCName extends CName<Desktop.DesktopProvisioningView> {
      public final DesktopBaseCName base;
      public final CName<String> provisioningType;
      public final VirtualCenterDataCName virtualCenterData;

      public DesktopProvisioningViewCName() {
         this("");
      }

      public DesktopProvisioningViewCName(String prefix) {
         super(prefix);
         this.base = new DesktopBaseCName(child("base"));
         this.provisioningType = new CName<>(child("provisioningType"));
         this.virtualCenterData = new VirtualCenterDataCName(child("virtualCenterData"));
      }
   }

   public static class DesktopSettingsCName extends CName<Desktop.DesktopSettings> {
      public final CName<Boolean> allowMultipleSessionsPerUser;
      public final CName<Boolean> cloudAssigned;
      public final CName<Boolean> cloudManaged;
      public final CName<String[]> connectionServerRestrictions;
      public final CName<Boolean> deleting;
      public final DisplayProtocolSettingsCName displayProtocolSettings;
      public final CName<Boolean> enabled;
      public final AdobeFlashSettingsCName flashSettings;
      public final LogoffSettingsCName logoffSettings;
      public final MirageConfigurationOverridesCName mirageConfigurationOverrides;
      public final CName<String[]> shortcutLocations;
      public final CName<String> supportedSessionType;

      public DesktopSettingsCName() {
         this("");
      }

      public DesktopSettingsCName(String prefix) {
         super(prefix);
         this.allowMultipleSessionsPerUser = new CName<>(child("allowMultipleSessionsPerUser"));
         this.cloudAssigned = new CName<>(child("cloudAssigned"));
         this.cloudManaged = new CName<>(child("cloudManaged"));
         this.connectionServerRestrictions = new CName<>(child("connectionServerRestrictions"));
         this.deleting = new CName<>(child("deleting"));
         this.displayProtocolSettings = new DisplayProtocolSettingsCName(child("displayProtocolSettings"));
         this.enabled = new CName<>(child("enabled"));
         this.flashSettings = new AdobeFlashSettingsCName(child("flashSettings"));
         this.logoffSettings = new LogoffSettingsCName(child("logoffSettings"));
         this.mirageConfigurationOverrides = new MirageConfigurationOverridesCName(child("mirageConfigurationOverrides"));
         this.shortcutLocations = new CName<>(child("shortcutLocations"));
         this.supportedSessionType = new CName<>(child("supportedSessionType"));
      }
   }

   public static class DesktopSpecCName extends CName<Desktop.DesktopSpec> {
      public final AutomatedDesktopSpecCName automatedDesktopSpec;
      public final DesktopBaseCName base;
      public final DesktopSettingsCName desktopSettings;
      public final ManualDesktopSpecCName manualDesktopSpec;
      public final RdsDesktopSpecCName rdsDesktopSpec;
      public final CName<String> type;

      public DesktopSpecCName() {
         this("");
      }

      public DesktopSpecCName(String prefix) {
         super(prefix);
         this.automatedDesktopSpec = new AutomatedDesktopSpecCName(child("automatedDesktopSpec"));
         this.base = new DesktopBaseCName(child("base"));
         this.desktopSettings = new DesktopSettingsCName(child("desktopSettings"));
         this.manualDesktopSpec = new ManualDesktopSpecCName(child("manualDesktopSpec"));
         this.rdsDesktopSpec = new RdsDesktopSpecCName(child("rdsDesktopSpec"));
         this.type = new CName<>(child("type"));
      }
   }

   public static class DesktopSummaryDataCName extends CName<Desktop.DesktopSummaryData> {
      public final CName<AccessGroupId> accessGroup;
      public final CName<Boolean> cloudAssigned;
      public final CName<Boolean> cloudBrokered;
      public final CName<Boolean> cloudManaged;
      public final CName<Boolean> deleting;
      public final CName<String> displayName;
      public final CName<Boolean> enableAppRemoting;
      public final CName<Boolean> enabled;
      public final CName<FarmId> farm;
      public final CName<GlobalEntitlementId> globalEntitlement;
      public final CName<String> name;
      public final CName<Integer> numMachines;
      public final CName<Boolean> provisioningEnabled;
      public final CName<String> source;
      public final CName<String> supportedSessionType;
      public final CName<String> type;
      public final CName<String> userAssignment;
      public final CName<VirtualCenterId> virtualCenter;

      public DesktopSummaryDataCName() {
         this("");
      }

      public DesktopSummaryDataCName(String prefix) {
         super(prefix);
         this.accessGroup = new CName<>(child("accessGroup"));
         this.cloudAssigned = new CName<>(child("cloudAssigned"));
         this.cloudBrokered = new CName<>(child("cloudBrokered"));
         this.cloudManaged = new CName<>(child("cloudManaged"));
         this.deleting = new CName<>(child("deleting"));
         this.displayName = new CName<>(child("displayName"));
         this.enableAppRemoting = new CName<>(child("enableAppRemoting"));
         this.enabled = new CName<>(child("enabled"));
         this.farm = new CName<>(child("farm"));
         this.globalEntitlement = new CName<>(child("globalEntitlement"));
         this.name = new CName<>(child("name"));
         this.numMachines = new CName<>(child("numMachines"));
         this.provisioningEnabled = new CName<>(child("provisioningEnabled"));
         this.source = new CName<>(child("source"));
         this.supportedSessionType = new CName<>(child("supportedSessionType"));
         this.type = new CName<>(child("type"));
         this.userAssignment = new CName<>(child("userAssignment"));
         this.virtualCenter = new CName<>(child("virtualCenter"));
      }
   }

   public static class DesktopSummaryViewCName extends CName<Desktop.DesktopSummaryView> {
      public final DesktopSummaryDataCName desktopSummaryData;

      public DesktopSummaryViewCName() {
         this("");
      }

      public DesktopSummaryViewCName(String prefix) {
         super(prefix);
         this.desktopSummaryData = new DesktopSummaryDataCName(child("desktopSummaryData"));
      }
   }

   public static class DisplayProtocolSettingsCName extends CName<Desktop.DisplayProtocolSettings> {
      public final CName<Boolean> allowUsersToChooseProtocol;
      public final CName<String> defaultDisplayProtocol;
      public final CName<Boolean> enablePcoipUltraProtocol;
      public final PCoIPDisplaySettingsCName pcoipDisplaySettings;
      public final CName<String[]> supportedDisplayProtocols;

      public DisplayProtocolSettingsCName() {
         this("");
      }

      public DisplayProtocolSettingsCName(String prefix) {
         super(prefix);
         this.allowUsersToChooseProtocol = new CName<>(child("allowUsersToChooseProtocol"));
         this.defaultDisplayProtocol = new CName<>(child("defaultDisplayProtocol"));
         this.enablePcoipUltraProtocol = new CName<>(child("enablePcoipUltraProtocol"));
         this.pcoipDisplaySettings = new PCoIPDisplaySettingsCName(child("pcoipDisplaySettings"));
         this.supportedDisplayProtocols = new CName<>(child("supportedDisplayProtocols"));
      }
   }

   public static class GlobalEntitlementDataCName extends CName<Desktop.GlobalEntitlementData> {
      public final CName<GlobalEntitlementId> globalEntitlement;

      public GlobalEntitlementDataCName() {
         this("");
      }

      public GlobalEntitlementDataCName(String prefix) {
         super(prefix);
         this.globalEntitlement = new CName<>(child("globalEntitlement"));
      }
   }

   public static class LogoffSettingsCName extends CName<Desktop.LogoffSettings> {
      public final CName<Boolean> allowMultipleSessionsPerUser;
      public final CName<Boolean> allowUsersToResetMachines;
      public final CName<String> deleteOrRefreshMachineAfterLogoff;
      public final CName<String> powerPolicy;
      public final CName<String> refreshOsDiskAfterLogoff;
      public final CName<String> usedVMPolicy;

      public LogoffSettingsCName() {
         this("");
      }

      public LogoffSettingsCName(String prefix) {
         super(prefix);
         this.allowMultipleSessionsPerUser = new CName<>(child("allowMultipleSessionsPerUser"));
         this.allowUsersToResetMachines = new CName<>(child("allowUsersToResetMachines"));
         this.deleteOrRefreshMachineAfterLogoff = new CName<>(child("deleteOrRefreshMachineAfterLogoff"));
         this.powerPolicy = new CName<>(child("powerPolicy"));
         this.refreshOsDiskAfterLogoff = new CName<>(child("refreshOsDiskAfterLogoff"));
         this.usedVMPolicy = new CName<>(child("usedVMPolicy"));
      }
   }

   public static class ManualDesktopDataCName extends CName<Desktop.ManualDesktopData> {
      public final ViewStorageAcceleratorSettingsCName viewStorageAcceleratorSettings;

      public ManualDesktopDataCName() {
         this("");
      }

      public ManualDesktopDataCName(String prefix) {
         super(prefix);
         this.viewStorageAcceleratorSettings = new ViewStorageAcceleratorSettingsCName(child("viewStorageAcceleratorSettings"));
      }
   }

   public static class ManualDesktopSpecCName extends CName<Desktop.ManualDesktopSpec> {
      public final CName<MachineId[]> machines;
      public final ViewStorageAcceleratorSettingsCName viewStorageAcceleratorSettings;

      public ManualDesktopSpecCName() {
         this("");
      }

      public ManualDesktopSpecCName(String prefix) {
         super(prefix);
         this.machines = new CName<>(child("machines"));
         this.viewStorageAcceleratorSettings = new ViewStorageAcceleratorSettingsCName(child("viewStorageAcceleratorSettings"));
      }
   }

   public static class ManualVirtualMachineDefinitionCName extends CName<Desktop.ManualVirtualMachineDefinition> {
      public final CName<DesktopId> id;

      public ManualVirtualMachineDefinitionCName() {
         this("");
      }

      public ManualVirtualMachineDefinitionCName(String prefix) {
         super(prefix);
         this.id = new CName<>(child("id"));
      }
   }

   public static class MirageConfigurationOverridesCName extends CName<Desktop.MirageConfigurationOverrides> {
      public final CName<Boolean> overrideGlobalSetting;
      public final CName<String> url;

      public MirageConfigurationOverridesCName() {
         this("");
      }

      public MirageConfigurationOverridesCName(String prefix) {
         super(prefix);
         this.overrideGlobalSetting = new CName<>(child("overrideGlobalSetting"));
         this.url = new CName<>(child("url"));
      }
   }

   public static class NetworkInterfaceCardSettingsCName extends CName<Desktop.NetworkInterfaceCardSettings> {
      public NetworkInterfaceCardSettingsCName() {
         this("");
      }

      public NetworkInterfaceCardSettingsCName(String prefix) {
         super(prefix);
      }
   }

   public static class NonPersistentDiskSettingsCName extends CName<Desktop.NonPersistentDiskSettings> {
      public final CName<Boolean> redirectDisposableFiles;

      public NonPersistentDiskSettingsCName() {
         this("");
      }

      public NonPersistentDiskSettingsCName(String prefix) {
         super(prefix);
         this.redirectDisposableFiles = new CName<>(child("redirectDisposableFiles"));
      }
   }

   public static class PCoIPDisplaySettingsCName extends CName<Desktop.PCoIPDisplaySettings> {
      public final CName<Boolean> enableGRIDvGPUs;
      public final CName<Integer> maxNumberOfMonitors;
      public final CName<String> maxResolutionOfAnyOneMonitor;
      public final CName<String> renderer3D;
      public final CName<String> vGPUGridProfile;

      public PCoIPDisplaySettingsCName() {
         this("");
      }

      public PCoIPDisplaySettingsCName(String prefix) {
         super(prefix);
         this.enableGRIDvGPUs = new CName<>(child("enableGRIDvGPUs"));
         this.maxNumberOfMonitors = new CName<>(child("maxNumberOfMonitors"));
         this.maxResolutionOfAnyOneMonitor = new CName<>(child("maxResolutionOfAnyOneMonitor"));
         this.renderer3D = new CName<>(child("renderer3D"));
         this.vGPUGridProfile = new CName<>(child("vGPUGridProfile"));
      }
   }

   public static class PartnerDesktopSettingsCName extends CName<Desktop.PartnerDesktopSettings> {
      public final AWSCoreDesktopSettingsCName awsCoreDesktopSettings;
      public final CName<String> capacityProviderId;

      public PartnerDesktopSettingsCName() {
         this("");
      }

      public PartnerDesktopSettingsCName(String prefix) {
         super(prefix);
         this.awsCoreDesktopSettings = new AWSCoreDesktopSettingsCName(child("awsCoreDesktopSettings"));
         this.capacityProviderId = new CName<>(child("capacityProviderId"));
      }
   }

   public static class PatternNamingSettingsCName extends CName<Desktop.PatternNamingSettings> {
      public final CName<Integer> minNumberOfMachines;
      public final CName<String> namingPattern;
      public final CName<Integer> numberOfSpareMachines;

      public PatternNamingSettingsCName() {
         this("");
      }

      public PatternNamingSettingsCName(String prefix) {
         super(prefix);
         this.minNumberOfMachines = new CName<>(child("minNumberOfMachines"));
         this.namingPattern = new CName<>(child("namingPattern"));
         this.numberOfSpareMachines = new CName<>(child("numberOfSpareMachines"));
      }
   }

   public static class PersistentDiskSettingsCName extends CName<Desktop.PersistentDiskSettings> {
      public final VirtualCenterDatastoreSettingsCName persistentDiskDatastores;
      public final CName<Boolean> redirectWindowsProfile;
      public final CName<Boolean> useSeparateDatastoresPersistentAndOSDisks;

      public PersistentDiskSettingsCName() {
         this("");
      }

      public PersistentDiskSettingsCName(String prefix) {
         super(prefix);
         this.persistentDiskDatastores = new VirtualCenterDatastoreSettingsCName(child("persistentDiskDatastores"));
         this.redirectWindowsProfile = new CName<>(child("redirectWindowsProfile"));
         this.useSeparateDatastoresPersistentAndOSDisks = new CName<>(child("useSeparateDatastoresPersistentAndOSDisks"));
      }
   }

   public static class RdsDesktopSpecCName extends CName<Desktop.RdsDesktopSpec> {
      public final CName<Boolean> cloudBrokered;

      public RdsDesktopSpecCName() {
         this("");
      }

      public RdsDesktopSpecCName(String prefix) {
         super(prefix);
         this.cloudBrokered = new CName<>(child("cloudBrokered"));
      }
   }

   public static class SpaceReclamationSettingsCName extends CName<Desktop.SpaceReclamationSettings> {
      public final CName<Boolean> reclaimVmDiskSpace;

      public SpaceReclamationSettingsCName() {
         this("");
      }

      public SpaceReclamationSettingsCName(String prefix) {
         super(prefix);
         this.reclaimVmDiskSpace = new CName<>(child("reclaimVmDiskSpace"));
      }
   }

   public static class SpecificNamingSettingsCName extends CName<Desktop.SpecificNamingSettings> {
      public final CName<Integer> numUnassignedMachinesKeptPoweredOn;

      public SpecificNamingSettingsCName() {
         this("");
      }

      public SpecificNamingSettingsCName(String prefix) {
         super(prefix);
         this.numUnassignedMachinesKeptPoweredOn = new CName<>(child("numUnassignedMachinesKeptPoweredOn"));
      }
   }

   public static class SpecificNamingSpecCName extends CName<Desktop.SpecificNamingSpec> {
      public final CName<Integer> numUnassignedMachinesKeptPoweredOn;
      public final SpecifiedNameCName specifiedNames;

      public SpecificNamingSpecCName() {
         this("");
      }

      public SpecificNamingSpecCName(String prefix) {
         super(prefix);
         this.numUnassignedMachinesKeptPoweredOn = new CName<>(child("numUnassignedMachinesKeptPoweredOn"));
         this.specifiedNames = new SpecifiedNameCName(child("specifiedNames"));
      }
   }

   public static class SpecifiedNameCName extends CName<Desktop.SpecifiedName> {
      public SpecifiedNameCName() {
         this("");
      }

      public SpecifiedNameCName(String prefix) {
         super(prefix);
      }
   }

   public static class SysprepCustomizationSettingsCName extends CName<Desktop.SysprepCustomizationSettings> {
      public final CName<CustomizationSpecId> customizationSpec;

      public SysprepCustomizationSettingsCName() {
         this("");
      }

      public SysprepCustomizationSettingsCName(String prefix) {
         super(prefix);
         this.customizationSpec = new CName<>(child("customizationSpec"));
      }
   }

   public static class ViewComposerStorageSettingsCName extends CName<Desktop.ViewComposerStorageSettings> {
      public final NonPersistentDiskSettingsCName nonPersistentDiskSettings;
      public final PersistentDiskSettingsCName persistentDiskSettings;
      public final CName<DatastoreId> replicaDiskDatastore;
      public final SpaceReclamationSettingsCName spaceReclamationSettings;
      public final CName<Boolean> useNativeSnapshots;
      public final CName<Boolean> useSeparateDatastoresReplicaAndOSDisks;

      public ViewComposerStorageSettingsCName() {
         this("");
      }

      public ViewComposerStorageSettingsCName(String prefix) {
         super(prefix);
         this.nonPersistentDiskSettings = new NonPersistentDiskSettingsCName(child("nonPersistentDiskSettings"));
         this.persistentDiskSettings = new PersistentDiskSettingsCName(child("persistentDiskSettings"));
         this.replicaDiskDatastore = new CName<>(child("replicaDiskDatastore"));
         this.spaceReclamationSettings = new SpaceReclamationSettingsCName(child("spaceReclamationSettings"));
         this.useNativeSnapshots = new CName<>(child("useNativeSnapshots"));
         this.useSeparateDatastoresReplicaAndOSDisks = new CName<>(child("useSeparateDatastoresReplicaAndOSDisks"));
      }
   }

   public static class ViewStorageAcceleratorSettingsCName extends CName<Desktop.ViewStorageAcceleratorSettings> {
      public final CName<Boolean> useViewStorageAccelerator;

      public ViewStorageAcceleratorSettingsCName() {
         this("");
      }

      public ViewStorageAcceleratorSettingsCName(String prefix) {
         super(prefix);
         this.useViewStorageAccelerator = new CName<>(child("useViewStorageAccelerator"));
      }
   }

   public static class VirtualCenterDataCName extends CName<Desktop.VirtualCenterData> {
      public final CName<String> imageManagementStream;
      public final CName<String> imageManagementTag;
      public final CName<String> parentVmPath;
      public final CName<String> pendingImageManagementStream;
      public final CName<String> pendingImageManagementTag;
      public final CName<String> pendingImageParentVmPath;
      public final CName<String> pendingImageSnapshotPath;
      public final CName<String> snapshotPath;
      public final CName<String> templatePath;
      public final CName<VirtualCenterId> virtualCenter;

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
         this.templatePath = new CName<>(child("templatePath"));
         this.virtualCenter = new CName<>(child("virtualCenter"));
      }
   }

   public static class VirtualCenterDatastoreSettingsCName extends CName<Desktop.VirtualCenterDatastoreSettings> {
      public VirtualCenterDatastoreSettingsCName() {
         this("");
      }

      public VirtualCenterDatastoreSettingsCName(String prefix) {
         super(prefix);
      }
   }

   public static class VirtualCenterNetworkingSettingsCName extends CName<Desktop.VirtualCenterNetworkingSettings> {
      public final NetworkInterfaceCardSettingsCName nics;

      public VirtualCenterNetworkingSettingsCName() {
         this("");
      }

      public VirtualCenterNetworkingSettingsCName(String prefix) {
         super(prefix);
         this.nics = new NetworkInterfaceCardSettingsCName(child("nics"));
      }
   }

   public static class VirtualCenterProvisioningDataCName extends CName<Desktop.VirtualCenterProvisioningData> {
      public final CName<HostOrClusterId> hostOrCluster;
      public final CName<ImageManagementStreamId> imageManagementStream;
      public final CName<ImageManagementTagId> imageManagementTag;
      public final CName<BaseImageVmId> parentVm;
      public final CName<ResourcePoolId> resourcePool;
      public final CName<BaseImageSnapshotId> snapshot;
      public final CName<VmTemplateId> template;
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
         this.template = new CName<>(child("template"));
         this.vmFolder = new CName<>(child("vmFolder"));
      }
   }

   public static class VirtualCenterProvisioningSettingsCName extends CName<Desktop.VirtualCenterProvisioningSettings> {
      public final CName<Boolean> addVirtualTPM;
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
         this.addVirtualTPM = new CName<>(child("addVirtualTPM"));
         this.enableProvisioning = new CName<>(child("enableProvisioning"));
         this.minReadyVMsOnVComposerMaintenance = new CName<>(child("minReadyVMsOnVComposerMaintenance"));
         this.virtualCenterNetworkingSettings = new VirtualCenterNetworkingSettingsCName(child("virtualCenterNetworkingSettings"));
         this.virtualCenterProvisioningData = new VirtualCenterProvisioningDataCName(child("virtualCenterProvisioningData"));
         this.virtualCenterStorageSettings = new VirtualCenterStorageSettingsCName(child("virtualCenterStorageSettings"));
      }
   }

   public static class VirtualCenterStorageSettingsCName extends CName<Desktop.VirtualCenterStorageSettings> {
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

   public static class VirtualMachineNamingSettingsCName extends CName<Desktop.VirtualMachineNamingSettings> {
      public final PatternNamingSettingsCName patternNamingSettings;
      public final SpecificNamingSettingsCName specificNamingSettings;

      public VirtualMachineNamingSettingsCName() {
         this("");
      }

      public VirtualMachineNamingSettingsCName(String prefix) {
         super(prefix);
         this.patternNamingSettings = new PatternNamingSettingsCName(child("patternNamingSettings"));
         this.specificNamingSettings = new SpecificNamingSettingsCName(child("specificNamingSettings"));
      }
   }

   public static class VirtualMachineNamingSpecCName extends CName<Desktop.VirtualMachineNamingSpec> {
      public final CName<String> namingMethod;
      public final PatternNamingSettingsCName patternNamingSettings;
      public final SpecificNamingSpecCName specificNamingSpec;

      public VirtualMachineNamingSpecCName() {
         this("");
      }

      public VirtualMachineNamingSpecCName(String prefix) {
         super(prefix);
         this.namingMethod = new CName<>(child("namingMethod"));
         this.patternNamingSettings = new PatternNamingSettingsCName(child("patternNamingSettings"));
         this.specificNamingSpec = new SpecificNamingSpecCName(child("specificNamingSpec"));
      }
   }
}
