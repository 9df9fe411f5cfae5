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
import com.vmware.vim.vmomi.core.Future;

import java.util.Calendar;

public interface Farm extends ManagedObject {
   void addRDSServers(FarmId farmId, RDSServerId[] rdsServerIds, Future<Void> f);

   void applyImage(FarmId farmId, RDSServerId[] rdsServers, boolean pendingImage, Future<Void> f);

   void cancelScheduleMaintenance(FarmId farmId, String mode, Future<Void> f);

   void create(FarmSpec spec, Future<FarmId> f);

   void delete(FarmId farmId, Future<Void> f);

   void discoverInstalledApplications(FarmId farmId, Future<Application.ApplicationDiscoveryData[]> f);

   void get(FarmId farmId, Future<FarmInfo> f);

   void getByNamingPattern(String namingPattern, Future<FarmInfo> f);

   void getSummaryView(FarmId farmId, Future<FarmSummaryView> f);

   void imageManagementScheduleMaintenance(FarmId farmId, MaintenanceSpec spec, Future<Void> f);

   void promotePendingImage(FarmId farmId, Future<Void> f);

   void recompose(FarmId farmId, RecomposeSpec spec, Future<Void> f);

   void removeRDSServers(FarmId farmId, RDSServerId[] rdsServerIds, Future<Void> f);

   void scheduleMaintenance(FarmId farmId, MaintenanceSpec spec, Future<Void> f);

   void update(FarmId farmId, MapEntry[] updateMap, Future<Void> f);

   void validateInstalledApplications(FarmId farmId, String[] appExePaths, Future<MissingApplicationInstallationData[]> f);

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

      public CustomizationSettings getCustomizationSettings() {
         return customizationSettings;
      }

