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
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface Desktop extends ManagedObject {
   void addMachineToManualDesktop(DesktopId desktopId, MachineId machine, Future<Void> f);

   void addMachineToSpecifiedNamingDesktop(DesktopId desktopId, SpecifiedName machine, Future<Void> f);

   void addMachinesToManualDesktop(DesktopId desktopId, MachineId[] machines, Future<Void> f);

   void addMachinesToSpecifiedNamingDesktop(DesktopId desktopId, SpecifiedName[] machines, Future<Void> f);

   void applyImage(DesktopId desktopId, MachineId[] machines, boolean pendingImage, Future<Void> f);

   void cancelScheduledPushImage(DesktopId desktopId, Future<Void> f);

   void create(DesktopSpec desktopSpec, Future<DesktopId> f);

   void delete(DesktopId desktopId, DesktopDeleteSpec spec, Future<Void> f);

   void discoverInstalledApplications(DesktopId desktopId, Future<Application.ApplicationDiscoveryData[]> f);

   void get(DesktopId desktopId, Future<DesktopInfo> f);

   void getByNamingPattern(String namingPattern, Future<DesktopInfo> f);

   void getDetailView(DesktopId desktopId, Future<DesktopDetailView> f);

   void getSummaryView(DesktopId desktopId, Future<DesktopSummaryView> f);

   void getSummaryViews(DesktopId[] desktopIds, Future<DesktopSummaryView[]> f);

   void imageManagementSchedulePushImage(DesktopId desktopId, ImageManagementPushImageSpec spec, Future<Void> f);

   void listGECompatibleDesktops(GlobalEntitlementId geId, Future<DesktopSummaryView[]> f);

   void promotePendingImage(DesktopId desktopId, Future<Void> f);

   void rebalance(DesktopId id, RebalanceSpec spec, Future<Void> f);

   void recompose(DesktopId id, RecomposeSpec spec, Future<Void> f);

   void refresh(DesktopId id, RefreshSpec spec, Future<Void> f);

   void removeMachineFromManualDesktop(DesktopId desktopId, MachineId machine, Future<Void> f);

   void removeMachinesFromManualDesktop(DesktopId desktopId, MachineId[] machines, Future<Void> f);

   void schedulePushImage(DesktopId desktopId, PushImageSpec spec, Future<Void> f);

   void update(DesktopId desktopId, MapEntry[] map, Future<Void> f);

   void validateInstalledApplications(DesktopId desktopId, String[] appExePaths, Future<MissingApplicationInstallationData[]> f);

   void validateVmNamesInfo(ManualVirtualMachineDefinition manualVirtualMachineDefinition, Future<ManualVirtualMachineData[]> f);

   public static class AWSCoreDesktopNamesData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String bundleName;
      public String directoryName;

      public String getBundleName() {
         return bundleName;
      }

      public void setBundleName(String bundleName) {
         this.bundleName = bundleName;
      }

      public String getDirectoryName() {
         return directoryName;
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

      public String getBundleId() {
         return bundleId;
      }

      public void setBundleId(String bundleId) {
         this.bundleId = bundleId;
      }

      public String getDirectoryId() {
         return directoryId;
      }

      public void setDirectoryId(String directoryId) {
         this.directoryId = directoryId;
      }

      public AWSCoreWorkspacePowerPolicySettings getWorkspacePowerPolicySettings() {
         return workspacePowerPolicySettings;
      }

      public void setWorkspacePowerPolicySettings(AWSCoreWorkspacePowerPolicySettings workspacePowerPolicySettings) {
         this.workspacePowerPolicySettings = workspacePowerPolicySettings;
      }
   }

   public static class AWSCoreWorkspacePowerPolicySettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String runningMode;
      public AWSCoreWorkspaceSchedule[] workspaceSchedules;

      public String getRunningMode() {
         return runningMode;
      }

      public void setRunningMode(String runningMode) {
         this.runningMode = runningMode;
      }

      public AWSCoreWorkspaceSchedule[] getWorkspaceSchedules() {
         return workspaceSchedules;
      }

      public void setWorkspaceSchedules(AWSCoreWorkspaceSchedule[] workspaceSchedules) {
         this.workspaceSchedules = workspaceSchedules;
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

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getResumeTime() {
         return resumeTime;
      }

      public void setResumeTime(String resumeTime) {
         this.resumeTime = resumeTime;
      }

      public String getSuspendTime() {
         return suspendTime;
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

      public String getQuality() {
         return quality;
      }

      public void setQuality(String quality) {
         this.quality = quality;
      }

      public String getThrottling() {
         return throttling;
      }

      public void setThrottling(String throttling) {
         this.throttling = throttling;
      }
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

      public CustomizationSettings getCustomizationSettings() {
         return customizationSettings;
      }

      public void setCustomizationSettings(CustomizationSettings customizationSettings) {
         this.customizationSettings = customizationSettings;
      }

      public PartnerDesktopNamesData getPartnerDesktopNamesData() {
         return partnerDesktopNamesData;
      }

      public void setPartnerDesktopNamesData(PartnerDesktopNamesData partnerDesktopNamesData) {
         this.partnerDesktopNamesData = partnerDesktopNamesData;
      }

      public PartnerDesktopSettings getPartnerDesktopSetting() {
         return partnerDesktopSetting;
      }

      public void setPartnerDesktopSetting(PartnerDesktopSettings partnerDesktopSetting) {
         this.partnerDesktopSetting = partnerDesktopSetting;
      }

      public ProvisioningStatusData getProvisioningStatusData() {
         return provisioningStatusData;
      }

      public void setProvisioningStatusData(ProvisioningStatusData provisioningStatusData) {
         this.provisioningStatusData = provisioningStatusData;
      }

      public String getProvisioningType() {
         return provisioningType;
      }

      public void setProvisioningType(String provisioningType) {
         this.provisioningType = provisioningType;
      }

      public UserAssignment getUserAssignment() {
         return userAssignment;
      }

      public void setUserAssignment(UserAssignment userAssignment) {
         this.userAssignment = userAssignment;
      }

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }

      public VirtualCenterManagedCommonSettings getVirtualCenterManagedCommonSettings() {
         return virtualCenterManagedCommonSettings;
      }

      public void setVirtualCenterManagedCommonSettings(VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings) {
         this.virtualCenterManagedCommonSettings = virtualCenterManagedCommonSettings;
      }

      public VirtualCenterNamesData getVirtualCenterNamesData() {
         return virtualCenterNamesData;
      }

      public void setVirtualCenterNamesData(VirtualCenterNamesData virtualCenterNamesData) {
         this.virtualCenterNamesData = virtualCenterNamesData;
      }

      public VirtualCenterProvisioningSettings getVirtualCenterProvisioningSettings() {
         return virtualCenterProvisioningSettings;
      }

      public void setVirtualCenterProvisioningSettings(VirtualCenterProvisioningSettings virtualCenterProvisioningSettings) {
         this.virtualCenterProvisioningSettings = virtualCenterProvisioningSettings;
      }

      public VirtualMachineNamingSettings getVmNamingSettings() {
         return vmNamingSettings;
      }

      public void setVmNamingSettings(VirtualMachineNamingSettings vmNamingSettings) {
         this.vmNamingSettings = vmNamingSettings;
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

      public CustomizationSettings getCustomizationSettings() {
         return customizationSettings;
      }

      public void setCustomizationSettings(CustomizationSettings customizationSettings) {
         this.customizationSettings = customizationSettings;
      }

      public PartnerDesktopSettings getPartnerDesktopSetting() {
         return partnerDesktopSetting;
      }

      public void setPartnerDesktopSetting(PartnerDesktopSettings partnerDesktopSetting) {
         this.partnerDesktopSetting = partnerDesktopSetting;
      }

      public String getProvisioningType() {
         return provisioningType;
      }

      public void setProvisioningType(String provisioningType) {
         this.provisioningType = provisioningType;
      }

      public UserAssignment getUserAssignment() {
         return userAssignment;
      }

      public void setUserAssignment(UserAssignment userAssignment) {
         this.userAssignment = userAssignment;
      }

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }

      public VirtualCenterManagedCommonSettings getVirtualCenterManagedCommonSettings() {
         return virtualCenterManagedCommonSettings;
      }

      public void setVirtualCenterManagedCommonSettings(VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings) {
         this.virtualCenterManagedCommonSettings = virtualCenterManagedCommonSettings;
      }

      public VirtualCenterProvisioningSettings getVirtualCenterProvisioningSettings() {
         return virtualCenterProvisioningSettings;
      }

      public void setVirtualCenterProvisioningSettings(VirtualCenterProvisioningSettings virtualCenterProvisioningSettings) {
         this.virtualCenterProvisioningSettings = virtualCenterProvisioningSettings;
      }

      public VirtualMachineNamingSpec getVmNamingSpec() {
         return vmNamingSpec;
      }

      public void setVmNamingSpec(VirtualMachineNamingSpec vmNamingSpec) {
         this.vmNamingSpec = vmNamingSpec;
      }
   }

   public static class BlackoutTime extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] days;
      public String endTime;
      public String startTime;

      public String[] getDays() {
         return days;
      }

      public void setDays(String[] days) {
         this.days = days;
      }

      public String getEndTime() {
         return endTime;
      }

      public void setEndTime(String endTime) {
         this.endTime = endTime;
      }

      public String getStartTime() {
         return startTime;
      }

      public void setStartTime(String startTime) {
         this.startTime = startTime;
      }
   }

   public static class CloneprepCustomizationSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public InstantCloneEngineDomainAdministratorId instantCloneEngineDomainAdministrator;
      public String postSynchronizationScriptName;
      public String postSynchronizationScriptParameters;
      public String powerOffScriptName;
      public String powerOffScriptParameters;
      public String primingComputerAccount;

      public InstantCloneEngineDomainAdministratorId getInstantCloneEngineDomainAdministrator() {
         return instantCloneEngineDomainAdministrator;
      }

      public void setInstantCloneEngineDomainAdministrator(InstantCloneEngineDomainAdministratorId instantCloneEngineDomainAdministrator) {
         this.instantCloneEngineDomainAdministrator = instantCloneEngineDomainAdministrator;
      }

      public String getPostSynchronizationScriptName() {
         return postSynchronizationScriptName;
      }

      public void setPostSynchronizationScriptName(String postSynchronizationScriptName) {
         this.postSynchronizationScriptName = postSynchronizationScriptName;
      }

      public String getPostSynchronizationScriptParameters() {
         return postSynchronizationScriptParameters;
      }

      public void setPostSynchronizationScriptParameters(String postSynchronizationScriptParameters) {
         this.postSynchronizationScriptParameters = postSynchronizationScriptParameters;
      }

      public String getPowerOffScriptName() {
         return powerOffScriptName;
      }

      public void setPowerOffScriptName(String powerOffScriptName) {
         this.powerOffScriptName = powerOffScriptName;
      }

      public String getPowerOffScriptParameters() {
         return powerOffScriptParameters;
      }

      public void setPowerOffScriptParameters(String powerOffScriptParameters) {
         this.powerOffScriptParameters = powerOffScriptParameters;
      }

      public String getPrimingComputerAccount() {
         return primingComputerAccount;
      }

      public void setPrimingComputerAccount(String primingComputerAccount) {
         this.primingComputerAccount = primingComputerAccount;
      }
   }

   public static class ComputeProfileSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer coresPerSocket;
      public Integer numCPU;
      public Integer ram;

      public Integer getCoresPerSocket() {
         return coresPerSocket;
      }

      public void setCoresPerSocket(Integer coresPerSocket) {
         this.coresPerSocket = coresPerSocket;
      }

      public Integer getNumCPU() {
         return numCPU;
      }

      public void setNumCPU(Integer numCPU) {
         this.numCPU = numCPU;
      }

      public Integer getRam() {
         return ram;
      }

      public void setRam(Integer ram) {
         this.ram = ram;
      }
   }

   public static class CustomizationScriptSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String postSynchronizationScriptName;
      public String postSynchronizationScriptParameters;
      public String powerOffScriptName;
      public String powerOffScriptParameters;

      public String getPostSynchronizationScriptName() {
         return postSynchronizationScriptName;
      }

      public void setPostSynchronizationScriptName(String postSynchronizationScriptName) {
         this.postSynchronizationScriptName = postSynchronizationScriptName;
      }

      public String getPostSynchronizationScriptParameters() {
         return postSynchronizationScriptParameters;
      }

      public void setPostSynchronizationScriptParameters(String postSynchronizationScriptParameters) {
         this.postSynchronizationScriptParameters = postSynchronizationScriptParameters;
      }

      public String getPowerOffScriptName() {
         return powerOffScriptName;
      }

      public void setPowerOffScriptName(String powerOffScriptName) {
         this.powerOffScriptName = powerOffScriptName;
      }

      public String getPowerOffScriptParameters() {
         return powerOffScriptParameters;
      }

      public void setPowerOffScriptParameters(String powerOffScriptParameters) {
         this.powerOffScriptParameters = powerOffScriptParameters;
      }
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

      public ADContainerId getAdContainer() {
         return adContainer;
      }

      public void setAdContainer(ADContainerId adContainer) {
         this.adContainer = adContainer;
      }

      public String getAdSiteName() {
         return adSiteName;
      }

      public void setAdSiteName(String adSiteName) {
         this.adSiteName = adSiteName;
      }

      public CloneprepCustomizationSettings getCloneprepCustomizationSettings() {
         return cloneprepCustomizationSettings;
      }

      public void setCloneprepCustomizationSettings(CloneprepCustomizationSettings cloneprepCustomizationSettings) {
         this.cloneprepCustomizationSettings = cloneprepCustomizationSettings;
      }

      public CustomizationScriptSettings getCustomizationScriptSettings() {
         return customizationScriptSettings;
      }

      public void setCustomizationScriptSettings(CustomizationScriptSettings customizationScriptSettings) {
         this.customizationScriptSettings = customizationScriptSettings;
      }

      public String getCustomizationType() {
         return customizationType;
      }

      public void setCustomizationType(String customizationType) {
         this.customizationType = customizationType;
      }

      public String getDomainAdministrator() {
         return domainAdministrator;
      }

      public void setDomainAdministrator(String domainAdministrator) {
         this.domainAdministrator = domainAdministrator;
      }

      public Boolean getEnableSysprepDomainJoin() {
         return enableSysprepDomainJoin;
      }

      public void setEnableSysprepDomainJoin(Boolean enableSysprepDomainJoin) {
         this.enableSysprepDomainJoin = enableSysprepDomainJoin;
      }

      public InstantCloneEngineDomainAdministratorId getInstantCloneEngineDomainAdministrator() {
         return instantCloneEngineDomainAdministrator;
      }

      public void setInstantCloneEngineDomainAdministrator(InstantCloneEngineDomainAdministratorId instantCloneEngineDomainAdministrator) {
         this.instantCloneEngineDomainAdministrator = instantCloneEngineDomainAdministrator;
      }

      public NoCustomizationSettings getNoCustomizationSettings() {
         return noCustomizationSettings;
      }

      public void setNoCustomizationSettings(NoCustomizationSettings noCustomizationSettings) {
         this.noCustomizationSettings = noCustomizationSettings;
      }

      public Boolean getReusePreExistingAccounts() {
         return reusePreExistingAccounts;
      }

      public void setReusePreExistingAccounts(Boolean reusePreExistingAccounts) {
         this.reusePreExistingAccounts = reusePreExistingAccounts;
      }

      public SysprepCustomizationSettings getSysprepCustomizationSettings() {
         return sysprepCustomizationSettings;
      }

      public void setSysprepCustomizationSettings(SysprepCustomizationSettings sysprepCustomizationSettings) {
         this.sysprepCustomizationSettings = sysprepCustomizationSettings;
      }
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

      public Boolean getAllowMultipleSessionsPerUser() {
         return allowMultipleSessionsPerUser;
      }

      public void setAllowMultipleSessionsPerUser(Boolean allowMultipleSessionsPerUser) {
         this.allowMultipleSessionsPerUser = allowMultipleSessionsPerUser;
      }

      public Boolean getAllowUsersToChooseProtocol() {
         return allowUsersToChooseProtocol;
      }

      public void setAllowUsersToChooseProtocol(Boolean allowUsersToChooseProtocol) {
         this.allowUsersToChooseProtocol = allowUsersToChooseProtocol;
      }

      public Boolean getAllowUsersToResetMachines() {
         return allowUsersToResetMachines;
      }

      public void setAllowUsersToResetMachines(Boolean allowUsersToResetMachines) {
         this.allowUsersToResetMachines = allowUsersToResetMachines;
      }

      public Boolean getCloudAssigned() {
         return cloudAssigned;
      }

      public void setCloudAssigned(Boolean cloudAssigned) {
         this.cloudAssigned = cloudAssigned;
      }

      public Boolean getCloudManaged() {
         return cloudManaged;
      }

      public void setCloudManaged(Boolean cloudManaged) {
         this.cloudManaged = cloudManaged;
      }

      public String getDefaultDisplayProtocol() {
         return defaultDisplayProtocol;
      }

      public void setDefaultDisplayProtocol(String defaultDisplayProtocol) {
         this.defaultDisplayProtocol = defaultDisplayProtocol;
      }

      public String getDisplayName() {
         return displayName;
      }

      public void setDisplayName(String displayName) {
         this.displayName = displayName;
      }

      public Boolean getEnableCollaboration() {
         return enableCollaboration;
      }

      public void setEnableCollaboration(Boolean enableCollaboration) {
         this.enableCollaboration = enableCollaboration;
      }

      public Boolean getEnableGRIDvGPUs() {
         return enableGRIDvGPUs;
      }

      public void setEnableGRIDvGPUs(Boolean enableGRIDvGPUs) {
         this.enableGRIDvGPUs = enableGRIDvGPUs;
      }

      public Boolean getEnableHTMLAccess() {
         return enableHTMLAccess;
      }

      public void setEnableHTMLAccess(Boolean enableHTMLAccess) {
         this.enableHTMLAccess = enableHTMLAccess;
      }

      public Boolean getEnabled() {
         return enabled;
      }

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
      }

      public GlobalEntitlementId getGlobalEntitlement() {
         return globalEntitlement;
      }

      public void setGlobalEntitlement(GlobalEntitlementId globalEntitlement) {
         this.globalEntitlement = globalEntitlement;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public Integer getNumAssignedMachines() {
         return numAssignedMachines;
      }

      public void setNumAssignedMachines(Integer numAssignedMachines) {
         this.numAssignedMachines = numAssignedMachines;
      }

      public Integer getNumMachines() {
         return numMachines;
      }

      public void setNumMachines(Integer numMachines) {
         this.numMachines = numMachines;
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

      public String getRenderer3D() {
         return renderer3D;
      }

      public void setRenderer3D(String renderer3D) {
         this.renderer3D = renderer3D;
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

   public static class DesktopAssignmentView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DesktopAssignmentData desktopAssignmentData;
      public DesktopId id;

      public DesktopAssignmentData getDesktopAssignmentData() {
         return desktopAssignmentData;
      }

      public void setDesktopAssignmentData(DesktopAssignmentData desktopAssignmentData) {
         this.desktopAssignmentData = desktopAssignmentData;
      }

      public DesktopId getId() {
         return id;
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

      public AccessGroupId getAccessGroup() {
         return accessGroup;
      }

      public void setAccessGroup(AccessGroupId accessGroup) {
         this.accessGroup = accessGroup;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public String getDisplayName() {
         return displayName;
      }

      public void setDisplayName(String displayName) {
         this.displayName = displayName;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }
   }

   public static class DesktopDeleteSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DatastorePathId archiveDatastorePath;
      public Boolean archivePersistentDisk;
      public Boolean deleteFromDisk;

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

      public String[] getAvmEndpoints() {
         return avmEndpoints;
      }

      public void setAvmEndpoints(String[] avmEndpoints) {
         this.avmEndpoints = avmEndpoints;
      }

      public Calendar getCreationTime() {
         return creationTime;
      }

      public void setCreationTime(Calendar creationTime) {
         this.creationTime = creationTime;
      }

      public String getDisplayName() {
         return displayName;
      }

      public void setDisplayName(String displayName) {
         this.displayName = displayName;
      }

      public Boolean getEnabled() {
         return enabled;
      }

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
      }

      public Calendar getLastModifiedTime() {
         return lastModifiedTime;
      }

      public void setLastModifiedTime(Calendar lastModifiedTime) {
         this.lastModifiedTime = lastModifiedTime;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public Integer getNumMachines() {
         return numMachines;
      }

      public void setNumMachines(Integer numMachines) {
         this.numMachines = numMachines;
      }

      public Integer getNumOfEntitledUsers() {
         return numOfEntitledUsers;
      }

      public void setNumOfEntitledUsers(Integer numOfEntitledUsers) {
         this.numOfEntitledUsers = numOfEntitledUsers;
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

      public String getRenderer3D() {
         return renderer3D;
      }

      public void setRenderer3D(String renderer3D) {
         this.renderer3D = renderer3D;
      }

      public String[] getSupportedDomains() {
         return supportedDomains;
      }

      public void setSupportedDomains(String[] supportedDomains) {
         this.supportedDomains = supportedDomains;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      public String getUemAgentVersion() {
         return uemAgentVersion;
      }

      public void setUemAgentVersion(String uemAgentVersion) {
         this.uemAgentVersion = uemAgentVersion;
      }

      public String getVcenterUrl() {
         return vcenterUrl;
      }

      public void setVcenterUrl(String vcenterUrl) {
         this.vcenterUrl = vcenterUrl;
      }
   }

   public static class DesktopDetailView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DesktopDetailData desktopDetailData;
      public DesktopId id;
      public String refId;

      public DesktopDetailData getDesktopDetailData() {
         return desktopDetailData;
      }

      public void setDesktopDetailData(DesktopDetailData desktopDetailData) {
         this.desktopDetailData = desktopDetailData;
      }

      public DesktopId getId() {
         return id;
      }

      public void setId(DesktopId id) {
         this.id = id;
      }

      public String getRefId() {
         return refId;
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

      public void setAutomatedDesktopData(AutomatedDesktopData automatedDesktopData) {
         this.automatedDesktopData = automatedDesktopData;
      }

      public DesktopBase getBase() {
         return base;
      }

      public void setBase(DesktopBase base) {
         this.base = base;
      }

      public DesktopSettings getDesktopSettings() {
         return desktopSettings;
      }

      public void setDesktopSettings(DesktopSettings desktopSettings) {
         this.desktopSettings = desktopSettings;
      }

      public GlobalEntitlementData getGlobalEntitlementData() {
         return globalEntitlementData;
      }

      public void setGlobalEntitlementData(GlobalEntitlementData globalEntitlementData) {
         this.globalEntitlementData = globalEntitlementData;
      }

      public DesktopId getId() {
         return id;
      }

      public void setId(DesktopId id) {
         this.id = id;
      }

      public String getImageSource() {
         return imageSource;
      }

      public void setImageSource(String imageSource) {
         this.imageSource = imageSource;
      }

      public ManualDesktopData getManualDesktopData() {
         return manualDesktopData;
      }

      public void setManualDesktopData(ManualDesktopData manualDesktopData) {
         this.manualDesktopData = manualDesktopData;
      }

      public RDSDesktopData getRdsDesktopData() {
         return rdsDesktopData;
      }

      public void setRdsDesktopData(RDSDesktopData rdsDesktopData) {
         this.rdsDesktopData = rdsDesktopData;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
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

      public DesktopBase getBase() {
         return base;
      }

      public void setBase(DesktopBase base) {
         this.base = base;
      }

      public DesktopId getId() {
         return id;
      }

      public void setId(DesktopId id) {
         this.id = id;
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

      public String getProvisioningType() {
         return provisioningType;
      }

      public void setProvisioningType(String provisioningType) {
         this.provisioningType = provisioningType;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public VirtualCenterData getVirtualCenterData() {
         return virtualCenterData;
      }

      public void setVirtualCenterData(VirtualCenterData virtualCenterData) {
         this.virtualCenterData = virtualCenterData;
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

      public void setAllowMultipleSessionsPerUser(Boolean allowMultipleSessionsPerUser) {
         this.allowMultipleSessionsPerUser = allowMultipleSessionsPerUser;
      }

      public Boolean getAllowUsersToChooseMachine() {
         return allowUsersToChooseMachine;
      }

      public void setAllowUsersToChooseMachine(Boolean allowUsersToChooseMachine) {
         this.allowUsersToChooseMachine = allowUsersToChooseMachine;
      }

      public String getCategoryFolderName() {
         return categoryFolderName;
      }

      public void setCategoryFolderName(String categoryFolderName) {
         this.categoryFolderName = categoryFolderName;
      }

      public Boolean getClientRestrictions() {
         return clientRestrictions;
      }

      public void setClientRestrictions(Boolean clientRestrictions) {
         this.clientRestrictions = clientRestrictions;
      }

      public Boolean getCloudAssigned() {
         return cloudAssigned;
      }

      public void setCloudAssigned(Boolean cloudAssigned) {
         this.cloudAssigned = cloudAssigned;
      }

      public Boolean getCloudManaged() {
         return cloudManaged;
      }

      public void setCloudManaged(Boolean cloudManaged) {
         this.cloudManaged = cloudManaged;
      }

      public String[] getConnectionServerRestrictions() {
         return connectionServerRestrictions;
      }

      public void setConnectionServerRestrictions(String[] connectionServerRestrictions) {
         this.connectionServerRestrictions = connectionServerRestrictions;
      }

      public Boolean getDeleting() {
         return deleting;
      }

      public void setDeleting(Boolean deleting) {
         this.deleting = deleting;
      }

      public Boolean getDisplayAssignedMachineName() {
         return displayAssignedMachineName;
      }

      public void setDisplayAssignedMachineName(Boolean displayAssignedMachineName) {
         this.displayAssignedMachineName = displayAssignedMachineName;
      }

      public Boolean getDisplayMachineAlias() {
         return displayMachineAlias;
      }

      public void setDisplayMachineAlias(Boolean displayMachineAlias) {
         this.displayMachineAlias = displayMachineAlias;
      }

      public DisplayProtocolSettings getDisplayProtocolSettings() {
         return displayProtocolSettings;
      }

      public void setDisplayProtocolSettings(DisplayProtocolSettings displayProtocolSettings) {
         this.displayProtocolSettings = displayProtocolSettings;
      }

      public Boolean getEnabled() {
         return enabled;
      }

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
      }

      public AdobeFlashSettings getFlashSettings() {
         return flashSettings;
      }

      public void setFlashSettings(AdobeFlashSettings flashSettings) {
         this.flashSettings = flashSettings;
      }

      public LogoffSettings getLogoffSettings() {
         return logoffSettings;
      }

      public void setLogoffSettings(LogoffSettings logoffSettings) {
         this.logoffSettings = logoffSettings;
      }

      public MirageConfigurationOverrides getMirageConfigurationOverrides() {
         return mirageConfigurationOverrides;
      }

      public void setMirageConfigurationOverrides(MirageConfigurationOverrides mirageConfigurationOverrides) {
         this.mirageConfigurationOverrides = mirageConfigurationOverrides;
      }

      public String[] getShortcutLocations() {
         return shortcutLocations;
      }

      public void setShortcutLocations(String[] shortcutLocations) {
         this.shortcutLocations = shortcutLocations;
      }

      public String getSupportedSessionType() {
         return supportedSessionType;
      }

      public void setSupportedSessionType(String supportedSessionType) {
         this.supportedSessionType = supportedSessionType;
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

      public void setAutomatedDesktopSpec(AutomatedDesktopSpec automatedDesktopSpec) {
         this.automatedDesktopSpec = automatedDesktopSpec;
      }

      public DesktopBase getBase() {
         return base;
      }

      public void setBase(DesktopBase base) {
         this.base = base;
      }

      public DesktopSettings getDesktopSettings() {
         return desktopSettings;
      }

      public void setDesktopSettings(DesktopSettings desktopSettings) {
         this.desktopSettings = desktopSettings;
      }

      public GlobalEntitlementData getGlobalEntitlementData() {
         return globalEntitlementData;
      }

      public void setGlobalEntitlementData(GlobalEntitlementData globalEntitlementData) {
         this.globalEntitlementData = globalEntitlementData;
      }

      public ManualDesktopSpec getManualDesktopSpec() {
         return manualDesktopSpec;
      }

      public void setManualDesktopSpec(ManualDesktopSpec manualDesktopSpec) {
         this.manualDesktopSpec = manualDesktopSpec;
      }

      public RdsDesktopSpec getRdsDesktopSpec() {
         return rdsDesktopSpec;
      }

      public void setRdsDesktopSpec(RdsDesktopSpec rdsDesktopSpec) {
         this.rdsDesktopSpec = rdsDesktopSpec;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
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

      public AccessGroupId getAccessGroup() {
         return accessGroup;
      }

      public void setAccessGroup(AccessGroupId accessGroup) {
         this.accessGroup = accessGroup;
      }

      public Boolean getAllowMultipleAssignments() {
         return allowMultipleAssignments;
      }

      public void setAllowMultipleAssignments(Boolean allowMultipleAssignments) {
         this.allowMultipleAssignments = allowMultipleAssignments;
      }

      public Integer getApplicationCount() {
         return applicationCount;
      }

      public void setApplicationCount(Integer applicationCount) {
         this.applicationCount = applicationCount;
      }

      public String getCategoryFolderName() {
         return categoryFolderName;
      }

      public void setCategoryFolderName(String categoryFolderName) {
         this.categoryFolderName = categoryFolderName;
      }

      public Boolean getCloudAssigned() {
         return cloudAssigned;
      }

      public void setCloudAssigned(Boolean cloudAssigned) {
         this.cloudAssigned = cloudAssigned;
      }

      public Boolean getCloudBrokered() {
         return cloudBrokered;
      }

      public void setCloudBrokered(Boolean cloudBrokered) {
         this.cloudBrokered = cloudBrokered;
      }

      public Boolean getCloudManaged() {
         return cloudManaged;
      }

      public void setCloudManaged(Boolean cloudManaged) {
         this.cloudManaged = cloudManaged;
      }

      public Boolean getDeleting() {
         return deleting;
      }

      public void setDeleting(Boolean deleting) {
         this.deleting = deleting;
      }

      public String getDisplayName() {
         return displayName;
      }

      public void setDisplayName(String displayName) {
         this.displayName = displayName;
      }

      public Boolean getEnableAppRemoting() {
         return enableAppRemoting;
      }

      public void setEnableAppRemoting(Boolean enableAppRemoting) {
         this.enableAppRemoting = enableAppRemoting;
      }

      public Boolean getEnabled() {
         return enabled;
      }

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
      }

      public FarmId getFarm() {
         return farm;
      }

      public void setFarm(FarmId farm) {
         this.farm = farm;
      }

      public GlobalEntitlementId getGlobalEntitlement() {
         return globalEntitlement;
      }

      public void setGlobalEntitlement(GlobalEntitlementId globalEntitlement) {
         this.globalEntitlement = globalEntitlement;
      }

      public String getGlobalEntitlementName() {
         return globalEntitlementName;
      }

      public void setGlobalEntitlementName(String globalEntitlementName) {
         this.globalEntitlementName = globalEntitlementName;
      }

      public String getImageSource() {
         return imageSource;
      }

      public void setImageSource(String imageSource) {
         this.imageSource = imageSource;
      }

      public String getLastProvisioningError() {
         return lastProvisioningError;
      }

      public void setLastProvisioningError(String lastProvisioningError) {
         this.lastProvisioningError = lastProvisioningError;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public Integer getNumApplicationSessions() {
         return numApplicationSessions;
      }

      public void setNumApplicationSessions(Integer numApplicationSessions) {
         this.numApplicationSessions = numApplicationSessions;
      }

      public Integer getNumMachines() {
         return numMachines;
      }

      public void setNumMachines(Integer numMachines) {
         this.numMachines = numMachines;
      }

      public int getNumSessions() {
         return numSessions;
      }

      public void setNumSessions(int numSessions) {
         this.numSessions = numSessions;
      }

      public Boolean getProvisioningEnabled() {
         return provisioningEnabled;
      }

      public void setProvisioningEnabled(Boolean provisioningEnabled) {
         this.provisioningEnabled = provisioningEnabled;
      }

      public String getSource() {
         return source;
      }

      public void setSource(String source) {
         this.source = source;
      }

      public String[] getSupportedDomains() {
         return supportedDomains;
      }

      public void setSupportedDomains(String[] supportedDomains) {
         this.supportedDomains = supportedDomains;
      }

      public String getSupportedSessionType() {
         return supportedSessionType;
      }

      public void setSupportedSessionType(String supportedSessionType) {
         this.supportedSessionType = supportedSessionType;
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

      public int getUserGroupCount() {
         return userGroupCount;
      }

      public void setUserGroupCount(int userGroupCount) {
         this.userGroupCount = userGroupCount;
      }

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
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

      public String getRefId() {
         return refId;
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

      public void setAllowUsersToChooseProtocol(Boolean allowUsersToChooseProtocol) {
         this.allowUsersToChooseProtocol = allowUsersToChooseProtocol;
      }

      public String getDefaultDisplayProtocol() {
         return defaultDisplayProtocol;
      }

      public void setDefaultDisplayProtocol(String defaultDisplayProtocol) {
         this.defaultDisplayProtocol = defaultDisplayProtocol;
      }

      public Boolean getEnableCollaboration() {
         return enableCollaboration;
      }

      public void setEnableCollaboration(Boolean enableCollaboration) {
         this.enableCollaboration = enableCollaboration;
      }

      public Boolean getEnableHTMLAccess() {
         return enableHTMLAccess;
      }

      public void setEnableHTMLAccess(Boolean enableHTMLAccess) {
         this.enableHTMLAccess = enableHTMLAccess;
      }

      public Boolean getEnablePcoipUltraProtocol() {
         return enablePcoipUltraProtocol;
      }

      public void setEnablePcoipUltraProtocol(Boolean enablePcoipUltraProtocol) {
         this.enablePcoipUltraProtocol = enablePcoipUltraProtocol;
      }

      public PCoIPDisplaySettings getPcoipDisplaySettings() {
         return pcoipDisplaySettings;
      }

      public void setPcoipDisplaySettings(PCoIPDisplaySettings pcoipDisplaySettings) {
         this.pcoipDisplaySettings = pcoipDisplaySettings;
      }

      public String[] getSupportedDisplayProtocols() {
         return supportedDisplayProtocols;
      }

      public void setSupportedDisplayProtocols(String[] supportedDisplayProtocols) {
         this.supportedDisplayProtocols = supportedDisplayProtocols;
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

      public String getGlobalEntitlementName() {
         return globalEntitlementName;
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

      public ImageManagementStreamId getImageManagementStream() {
         return imageManagementStream;
      }

      public void setImageManagementStream(ImageManagementStreamId imageManagementStream) {
         this.imageManagementStream = imageManagementStream;
      }

      public ImageManagementTagId getImageManagementTag() {
         return imageManagementTag;
      }

      public void setImageManagementTag(ImageManagementTagId imageManagementTag) {
         this.imageManagementTag = imageManagementTag;
      }

      public PushImageSettings getSettings() {
         return settings;
      }

      public void setSettings(PushImageSettings settings) {
         this.settings = settings;
      }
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

      public String getInstantCloneCurrentImageState() {
         return instantCloneCurrentImageState;
      }

      public void setInstantCloneCurrentImageState(String instantCloneCurrentImageState) {
         this.instantCloneCurrentImageState = instantCloneCurrentImageState;
      }

      public String getInstantClonePendingImageState() {
         return instantClonePendingImageState;
      }

      public void setInstantClonePendingImageState(String instantClonePendingImageState) {
         this.instantClonePendingImageState = instantClonePendingImageState;
      }

      public String getOperation() {
         return operation;
      }

      public void setOperation(String operation) {
         this.operation = operation;
      }

      public ComputeProfileSpec getPendingComputeProfile() {
         return pendingComputeProfile;
      }

      public void setPendingComputeProfile(ComputeProfileSpec pendingComputeProfile) {
         this.pendingComputeProfile = pendingComputeProfile;
      }

      public String getPendingImageError() {
         return pendingImageError;
      }

      public void setPendingImageError(String pendingImageError) {
         this.pendingImageError = pendingImageError;
      }

      public ImageManagementStreamId getPendingImageManagementStream() {
         return pendingImageManagementStream;
      }

      public void setPendingImageManagementStream(ImageManagementStreamId pendingImageManagementStream) {
         this.pendingImageManagementStream = pendingImageManagementStream;
      }

      public String getPendingImageManagementStreamName() {
         return pendingImageManagementStreamName;
      }

      public void setPendingImageManagementStreamName(String pendingImageManagementStreamName) {
         this.pendingImageManagementStreamName = pendingImageManagementStreamName;
      }

      public ImageManagementTagId getPendingImageManagementTag() {
         return pendingImageManagementTag;
      }

      public void setPendingImageManagementTag(ImageManagementTagId pendingImageManagementTag) {
         this.pendingImageManagementTag = pendingImageManagementTag;
      }

      public String getPendingImageManagementTagName() {
         return pendingImageManagementTagName;
      }

      public void setPendingImageManagementTagName(String pendingImageManagementTagName) {
         this.pendingImageManagementTagName = pendingImageManagementTagName;
      }

      public BaseImageVmId getPendingImageParentVm() {
         return pendingImageParentVm;
      }

      public void setPendingImageParentVm(BaseImageVmId pendingImageParentVm) {
         this.pendingImageParentVm = pendingImageParentVm;
      }

      public String getPendingImageParentVmPath() {
         return pendingImageParentVmPath;
      }

      public void setPendingImageParentVmPath(String pendingImageParentVmPath) {
         this.pendingImageParentVmPath = pendingImageParentVmPath;
      }

      public Integer getPendingImageProgress() {
         return pendingImageProgress;
      }

      public void setPendingImageProgress(Integer pendingImageProgress) {
         this.pendingImageProgress = pendingImageProgress;
      }

      public BaseImageSnapshotId getPendingImageSnapshot() {
         return pendingImageSnapshot;
      }

      public void setPendingImageSnapshot(BaseImageSnapshotId pendingImageSnapshot) {
         this.pendingImageSnapshot = pendingImageSnapshot;
      }

      public String getPendingImageSnapshotPath() {
         return pendingImageSnapshotPath;
      }

      public void setPendingImageSnapshotPath(String pendingImageSnapshotPath) {
         this.pendingImageSnapshotPath = pendingImageSnapshotPath;
      }

      public PushImageSettings getPushImageSettings() {
         return pushImageSettings;
      }

      public void setPushImageSettings(PushImageSettings pushImageSettings) {
         this.pushImageSettings = pushImageSettings;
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

      public Boolean getAllowMultipleSessionsPerUser() {
         return allowMultipleSessionsPerUser;
      }

      public void setAllowMultipleSessionsPerUser(Boolean allowMultipleSessionsPerUser) {
         this.allowMultipleSessionsPerUser = allowMultipleSessionsPerUser;
      }

      public Boolean isAllowUsersToResetMachines() {
         return allowUsersToResetMachines;
      }

      public void setAllowUsersToResetMachines(Boolean allowUsersToResetMachines) {
         this.allowUsersToResetMachines = allowUsersToResetMachines;
      }

      public Integer getAutomaticLogoffMinutes() {
         return automaticLogoffMinutes;
      }

      public void setAutomaticLogoffMinutes(Integer automaticLogoffMinutes) {
         this.automaticLogoffMinutes = automaticLogoffMinutes;
      }

      public String getAutomaticLogoffPolicy() {
         return automaticLogoffPolicy;
      }

      public void setAutomaticLogoffPolicy(String automaticLogoffPolicy) {
         this.automaticLogoffPolicy = automaticLogoffPolicy;
      }

      public String getDeleteOrRefreshMachineAfterLogoff() {
         return deleteOrRefreshMachineAfterLogoff;
      }

      public void setDeleteOrRefreshMachineAfterLogoff(String deleteOrRefreshMachineAfterLogoff) {
         this.deleteOrRefreshMachineAfterLogoff = deleteOrRefreshMachineAfterLogoff;
      }

      public Integer getEmptySessionTimeoutMinutes() {
         return emptySessionTimeoutMinutes;
      }

      public void setEmptySessionTimeoutMinutes(Integer emptySessionTimeoutMinutes) {
         this.emptySessionTimeoutMinutes = emptySessionTimeoutMinutes;
      }

      public String getEmptySessionTimeoutPolicy() {
         return emptySessionTimeoutPolicy;
      }

      public void setEmptySessionTimeoutPolicy(String emptySessionTimeoutPolicy) {
         this.emptySessionTimeoutPolicy = emptySessionTimeoutPolicy;
      }

      public Boolean getLogoffAfterTimeout() {
         return logoffAfterTimeout;
      }

      public void setLogoffAfterTimeout(Boolean logoffAfterTimeout) {
         this.logoffAfterTimeout = logoffAfterTimeout;
      }

      public String getPowerPolicy() {
         return powerPolicy;
      }

      public void setPowerPolicy(String powerPolicy) {
         this.powerPolicy = powerPolicy;
      }

      public Integer getPreLaunchSessionTimeoutMinutes() {
         return preLaunchSessionTimeoutMinutes;
      }

      public void setPreLaunchSessionTimeoutMinutes(Integer preLaunchSessionTimeoutMinutes) {
         this.preLaunchSessionTimeoutMinutes = preLaunchSessionTimeoutMinutes;
      }

      public String getPreLaunchSessionTimeoutPolicy() {
         return preLaunchSessionTimeoutPolicy;
      }

      public void setPreLaunchSessionTimeoutPolicy(String preLaunchSessionTimeoutPolicy) {
         this.preLaunchSessionTimeoutPolicy = preLaunchSessionTimeoutPolicy;
      }

      public String getRefreshOsDiskAfterLogoff() {
         return refreshOsDiskAfterLogoff;
      }

      public void setRefreshOsDiskAfterLogoff(String refreshOsDiskAfterLogoff) {
         this.refreshOsDiskAfterLogoff = refreshOsDiskAfterLogoff;
      }

      public Integer getRefreshPeriodDaysForReplicaOsDisk() {
         return refreshPeriodDaysForReplicaOsDisk;
      }

      public void setRefreshPeriodDaysForReplicaOsDisk(Integer refreshPeriodDaysForReplicaOsDisk) {
         this.refreshPeriodDaysForReplicaOsDisk = refreshPeriodDaysForReplicaOsDisk;
      }

      public Integer getRefreshThresholdPercentageForReplicaOsDisk() {
         return refreshThresholdPercentageForReplicaOsDisk;
      }

      public void setRefreshThresholdPercentageForReplicaOsDisk(Integer refreshThresholdPercentageForReplicaOsDisk) {
         this.refreshThresholdPercentageForReplicaOsDisk = refreshThresholdPercentageForReplicaOsDisk;
      }

      public String getSessionTimeoutPolicy() {
         return sessionTimeoutPolicy;
      }

      public void setSessionTimeoutPolicy(String sessionTimeoutPolicy) {
         this.sessionTimeoutPolicy = sessionTimeoutPolicy;
      }

      public String getUsedVMPolicy() {
         return usedVMPolicy;
      }

      public void setUsedVMPolicy(String usedVMPolicy) {
         this.usedVMPolicy = usedVMPolicy;
      }
   }

   public static class ManualDesktopData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String source;
      public UserAssignment userAssignment;
      public ViewStorageAcceleratorSettings viewStorageAcceleratorSettings;
      public VirtualCenterId virtualCenter;
      public VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings;

      public String getSource() {
         return source;
      }

      public void setSource(String source) {
         this.source = source;
      }

      public UserAssignment getUserAssignment() {
         return userAssignment;
      }

      public void setUserAssignment(UserAssignment userAssignment) {
         this.userAssignment = userAssignment;
      }

      public ViewStorageAcceleratorSettings getViewStorageAcceleratorSettings() {
         return viewStorageAcceleratorSettings;
      }

      public void setViewStorageAcceleratorSettings(ViewStorageAcceleratorSettings viewStorageAcceleratorSettings) {
         this.viewStorageAcceleratorSettings = viewStorageAcceleratorSettings;
      }

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }

      public VirtualCenterManagedCommonSettings getVirtualCenterManagedCommonSettings() {
         return virtualCenterManagedCommonSettings;
      }

      public void setVirtualCenterManagedCommonSettings(VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings) {
         this.virtualCenterManagedCommonSettings = virtualCenterManagedCommonSettings;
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

      public MachineId[] getMachines() {
         return machines;
      }

      public void setMachines(MachineId[] machines) {
         this.machines = machines;
      }

      public String getSource() {
         return source;
      }

      public void setSource(String source) {
         this.source = source;
      }

      public UserAssignment getUserAssignment() {
         return userAssignment;
      }

      public void setUserAssignment(UserAssignment userAssignment) {
         this.userAssignment = userAssignment;
      }

      public ViewStorageAcceleratorSettings getViewStorageAcceleratorSettings() {
         return viewStorageAcceleratorSettings;
      }

      public void setViewStorageAcceleratorSettings(ViewStorageAcceleratorSettings viewStorageAcceleratorSettings) {
         this.viewStorageAcceleratorSettings = viewStorageAcceleratorSettings;
      }

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }

      public VirtualCenterManagedCommonSettings getVirtualCenterManagedCommonSettings() {
         return virtualCenterManagedCommonSettings;
      }

      public void setVirtualCenterManagedCommonSettings(VirtualCenterManagedCommonSettings virtualCenterManagedCommonSettings) {
         this.virtualCenterManagedCommonSettings = virtualCenterManagedCommonSettings;
      }
   }

   public static class ManualVirtualMachineData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String[] manualVirtualMachineErrors;
      public String sid;
      public String userName;
      public String vmName;

      public String[] getManualVirtualMachineErrors() {
         return manualVirtualMachineErrors;
      }

      public void setManualVirtualMachineErrors(String[] manualVirtualMachineErrors) {
         this.manualVirtualMachineErrors = manualVirtualMachineErrors;
      }

      public String getSid() {
         return sid;
      }

      public void setSid(String sid) {
         this.sid = sid;
      }

      public String getUserName() {
         return userName;
      }

      public void setUserName(String userName) {
         this.userName = userName;
      }

      public String getVmName() {
         return vmName;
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

      public void setId(DesktopId id) {
         this.id = id;
      }

      public Boolean getIsNonPersistentDesktop() {
         return isNonPersistentDesktop;
      }

      public void setIsNonPersistentDesktop(Boolean isNonPersistentDesktop) {
         this.isNonPersistentDesktop = isNonPersistentDesktop;
      }

      public ManualVirtualMachinesSpec[] getManualVirtualMachinesSpec() {
         return manualVirtualMachinesSpec;
      }

      public void setManualVirtualMachinesSpec(ManualVirtualMachinesSpec[] manualVirtualMachinesSpec) {
         this.manualVirtualMachinesSpec = manualVirtualMachinesSpec;
      }
   }

   public static class ManualVirtualMachinesSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String machineName;
      public String userName;

      public String getMachineName() {
         return machineName;
      }

      public void setMachineName(String machineName) {
         this.machineName = machineName;
      }

      public String getUserName() {
         return userName;
      }

      public void setUserName(String userName) {
         this.userName = userName;
      }
   }

   public static class MirageConfigurationOverrides extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean enabled;
      public Boolean overrideGlobalSetting;
      public String url;

      public Boolean getEnabled() {
         return enabled;
      }

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
      }

      public Boolean getOverrideGlobalSetting() {
         return overrideGlobalSetting;
      }

      public void setOverrideGlobalSetting(Boolean overrideGlobalSetting) {
         this.overrideGlobalSetting = overrideGlobalSetting;
      }

      public String getUrl() {
         return url;
      }

      public void setUrl(String url) {
         this.url = url;
      }
   }

   public static class MissingApplicationInstallationData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String applicationExePath;
      public String[] machineNames;

      public String getApplicationExePath() {
         return applicationExePath;
      }

      public void setApplicationExePath(String applicationExePath) {
         this.applicationExePath = applicationExePath;
      }

      public String[] getMachineNames() {
         return machineNames;
      }

      public void setMachineNames(String[] machineNames) {
         this.machineNames = machineNames;
      }
   }

   public static class NetworkInterfaceCardSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public NetworkLabelAssignmentSpec[] networkLabelAssignmentSpecs;
      public NetworkInterfaceCardId nic;

      public NetworkLabelAssignmentSpec[] getNetworkLabelAssignmentSpecs() {
         return networkLabelAssignmentSpecs;
      }

      public void setNetworkLabelAssignmentSpecs(NetworkLabelAssignmentSpec[] networkLabelAssignmentSpecs) {
         this.networkLabelAssignmentSpecs = networkLabelAssignmentSpecs;
      }

      public NetworkInterfaceCardId getNic() {
         return nic;
      }

      public void setNic(NetworkInterfaceCardId nic) {
         this.nic = nic;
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

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
      }

      public Integer getMaxLabel() {
         return maxLabel;
      }

      public void setMaxLabel(Integer maxLabel) {
         this.maxLabel = maxLabel;
      }

      public String getMaxLabelType() {
         return maxLabelType;
      }

      public void setMaxLabelType(String maxLabelType) {
         this.maxLabelType = maxLabelType;
      }

      public NetworkLabelId getNetworkLabel() {
         return networkLabel;
      }

      public void setNetworkLabel(NetworkLabelId networkLabel) {
         this.networkLabel = networkLabel;
      }
   }

   public static class NoCustomizationSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean doNotPowerOnVMsAfterCreation;

      public Boolean getDoNotPowerOnVMsAfterCreation() {
         return doNotPowerOnVMsAfterCreation;
      }

      public void setDoNotPowerOnVMsAfterCreation(Boolean doNotPowerOnVMsAfterCreation) {
         this.doNotPowerOnVMsAfterCreation = doNotPowerOnVMsAfterCreation;
      }
   }

   public static class NonPersistentDiskSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String diskDriveLetter;
      public Integer diskSizeMB;
      public Boolean redirectDisposableFiles;

      public String getDiskDriveLetter() {
         return diskDriveLetter;
      }

      public void setDiskDriveLetter(String diskDriveLetter) {
         this.diskDriveLetter = diskDriveLetter;
      }

      public Integer getDiskSizeMB() {
         return diskSizeMB;
      }

      public void setDiskSizeMB(Integer diskSizeMB) {
         this.diskSizeMB = diskSizeMB;
      }

      public Boolean getRedirectDisposableFiles() {
         return redirectDisposableFiles;
      }

      public void setRedirectDisposableFiles(Boolean redirectDisposableFiles) {
         this.redirectDisposableFiles = redirectDisposableFiles;
      }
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

      public Boolean getEnableGRIDvGPUs() {
         return enableGRIDvGPUs;
      }

      public void setEnableGRIDvGPUs(Boolean enableGRIDvGPUs) {
         this.enableGRIDvGPUs = enableGRIDvGPUs;
      }

      public Integer getMaxNumberOfMonitors() {
         return maxNumberOfMonitors;
      }

      public void setMaxNumberOfMonitors(Integer maxNumberOfMonitors) {
         this.maxNumberOfMonitors = maxNumberOfMonitors;
      }

      public String getMaxResolutionOfAnyOneMonitor() {
         return maxResolutionOfAnyOneMonitor;
      }

      public void setMaxResolutionOfAnyOneMonitor(String maxResolutionOfAnyOneMonitor) {
         this.maxResolutionOfAnyOneMonitor = maxResolutionOfAnyOneMonitor;
      }

      public String getRenderer3D() {
         return renderer3D;
      }

      public void setRenderer3D(String renderer3D) {
         this.renderer3D = renderer3D;
      }

      public String getVGPUGridProfile() {
         return vGPUGridProfile;
      }

      public void setVGPUGridProfile(String vGPUGridProfile) {
         this.vGPUGridProfile = vGPUGridProfile;
      }

      public Long getVRamSizeKB() {
         return vRamSizeKB;
      }

      public void setVRamSizeKB(Long vRamSizeKB) {
         this.vRamSizeKB = vRamSizeKB;
      }

      public Integer getVRamSizeMB() {
         return vRamSizeMB;
      }

      public void setVRamSizeMB(Integer vRamSizeMB) {
         this.vRamSizeMB = vRamSizeMB;
      }
   }

   public static class PartnerDesktopNamesData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AWSCoreDesktopNamesData awsCoreDesktopNamesData;

      public AWSCoreDesktopNamesData getAwsCoreDesktopNamesData() {
         return awsCoreDesktopNamesData;
      }

      public void setAwsCoreDesktopNamesData(AWSCoreDesktopNamesData awsCoreDesktopNamesData) {
         this.awsCoreDesktopNamesData = awsCoreDesktopNamesData;
      }
   }

   public static class PartnerDesktopSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public AWSCoreDesktopSettings awsCoreDesktopSettings;
      public String capacityProviderId;

      public AWSCoreDesktopSettings getAwsCoreDesktopSettings() {
         return awsCoreDesktopSettings;
      }

      public void setAwsCoreDesktopSettings(AWSCoreDesktopSettings awsCoreDesktopSettings) {
         this.awsCoreDesktopSettings = awsCoreDesktopSettings;
      }

      public String getCapacityProviderId() {
         return capacityProviderId;
      }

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

      public Integer getMaxNumberOfMachines() {
         return maxNumberOfMachines;
      }

      public void setMaxNumberOfMachines(Integer maxNumberOfMachines) {
         this.maxNumberOfMachines = maxNumberOfMachines;
      }

      public Integer getMinNumberOfMachines() {
         return minNumberOfMachines;
      }

      public void setMinNumberOfMachines(Integer minNumberOfMachines) {
         this.minNumberOfMachines = minNumberOfMachines;
      }

      public String getNamingPattern() {
         return namingPattern;
      }

      public void setNamingPattern(String namingPattern) {
         this.namingPattern = namingPattern;
      }

      public Integer getNumberOfSpareMachines() {
         return numberOfSpareMachines;
      }

      public void setNumberOfSpareMachines(Integer numberOfSpareMachines) {
         this.numberOfSpareMachines = numberOfSpareMachines;
      }

      public String getProvisioningTime() {
         return provisioningTime;
      }

      public void setProvisioningTime(String provisioningTime) {
         this.provisioningTime = provisioningTime;
      }
   }

   public static class PersistentDiskSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String diskDriveLetter;
      public Integer diskSizeMB;
      public VirtualCenterDatastoreSettings[] persistentDiskDatastores;
      public Boolean redirectWindowsProfile;
      public Boolean useSeparateDatastoresPersistentAndOSDisks;

      public String getDiskDriveLetter() {
         return diskDriveLetter;
      }

      public void setDiskDriveLetter(String diskDriveLetter) {
         this.diskDriveLetter = diskDriveLetter;
      }

      public Integer getDiskSizeMB() {
         return diskSizeMB;
      }

      public void setDiskSizeMB(Integer diskSizeMB) {
         this.diskSizeMB = diskSizeMB;
      }

      public VirtualCenterDatastoreSettings[] getPersistentDiskDatastores() {
         return persistentDiskDatastores;
      }

      public void setPersistentDiskDatastores(VirtualCenterDatastoreSettings[] persistentDiskDatastores) {
         this.persistentDiskDatastores = persistentDiskDatastores;
      }

      public Boolean getRedirectWindowsProfile() {
         return redirectWindowsProfile;
      }

      public void setRedirectWindowsProfile(Boolean redirectWindowsProfile) {
         this.redirectWindowsProfile = redirectWindowsProfile;
      }

      public Boolean getUseSeparateDatastoresPersistentAndOSDisks() {
         return useSeparateDatastoresPersistentAndOSDisks;
      }

      public void setUseSeparateDatastoresPersistentAndOSDisks(Boolean useSeparateDatastoresPersistentAndOSDisks) {
         this.useSeparateDatastoresPersistentAndOSDisks = useSeparateDatastoresPersistentAndOSDisks;
      }
   }

   public static class ProvisioningStatusData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public InstantCloneProvisioningStatusData instantCloneProvisioningStatusData;
      public String lastProvisioningError;
      public Calendar lastProvisioningErrorTime;

      public InstantCloneProvisioningStatusData getInstantCloneProvisioningStatusData() {
         return instantCloneProvisioningStatusData;
      }

      public void setInstantCloneProvisioningStatusData(InstantCloneProvisioningStatusData instantCloneProvisioningStatusData) {
         this.instantCloneProvisioningStatusData = instantCloneProvisioningStatusData;
      }

      public String getLastProvisioningError() {
         return lastProvisioningError;
      }

      public void setLastProvisioningError(String lastProvisioningError) {
         this.lastProvisioningError = lastProvisioningError;
      }

      public Calendar getLastProvisioningErrorTime() {
         return lastProvisioningErrorTime;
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

      public Boolean getAddVirtualTPM() {
         return addVirtualTPM;
      }

      public void setAddVirtualTPM(Boolean addVirtualTPM) {
         this.addVirtualTPM = addVirtualTPM;
      }

      public String getLogoffSetting() {
         return logoffSetting;
      }

      public void setLogoffSetting(String logoffSetting) {
         this.logoffSetting = logoffSetting;
      }

      public Calendar getStartTime() {
         return startTime;
      }

      public void setStartTime(Calendar startTime) {
         this.startTime = startTime;
      }

      public Boolean getStopOnFirstError() {
         return stopOnFirstError;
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

      public ComputeProfileSpec getComputeProfile() {
         return computeProfile;
      }

      public void setComputeProfile(ComputeProfileSpec computeProfile) {
         this.computeProfile = computeProfile;
      }

      public MachineId[] getMachines() {
         return machines;
      }

      public void setMachines(MachineId[] machines) {
         this.machines = machines;
      }

      public BaseImageVmId getParentVm() {
         return parentVm;
      }

      public void setParentVm(BaseImageVmId parentVm) {
         this.parentVm = parentVm;
      }

      public Boolean getSelectivePushImage() {
         return selectivePushImage;
      }

      public void setSelectivePushImage(Boolean selectivePushImage) {
         this.selectivePushImage = selectivePushImage;
      }

      public PushImageSettings getSettings() {
         return settings;
      }

      public void setSettings(PushImageSettings settings) {
         this.settings = settings;
      }

      public BaseImageSnapshotId getSnapshot() {
         return snapshot;
      }

      public void setSnapshot(BaseImageSnapshotId snapshot) {
         this.snapshot = snapshot;
      }
   }

   public static class RDSDesktopData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean cloudBrokered;
      public FarmId farm;

      public Boolean getCloudBrokered() {
         return cloudBrokered;
      }

      public void setCloudBrokered(Boolean cloudBrokered) {
         this.cloudBrokered = cloudBrokered;
      }

      public FarmId getFarm() {
         return farm;
      }

      public void setFarm(FarmId farm) {
         this.farm = farm;
      }
   }

   public static class RdsDesktopSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean cloudBrokered;
      public FarmId farm;

      public Boolean getCloudBrokered() {
         return cloudBrokered;
      }

      public void setCloudBrokered(Boolean cloudBrokered) {
         this.cloudBrokered = cloudBrokered;
      }

      public FarmId getFarm() {
         return farm;
      }

      public void setFarm(FarmId farm) {
         this.farm = farm;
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

      public Boolean getReclaimVmDiskSpace() {
         return reclaimVmDiskSpace;
      }

      public void setReclaimVmDiskSpace(Boolean reclaimVmDiskSpace) {
         this.reclaimVmDiskSpace = reclaimVmDiskSpace;
      }

      public Long getReclamationThresholdGB() {
         return reclamationThresholdGB;
      }

      public void setReclamationThresholdGB(Long reclamationThresholdGB) {
         this.reclamationThresholdGB = reclamationThresholdGB;
      }
   }

   public static class SpecificNamingSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer numMachines;
      public Integer numUnassignedMachinesKeptPoweredOn;
      public SpecifiedName[] specifiedNames;
      public Boolean startMachinesInMaintenanceMode;

      public Integer getNumMachines() {
         return numMachines;
      }

      public void setNumMachines(Integer numMachines) {
         this.numMachines = numMachines;
      }

      public Integer getNumUnassignedMachinesKeptPoweredOn() {
         return numUnassignedMachinesKeptPoweredOn;
      }

      public void setNumUnassignedMachinesKeptPoweredOn(Integer numUnassignedMachinesKeptPoweredOn) {
         this.numUnassignedMachinesKeptPoweredOn = numUnassignedMachinesKeptPoweredOn;
      }

      public SpecifiedName[] getSpecifiedNames() {
         return specifiedNames;
      }

      public void setSpecifiedNames(SpecifiedName[] specifiedNames) {
         this.specifiedNames = specifiedNames;
      }

      public Boolean getStartMachinesInMaintenanceMode() {
         return startMachinesInMaintenanceMode;
      }

      public void setStartMachinesInMaintenanceMode(Boolean startMachinesInMaintenanceMode) {
         this.startMachinesInMaintenanceMode = startMachinesInMaintenanceMode;
      }
   }

   public static class SpecificNamingSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer numUnassignedMachinesKeptPoweredOn;
      public SpecifiedName[] specifiedNames;
      public Boolean startMachinesInMaintenanceMode;

      public Integer getNumUnassignedMachinesKeptPoweredOn() {
         return numUnassignedMachinesKeptPoweredOn;
      }

      public void setNumUnassignedMachinesKeptPoweredOn(Integer numUnassignedMachinesKeptPoweredOn) {
         this.numUnassignedMachinesKeptPoweredOn = numUnassignedMachinesKeptPoweredOn;
      }

      public SpecifiedName[] getSpecifiedNames() {
         return specifiedNames;
      }

      public void setSpecifiedNames(SpecifiedName[] specifiedNames) {
         this.specifiedNames = specifiedNames;
      }

      public Boolean getStartMachinesInMaintenanceMode() {
         return startMachinesInMaintenanceMode;
      }

      public void setStartMachinesInMaintenanceMode(Boolean startMachinesInMaintenanceMode) {
         this.startMachinesInMaintenanceMode = startMachinesInMaintenanceMode;
      }
   }

   public static class SpecifiedName extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer length;
      public UserOrGroupId user;
      public String vmName;

      public Integer getLength() {
         return length;
      }

      public void setLength(Integer length) {
         this.length = length;
      }

      public UserOrGroupId getUser() {
         return user;
      }

      public void setUser(UserOrGroupId user) {
         this.user = user;
      }

      public String getVmName() {
         return vmName;
      }

      public void setVmName(String vmName) {
         this.vmName = vmName;
      }
   }

   public static class SysprepCustomizationSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public CustomizationSpecId customizationSpec;

      public CustomizationSpecId getCustomizationSpec() {
         return customizationSpec;
      }

      public void setCustomizationSpec(CustomizationSpecId customizationSpec) {
         this.customizationSpec = customizationSpec;
      }
   }

   public static class UserAssignment extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean allowMultipleAssignments;
      public Boolean automaticAssignment;
      public String userAssignment;

      public Boolean getAllowMultipleAssignments() {
         return allowMultipleAssignments;
      }

      public void setAllowMultipleAssignments(Boolean allowMultipleAssignments) {
         this.allowMultipleAssignments = allowMultipleAssignments;
      }

      public Boolean getAutomaticAssignment() {
         return automaticAssignment;
      }

      public void setAutomaticAssignment(Boolean automaticAssignment) {
         this.automaticAssignment = automaticAssignment;
      }

      public String getUserAssignment() {
         return userAssignment;
      }

      public void setUserAssignment(String userAssignment) {
         this.userAssignment = userAssignment;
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

      public NonPersistentDiskSettings getNonPersistentDiskSettings() {
         return nonPersistentDiskSettings;
      }

      public void setNonPersistentDiskSettings(NonPersistentDiskSettings nonPersistentDiskSettings) {
         this.nonPersistentDiskSettings = nonPersistentDiskSettings;
      }

      public PersistentDiskSettings getPersistentDiskSettings() {
         return persistentDiskSettings;
      }

      public void setPersistentDiskSettings(PersistentDiskSettings persistentDiskSettings) {
         this.persistentDiskSettings = persistentDiskSettings;
      }

      public DatastoreId getReplicaDiskDatastore() {
         return replicaDiskDatastore;
      }

      public void setReplicaDiskDatastore(DatastoreId replicaDiskDatastore) {
         this.replicaDiskDatastore = replicaDiskDatastore;
      }

      public SpaceReclamationSettings getSpaceReclamationSettings() {
         return spaceReclamationSettings;
      }

      public void setSpaceReclamationSettings(SpaceReclamationSettings spaceReclamationSettings) {
         this.spaceReclamationSettings = spaceReclamationSettings;
      }

      public Boolean getUseNativeSnapshots() {
         return useNativeSnapshots;
      }

      public void setUseNativeSnapshots(Boolean useNativeSnapshots) {
         this.useNativeSnapshots = useNativeSnapshots;
      }

      public Boolean isUseSeparateDatastoresReplicaAndOSDisks() {
         return useSeparateDatastoresReplicaAndOSDisks;
      }

      public void setUseSeparateDatastoresReplicaAndOSDisks(Boolean useSeparateDatastoresReplicaAndOSDisks) {
         this.useSeparateDatastoresReplicaAndOSDisks = useSeparateDatastoresReplicaAndOSDisks;
      }
   }

   public static class ViewStorageAcceleratorSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public BlackoutTime[] blackoutTimes;
      public Integer regenerateViewStorageAcceleratorDays;
      public Boolean useViewStorageAccelerator;
      public String viewComposerDiskTypes;

      public BlackoutTime[] getBlackoutTimes() {
         return blackoutTimes;
      }

      public void setBlackoutTimes(BlackoutTime[] blackoutTimes) {
         this.blackoutTimes = blackoutTimes;
      }

      public Integer getRegenerateViewStorageAcceleratorDays() {
         return regenerateViewStorageAcceleratorDays;
      }

      public void setRegenerateViewStorageAcceleratorDays(Integer regenerateViewStorageAcceleratorDays) {
         this.regenerateViewStorageAcceleratorDays = regenerateViewStorageAcceleratorDays;
      }

      public Boolean getUseViewStorageAccelerator() {
         return useViewStorageAccelerator;
      }

      public void setUseViewStorageAccelerator(Boolean useViewStorageAccelerator) {
         this.useViewStorageAccelerator = useViewStorageAccelerator;
      }

      public String getViewComposerDiskTypes() {
         return viewComposerDiskTypes;
      }

      public void setViewComposerDiskTypes(String viewComposerDiskTypes) {
         this.viewComposerDiskTypes = viewComposerDiskTypes;
      }
   }

   public static class VirtualCenterData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String imageManagementStream;
      public String imageManagementTag;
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

      public String getImageManagementStream() {
         return imageManagementStream;
      }

      public void setImageManagementStream(String imageManagementStream) {
         this.imageManagementStream = imageManagementStream;
      }

      public String getImageManagementTag() {
         return imageManagementTag;
      }

      public void setImageManagementTag(String imageManagementTag) {
         this.imageManagementTag = imageManagementTag;
      }

      public String getParentVmMoid() {
         return parentVmMoid;
      }

      public void setParentVmMoid(String parentVmMoid) {
         this.parentVmMoid = parentVmMoid;
      }

      public String getParentVmPath() {
         return parentVmPath;
      }

      public void setParentVmPath(String parentVmPath) {
         this.parentVmPath = parentVmPath;
      }

      public String getPendingImageManagementStream() {
         return pendingImageManagementStream;
      }

      public void setPendingImageManagementStream(String pendingImageManagementStream) {
         this.pendingImageManagementStream = pendingImageManagementStream;
      }

      public String getPendingImageManagementTag() {
         return pendingImageManagementTag;
      }

      public void setPendingImageManagementTag(String pendingImageManagementTag) {
         this.pendingImageManagementTag = pendingImageManagementTag;
      }

      public String getPendingImageParentVmMoid() {
         return pendingImageParentVmMoid;
      }

      public void setPendingImageParentVmMoid(String pendingImageParentVmMoid) {
         this.pendingImageParentVmMoid = pendingImageParentVmMoid;
      }

      public String getPendingImageParentVmPath() {
         return pendingImageParentVmPath;
      }

      public void setPendingImageParentVmPath(String pendingImageParentVmPath) {
         this.pendingImageParentVmPath = pendingImageParentVmPath;
      }

      public String getPendingImageSnapshotMoid() {
         return pendingImageSnapshotMoid;
      }

      public void setPendingImageSnapshotMoid(String pendingImageSnapshotMoid) {
         this.pendingImageSnapshotMoid = pendingImageSnapshotMoid;
      }

      public String getPendingImageSnapshotPath() {
         return pendingImageSnapshotPath;
      }

      public void setPendingImageSnapshotPath(String pendingImageSnapshotPath) {
         this.pendingImageSnapshotPath = pendingImageSnapshotPath;
      }

      public String getSnapshotMoid() {
         return snapshotMoid;
      }

      public void setSnapshotMoid(String snapshotMoid) {
         this.snapshotMoid = snapshotMoid;
      }

      public String getSnapshotPath() {
         return snapshotPath;
      }

      public void setSnapshotPath(String snapshotPath) {
         this.snapshotPath = snapshotPath;
      }

      public String getTemplateMoid() {
         return templateMoid;
      }

      public void setTemplateMoid(String templateMoid) {
         this.templateMoid = templateMoid;
      }

      public String getTemplatePath() {
         return templatePath;
      }

      public void setTemplatePath(String templatePath) {
         this.templatePath = templatePath;
      }

      public VirtualCenterId getVirtualCenter() {
         return virtualCenter;
      }

      public void setVirtualCenter(VirtualCenterId virtualCenter) {
         this.virtualCenter = virtualCenter;
      }
   }

   public static class VirtualCenterDatastoreSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DatastoreId datastore;
      public Boolean sdrsCluster;
      public String storageOvercommit;

      public DatastoreId getDatastore() {
         return datastore;
      }

      public void setDatastore(DatastoreId datastore) {
         this.datastore = datastore;
      }

      public Boolean getSdrsCluster() {
         return sdrsCluster;
      }

      public void setSdrsCluster(Boolean sdrsCluster) {
         this.sdrsCluster = sdrsCluster;
      }

      public String getStorageOvercommit() {
         return storageOvercommit;
      }

      public void setStorageOvercommit(String storageOvercommit) {
         this.storageOvercommit = storageOvercommit;
      }
   }

   public static class VirtualCenterManagedCommonSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String transparentPageSharingScope;

      public String getTransparentPageSharingScope() {
         return transparentPageSharingScope;
      }

      public void setTransparentPageSharingScope(String transparentPageSharingScope) {
         this.transparentPageSharingScope = transparentPageSharingScope;
      }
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

      public String getCustomizationSpecName() {
         return customizationSpecName;
      }

      public void setCustomizationSpecName(String customizationSpecName) {
         this.customizationSpecName = customizationSpecName;
      }

      public String getDatacenterPath() {
         return datacenterPath;
      }

      public void setDatacenterPath(String datacenterPath) {
         this.datacenterPath = datacenterPath;
      }

      public String[] getDatastorePaths() {
         return datastorePaths;
      }

      public void setDatastorePaths(String[] datastorePaths) {
         this.datastorePaths = datastorePaths;
      }

      public String getHostOrClusterPath() {
         return hostOrClusterPath;
      }

      public void setHostOrClusterPath(String hostOrClusterPath) {
         this.hostOrClusterPath = hostOrClusterPath;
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

      public String[] getNetworkLabelNames() {
         return networkLabelNames;
      }

      public void setNetworkLabelNames(String[] networkLabelNames) {
         this.networkLabelNames = networkLabelNames;
      }

      public String[] getNicNames() {
         return nicNames;
      }

      public void setNicNames(String[] nicNames) {
         this.nicNames = nicNames;
      }

      public String getParentVmPath() {
         return parentVmPath;
      }

      public void setParentVmPath(String parentVmPath) {
         this.parentVmPath = parentVmPath;
      }

      public String[] getPersistentDiskDatastorePaths() {
         return persistentDiskDatastorePaths;
      }

      public void setPersistentDiskDatastorePaths(String[] persistentDiskDatastorePaths) {
         this.persistentDiskDatastorePaths = persistentDiskDatastorePaths;
      }

      public String getReplicaDiskDatastorePath() {
         return replicaDiskDatastorePath;
      }

      public void setReplicaDiskDatastorePath(String replicaDiskDatastorePath) {
         this.replicaDiskDatastorePath = replicaDiskDatastorePath;
      }

      public String getResourcePoolPath() {
         return resourcePoolPath;
      }

      public void setResourcePoolPath(String resourcePoolPath) {
         this.resourcePoolPath = resourcePoolPath;
      }

      public String getSdrsClusterPath() {
         return sdrsClusterPath;
      }

      public void setSdrsClusterPath(String sdrsClusterPath) {
         this.sdrsClusterPath = sdrsClusterPath;
      }

      public String getSnapshotPath() {
         return snapshotPath;
      }

      public void setSnapshotPath(String snapshotPath) {
         this.snapshotPath = snapshotPath;
      }

      public String getTemplatePath() {
         return templatePath;
      }

      public void setTemplatePath(String templatePath) {
         this.templatePath = templatePath;
      }

      public String getVmFolderPath() {
         return vmFolderPath;
      }

      public void setVmFolderPath(String vmFolderPath) {
         this.vmFolderPath = vmFolderPath;
      }
   }

   public static class VirtualCenterNetworkingSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public NetworkInterfaceCardSettings[] nics;

      public NetworkInterfaceCardSettings[] getNics() {
         return nics;
      }

      public void setNics(NetworkInterfaceCardSettings[] nics) {
         this.nics = nics;
      }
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

      public ComputeProfileSpec getComputeProfile() {
         return computeProfile;
      }

      public void setComputeProfile(ComputeProfileSpec computeProfile) {
         this.computeProfile = computeProfile;
      }

      public DatacenterId getDatacenter() {
         return datacenter;
      }

      public void setDatacenter(DatacenterId datacenter) {
         this.datacenter = datacenter;
      }

      public HostOrClusterId getHostOrCluster() {
         return hostOrCluster;
      }

      public void setHostOrCluster(HostOrClusterId hostOrCluster) {
         this.hostOrCluster = hostOrCluster;
      }

      public ImageManagementStreamId getImageManagementStream() {
         return imageManagementStream;
      }

      public void setImageManagementStream(ImageManagementStreamId imageManagementStream) {
         this.imageManagementStream = imageManagementStream;
      }

      public ImageManagementTagId getImageManagementTag() {
         return imageManagementTag;
      }

      public void setImageManagementTag(ImageManagementTagId imageManagementTag) {
         this.imageManagementTag = imageManagementTag;
      }

      public BaseImageVmId getParentVm() {
         return parentVm;
      }

      public void setParentVm(BaseImageVmId parentVm) {
         this.parentVm = parentVm;
      }

      public ResourcePoolId getResourcePool() {
         return resourcePool;
      }

      public void setResourcePool(ResourcePoolId resourcePool) {
         this.resourcePool = resourcePool;
      }

      public BaseImageSnapshotId getSnapshot() {
         return snapshot;
      }

      public void setSnapshot(BaseImageSnapshotId snapshot) {
         this.snapshot = snapshot;
      }

      public VmTemplateId getTemplate() {
         return template;
      }

      public void setTemplate(VmTemplateId template) {
         this.template = template;
      }

      public VmFolderId getVmFolder() {
         return vmFolder;
      }

      public void setVmFolder(VmFolderId vmFolder) {
         this.vmFolder = vmFolder;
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

      public Boolean getAddVirtualTPM() {
         return addVirtualTPM;
      }

      public void setAddVirtualTPM(Boolean addVirtualTPM) {
         this.addVirtualTPM = addVirtualTPM;
      }

      public Boolean getEnableProvisioning() {
         return enableProvisioning;
      }

      public void setEnableProvisioning(Boolean enableProvisioning) {
         this.enableProvisioning = enableProvisioning;
      }

      public Integer getMinReadyVMsOnVComposerMaintenance() {
         return minReadyVMsOnVComposerMaintenance;
      }

      public void setMinReadyVMsOnVComposerMaintenance(Integer minReadyVMsOnVComposerMaintenance) {
         this.minReadyVMsOnVComposerMaintenance = minReadyVMsOnVComposerMaintenance;
      }

      public Boolean getStopProvisioningOnError() {
         return stopProvisioningOnError;
      }

      public void setStopProvisioningOnError(Boolean stopProvisioningOnError) {
         this.stopProvisioningOnError = stopProvisioningOnError;
      }

      public VirtualCenterNetworkingSettings getVirtualCenterNetworkingSettings() {
         return virtualCenterNetworkingSettings;
      }

      public void setVirtualCenterNetworkingSettings(VirtualCenterNetworkingSettings virtualCenterNetworkingSettings) {
         this.virtualCenterNetworkingSettings = virtualCenterNetworkingSettings;
      }

      public VirtualCenterProvisioningData getVirtualCenterProvisioningData() {
         return virtualCenterProvisioningData;
      }

      public void setVirtualCenterProvisioningData(VirtualCenterProvisioningData virtualCenterProvisioningData) {
         this.virtualCenterProvisioningData = virtualCenterProvisioningData;
      }

      public VirtualCenterStorageSettings getVirtualCenterStorageSettings() {
         return virtualCenterStorageSettings;
      }

      public void setVirtualCenterStorageSettings(VirtualCenterStorageSettings virtualCenterStorageSettings) {
         this.virtualCenterStorageSettings = virtualCenterStorageSettings;
      }
   }

   public static class VirtualCenterStorageSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public VirtualCenterDatastoreSettings[] datastores;
      public Boolean useVSan;
      public ViewComposerStorageSettings viewComposerStorageSettings;
      public ViewStorageAcceleratorSettings viewStorageAcceleratorSettings;

      public VirtualCenterDatastoreSettings[] getDatastores() {
         return datastores;
      }

      public void setDatastores(VirtualCenterDatastoreSettings[] datastores) {
         this.datastores = datastores;
      }

      public Boolean getUseVSan() {
         return useVSan;
      }

      public void setUseVSan(Boolean useVSan) {
         this.useVSan = useVSan;
      }

      public ViewComposerStorageSettings getViewComposerStorageSettings() {
         return viewComposerStorageSettings;
      }

      public void setViewComposerStorageSettings(ViewComposerStorageSettings viewComposerStorageSettings) {
         this.viewComposerStorageSettings = viewComposerStorageSettings;
      }

      public ViewStorageAcceleratorSettings getViewStorageAcceleratorSettings() {
         return viewStorageAcceleratorSettings;
      }

      public void setViewStorageAcceleratorSettings(ViewStorageAcceleratorSettings viewStorageAcceleratorSettings) {
         this.viewStorageAcceleratorSettings = viewStorageAcceleratorSettings;
      }
   }

   public static class VirtualMachineNamingSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String namingMethod;
      public PatternNamingSettings patternNamingSettings;
      public SpecificNamingSettings specificNamingSettings;

      public String getNamingMethod() {
         return namingMethod;
      }

      public void setNamingMethod(String namingMethod) {
         this.namingMethod = namingMethod;
      }

      public PatternNamingSettings getPatternNamingSettings() {
         return patternNamingSettings;
      }

      public void setPatternNamingSettings(PatternNamingSettings patternNamingSettings) {
         this.patternNamingSettings = patternNamingSettings;
      }

      public SpecificNamingSettings getSpecificNamingSettings() {
         return specificNamingSettings;
      }

      public void setSpecificNamingSettings(SpecificNamingSettings specificNamingSettings) {
         this.specificNamingSettings = specificNamingSettings;
      }
   }

   public static class VirtualMachineNamingSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String namingMethod;
      public PatternNamingSettings patternNamingSettings;
      public SpecificNamingSpec specificNamingSpec;

      public String getNamingMethod() {
         return namingMethod;
      }

      public void setNamingMethod(String namingMethod) {
         this.namingMethod = namingMethod;
      }

      public PatternNamingSettings getPatternNamingSettings() {
         return patternNamingSettings;
      }

      public void setPatternNamingSettings(PatternNamingSettings patternNamingSettings) {
         this.patternNamingSettings = patternNamingSettings;
      }

      public SpecificNamingSpec getSpecificNamingSpec() {
         return specificNamingSpec;
      }

      public void setSpecificNamingSpec(SpecificNamingSpec specificNamingSpec) {
         this.specificNamingSpec = specificNamingSpec;
      }
   }
}