      public void setCustomizationSettings(CustomizationSettings customizationSettings) {
         this.customizationSettings = customizationSettings;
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

      public RDSServerMaxSessionsData getRdsServerMaxSessionsData() {
         return rdsServerMaxSessionsData;
      }

      public void setRdsServerMaxSessionsData(RDSServerMaxSessionsData rdsServerMaxSessionsData) {
         this.rdsServerMaxSessionsData = rdsServerMaxSessionsData;
      }

      public RDSServerNamingSettings getRdsServerNamingSettings() {
         return rdsServerNamingSettings;
      }

      public void setRdsServerNamingSettings(RDSServerNamingSettings rdsServerNamingSettings) {
         this.rdsServerNamingSettings = rdsServerNamingSettings;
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

      public CustomizationSettings getCustomizationSettings() {
         return customizationSettings;
      }

      public void setCustomizationSettings(CustomizationSettings customizationSettings) {
         this.customizationSettings = customizationSettings;
      }

      public String getProvisioningType() {
         return provisioningType;
      }

      public void setProvisioningType(String provisioningType) {
         this.provisioningType = provisioningType;
      }

      public RDSServerMaxSessionsData getRdsServerMaxSessionsData() {
         return rdsServerMaxSessionsData;
      }

      public void setRdsServerMaxSessionsData(RDSServerMaxSessionsData rdsServerMaxSessionsData) {
         this.rdsServerMaxSessionsData = rdsServerMaxSessionsData;
      }

      public RDSServerNamingSpec getRdsServerNamingSpec() {
         return rdsServerNamingSpec;
      }

      public void setRdsServerNamingSpec(RDSServerNamingSpec rdsServerNamingSpec) {
         this.rdsServerNamingSpec = rdsServerNamingSpec;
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

      public void setAllowDisplayProtocolOverride(Boolean allowDisplayProtocolOverride) {
         this.allowDisplayProtocolOverride = allowDisplayProtocolOverride;
      }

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

      public String getVGPUGridProfile() {
         return vGPUGridProfile;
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

      public void setAccessGroup(AccessGroupId accessGroup) {
         this.accessGroup = accessGroup;
      }

      public String getAccessGroupName() {
         return accessGroupName;
      }

      public void setAccessGroupName(String accessGroupName) {
         this.accessGroupName = accessGroupName;
      }

      public String getAppVolumesManagerGuid() {
         return appVolumesManagerGuid;
      }

      public void setAppVolumesManagerGuid(String appVolumesManagerGuid) {
         this.appVolumesManagerGuid = appVolumesManagerGuid;
      }

      public Integer getApplicationCount() {
         return applicationCount;
      }

      public void setApplicationCount(Integer applicationCount) {
         this.applicationCount = applicationCount;
      }

      public Boolean getDeleting() {
         return deleting;
      }

      public void setDeleting(Boolean deleting) {
         this.deleting = deleting;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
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

      public String getDisplayName() {
         return displayName;
      }

      public void setDisplayName(String displayName) {
         this.displayName = displayName;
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

      public String getImageSource() {
         return imageSource;
      }

      public void setImageSource(String imageSource) {
         this.imageSource = imageSource;
      }

      public LoadBalancingSettings getLbSettings() {
         return lbSettings;
      }

      public void setLbSettings(LoadBalancingSettings lbSettings) {
         this.lbSettings = lbSettings;
      }

      public String getMaxSessionsType() {
         return maxSessionsType;
      }

      public void setMaxSessionsType(String maxSessionsType) {
         this.maxSessionsType = maxSessionsType;
      }

      public Long getMaximumNumberOfSessions() {
         return maximumNumberOfSessions;
      }

      public void setMaximumNumberOfSessions(Long maximumNumberOfSessions) {
         this.maximumNumberOfSessions = maximumNumberOfSessions;
      }

      public MirageConfigurationOverrides getMirageConfigurationOverrides() {
         return mirageConfigurationOverrides;
      }

      public void setMirageConfigurationOverrides(MirageConfigurationOverrides mirageConfigurationOverrides) {
         this.mirageConfigurationOverrides = mirageConfigurationOverrides;
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public Boolean getProvisioningEnabled() {
         return provisioningEnabled;
      }

      public void setProvisioningEnabled(Boolean provisioningEnabled) {
         this.provisioningEnabled = provisioningEnabled;
      }

      public Integer getRdsServerCount() {
         return rdsServerCount;
      }

      public void setRdsServerCount(Integer rdsServerCount) {
         this.rdsServerCount = rdsServerCount;
      }

      public Integer getServerErrorThreshold() {
         return serverErrorThreshold;
      }

      public void setServerErrorThreshold(Integer serverErrorThreshold) {
         this.serverErrorThreshold = serverErrorThreshold;
      }

      public SessionSettings getSettings() {
         return settings;
      }

      public void setSettings(SessionSettings settings) {
         this.settings = settings;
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

      public void setAutomatedFarmData(AutomatedFarmData automatedFarmData) {
         this.automatedFarmData = automatedFarmData;
      }

      public FarmData getData() {
         return data;
      }

      public void setData(FarmData data) {
         this.data = data;
      }

      public FarmId getId() {
         return id;
      }

      public void setId(FarmId id) {
         this.id = id;
      }

      public String getImageSource() {
         return imageSource;
      }

      public void setImageSource(String imageSource) {
         this.imageSource = imageSource;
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

   public static class FarmProvisioningBase extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String displayName;
      public String name;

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

   public static class FarmProvisioningView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public FarmProvisioningBase base;
      public FarmId id;
      public String operatingSystem;
      public String operatingSystemArchitecture;
      public String provisioningType;
      public VirtualCenterData virtualCenterData;

      public FarmProvisioningBase getBase() {
         return base;
      }

      public void setBase(FarmProvisioningBase base) {
         this.base = base;
      }

      public FarmId getId() {
         return id;
      }

      public void setId(FarmId id) {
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

      public VirtualCenterData getVirtualCenterData() {
         return virtualCenterData;
      }

      public void setVirtualCenterData(VirtualCenterData virtualCenterData) {
         this.virtualCenterData = virtualCenterData;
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

      public void setAutomatedFarmSpec(AutomatedFarmSpec automatedFarmSpec) {
         this.automatedFarmSpec = automatedFarmSpec;
      }

      public FarmData getData() {
         return data;
      }

      public void setData(FarmData data) {
         this.data = data;
      }

      public ManualFarmSpec getManualFarmSpec() {
         return manualFarmSpec;
      }

      public void setManualFarmSpec(ManualFarmSpec manualFarmSpec) {
         this.manualFarmSpec = manualFarmSpec;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }
   }

   public static class FarmSummaryView extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public FarmData data;
      public FarmId id;

      public FarmData getData() {
         return data;
      }

      public void setData(FarmData data) {
         this.data = data;
      }

      public FarmId getId() {
         return id;
      }

      public void setId(FarmId id) {
         this.id = id;
      }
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
   }

   public static class ImageManagementMaintenanceSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public ImageManagementStreamId imageManagementStream;
      public ImageManagementTagId imageManagementTag;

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

      public Calendar getOperationTime() {
         return operationTime;
      }

      public void setOperationTime(Calendar operationTime) {
         this.operationTime = operationTime;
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

      public ScheduledMaintenanceData getScheduledMaintenanceData() {
         return scheduledMaintenanceData;
      }

      public void setScheduledMaintenanceData(ScheduledMaintenanceData scheduledMaintenanceData) {
         this.scheduledMaintenanceData = scheduledMaintenanceData;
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

      public Integer getCpuThreshold() {
         return cpuThreshold;
      }

      public void setCpuThreshold(Integer cpuThreshold) {
         this.cpuThreshold = cpuThreshold;
      }

      public Integer getDiskQueueLengthThreshold() {
         return diskQueueLengthThreshold;
      }

      public void setDiskQueueLengthThreshold(Integer diskQueueLengthThreshold) {
         this.diskQueueLengthThreshold = diskQueueLengthThreshold;
      }

      public Integer getDiskReadLatencyThreshold() {
         return diskReadLatencyThreshold;
      }

      public void setDiskReadLatencyThreshold(Integer diskReadLatencyThreshold) {
         this.diskReadLatencyThreshold = diskReadLatencyThreshold;
      }

      public Integer getDiskWriteLatencyThreshold() {
         return diskWriteLatencyThreshold;
      }

      public void setDiskWriteLatencyThreshold(Integer diskWriteLatencyThreshold) {
         this.diskWriteLatencyThreshold = diskWriteLatencyThreshold;
      }

      public Boolean getIncludeSessionCount() {
         return includeSessionCount;
      }

      public void setIncludeSessionCount(Boolean includeSessionCount) {
         this.includeSessionCount = includeSessionCount;
      }

      public Integer getMemThreshold() {
         return memThreshold;
      }

      public void setMemThreshold(Integer memThreshold) {
         this.memThreshold = memThreshold;
      }
   }

   public static class LoadBalancingSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer connectingSessionThreshold;
      public LoadBalancingMetricsSettings lbMetricsSettings;
      public Integer loadIndexThreshold;
      public Boolean useCustomScript;

      public Integer getConnectingSessionThreshold() {
         return connectingSessionThreshold;
      }

      public void setConnectingSessionThreshold(Integer connectingSessionThreshold) {
         this.connectingSessionThreshold = connectingSessionThreshold;
      }

      public LoadBalancingMetricsSettings getLbMetricsSettings() {
         return lbMetricsSettings;
      }

      public void setLbMetricsSettings(LoadBalancingMetricsSettings lbMetricsSettings) {
         this.lbMetricsSettings = lbMetricsSettings;
      }

      public Integer getLoadIndexThreshold() {
         return loadIndexThreshold;
      }

      public void setLoadIndexThreshold(Integer loadIndexThreshold) {
         this.loadIndexThreshold = loadIndexThreshold;
      }

      public Boolean getUseCustomScript() {
         return useCustomScript;
      }

      public void setUseCustomScript(Boolean useCustomScript) {
         this.useCustomScript = useCustomScript;
      }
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

      public ComputeProfileSpec getComputeProfile() {
         return computeProfile;
      }

      public void setComputeProfile(ComputeProfileSpec computeProfile) {
         this.computeProfile = computeProfile;
      }

      public ImageMaintenanceSettings getImageMaintenanceSettings() {
         return imageMaintenanceSettings;
      }

      public void setImageMaintenanceSettings(ImageMaintenanceSettings imageMaintenanceSettings) {
         this.imageMaintenanceSettings = imageMaintenanceSettings;
      }

      public ImageManagementMaintenanceSettings getImageManagementMaintenanceSettings() {
         return imageManagementMaintenanceSettings;
      }

      public void setImageManagementMaintenanceSettings(ImageManagementMaintenanceSettings imageManagementMaintenanceSettings) {
         this.imageManagementMaintenanceSettings = imageManagementMaintenanceSettings;
      }

      public String getLogoffSetting() {
         return logoffSetting;
      }

      public void setLogoffSetting(String logoffSetting) {
         this.logoffSetting = logoffSetting;
      }

      public String getMaintenanceMode() {
         return maintenanceMode;
      }

      public void setMaintenanceMode(String maintenanceMode) {
         this.maintenanceMode = maintenanceMode;
      }

      public RDSServerId[] getRdsServers() {
         return rdsServers;
      }

      public void setRdsServers(RDSServerId[] rdsServers) {
         this.rdsServers = rdsServers;
      }

      public RecurringMaintenanceSettings getRecurringMaintenanceSettings() {
         return recurringMaintenanceSettings;
      }

      public void setRecurringMaintenanceSettings(RecurringMaintenanceSettings recurringMaintenanceSettings) {
         this.recurringMaintenanceSettings = recurringMaintenanceSettings;
      }

      public Calendar getScheduledTime() {
         return scheduledTime;
      }

      public void setScheduledTime(Calendar scheduledTime) {
         this.scheduledTime = scheduledTime;
      }

      public Boolean getSelectiveScheduleMaintenance() {
         return selectiveScheduleMaintenance;
      }

      public void setSelectiveScheduleMaintenance(Boolean selectiveScheduleMaintenance) {
         this.selectiveScheduleMaintenance = selectiveScheduleMaintenance;
      }

      public Boolean getStopOnFirstError() {
         return stopOnFirstError;
      }

      public void setStopOnFirstError(Boolean stopOnFirstError) {
         this.stopOnFirstError = stopOnFirstError;
      }
   }

   public static class ManualFarmSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public RDSServerId[] rdsServers;

      public RDSServerId[] getRdsServers() {
         return rdsServers;
      }

      public void setRdsServers(RDSServerId[] rdsServers) {
         this.rdsServers = rdsServers;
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
      public String[] rdsServerNames;

      public String getApplicationExePath() {
         return applicationExePath;
      }

      public void setApplicationExePath(String applicationExePath) {
         this.applicationExePath = applicationExePath;
      }

      public String[] getRdsServerNames() {
         return rdsServerNames;
      }

      public void setRdsServerNames(String[] rdsServerNames) {
         this.rdsServerNames = rdsServerNames;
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

   public static class PatternNamingSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer maxNumberOfRDSServers;
      public String namingPattern;

      public Integer getMaxNumberOfRDSServers() {
         return maxNumberOfRDSServers;
      }

      public void setMaxNumberOfRDSServers(Integer maxNumberOfRDSServers) {
         this.maxNumberOfRDSServers = maxNumberOfRDSServers;
      }

      public String getNamingPattern() {
         return namingPattern;
      }

      public void setNamingPattern(String namingPattern) {
         this.namingPattern = namingPattern;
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

   public static class RDSServerMaxSessionsData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer maxSessions;
      public String maxSessionsType;

      public Integer getMaxSessions() {
         return maxSessions;
      }

      public void setMaxSessions(Integer maxSessions) {
         this.maxSessions = maxSessions;
      }

      public String getMaxSessionsType() {
         return maxSessionsType;
      }

      public void setMaxSessionsType(String maxSessionsType) {
         this.maxSessionsType = maxSessionsType;
      }
   }

   public static class RDSServerNamingSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String namingMethod;
      public PatternNamingSettings patternNamingSettings;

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
   }

   public static class RDSServerNamingSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String namingMethod;
      public PatternNamingSettings patternNamingSettings;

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

      public Integer getEveryInt() {
         return everyInt;
      }

      public void setEveryInt(Integer everyInt) {
         this.everyInt = everyInt;
      }

      public String getMaintenancePeriod() {
         return maintenancePeriod;
      }

      public void setMaintenancePeriod(String maintenancePeriod) {
         this.maintenancePeriod = maintenancePeriod;
      }

      public Integer getStartInt() {
         return startInt;
      }

      public void setStartInt(Integer startInt) {
         this.startInt = startInt;
      }

      public String getStartTime() {
         return startTime;
      }

      public void setStartTime(String startTime) {
         this.startTime = startTime;
      }
   }

   public static class ScheduledMaintenanceData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean immediateMaintenanceScheduled;
      public String logoffSetting;
      public Calendar nextScheduledTime;
      public RecurringMaintenanceSettings recurringMaintenanceSettings;
      public Boolean stopOnFirstError;

      public Boolean getImmediateMaintenanceScheduled() {
         return immediateMaintenanceScheduled;
      }

      public void setImmediateMaintenanceScheduled(Boolean immediateMaintenanceScheduled) {
         this.immediateMaintenanceScheduled = immediateMaintenanceScheduled;
      }

      public String getLogoffSetting() {
         return logoffSetting;
      }

      public void setLogoffSetting(String logoffSetting) {
         this.logoffSetting = logoffSetting;
      }

      public Calendar getNextScheduledTime() {
         return nextScheduledTime;
      }

      public void setNextScheduledTime(Calendar nextScheduledTime) {
         this.nextScheduledTime = nextScheduledTime;
      }

      public RecurringMaintenanceSettings getRecurringMaintenanceSettings() {
         return recurringMaintenanceSettings;
      }

      public void setRecurringMaintenanceSettings(RecurringMaintenanceSettings recurringMaintenanceSettings) {
         this.recurringMaintenanceSettings = recurringMaintenanceSettings;
      }

      public Boolean getStopOnFirstError() {
         return stopOnFirstError;
      }

      public void setStopOnFirstError(Boolean stopOnFirstError) {
         this.stopOnFirstError = stopOnFirstError;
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

      public Integer getDisconnectedSessionTimeoutMinutes() {
         return disconnectedSessionTimeoutMinutes;
      }

      public void setDisconnectedSessionTimeoutMinutes(Integer disconnectedSessionTimeoutMinutes) {
         this.disconnectedSessionTimeoutMinutes = disconnectedSessionTimeoutMinutes;
      }

      public String getDisconnectedSessionTimeoutPolicy() {
         return disconnectedSessionTimeoutPolicy;
      }

      public void setDisconnectedSessionTimeoutPolicy(String disconnectedSessionTimeoutPolicy) {
         this.disconnectedSessionTimeoutPolicy = disconnectedSessionTimeoutPolicy;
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

      public String getSessionTimeoutPolicy() {
         return sessionTimeoutPolicy;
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

      public BlackoutTime[] getBlackoutTimes() {
         return blackoutTimes;
      }

      public void setBlackoutTimes(BlackoutTime[] blackoutTimes) {
         this.blackoutTimes = blackoutTimes;
      }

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

   public static class ViewComposerStorageSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DatastoreId replicaDiskDatastore;
      public SpaceReclamationSettings spaceReclamationSettings;
      public Boolean useNativeSnapshots;
      public Boolean useSeparateDatastoresReplicaAndOSDisks;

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

      public Boolean getUseSeparateDatastoresReplicaAndOSDisks() {
         return useSeparateDatastoresReplicaAndOSDisks;
      }

      public void setUseSeparateDatastoresReplicaAndOSDisks(Boolean useSeparateDatastoresReplicaAndOSDisks) {
         this.useSeparateDatastoresReplicaAndOSDisks = useSeparateDatastoresReplicaAndOSDisks;
      }
   }

   public static class ViewStorageAcceleratorSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean useViewStorageAccelerator;

      public Boolean getUseViewStorageAccelerator() {
         return useViewStorageAccelerator;
      }

      public void setUseViewStorageAccelerator(Boolean useViewStorageAccelerator) {
         this.useViewStorageAccelerator = useViewStorageAccelerator;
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
      public String virtualCenter;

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

      public String getVirtualCenter() {
         return virtualCenter;
      }

      public void setVirtualCenter(String virtualCenter) {
         this.virtualCenter = virtualCenter;
      }
   }

   public static class VirtualCenterDatastoreSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public DatastoreId datastore;
      public String storageOvercommit;

      public DatastoreId getDatastore() {
         return datastore;
      }

      public void setDatastore(DatastoreId datastore) {
         this.datastore = datastore;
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

      public String getSnapshotPath() {
         return snapshotPath;
      }

      public void setSnapshotPath(String snapshotPath) {
         this.snapshotPath = snapshotPath;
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

      public VmFolderId getVmFolder() {
         return vmFolder;
      }

      public void setVmFolder(VmFolderId vmFolder) {
         this.vmFolder = vmFolder;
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
}
