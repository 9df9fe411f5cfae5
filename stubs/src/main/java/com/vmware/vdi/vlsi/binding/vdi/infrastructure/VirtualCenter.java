// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface VirtualCenter extends ManagedObject {
   void create(VirtualCenterSpec createSpec, Future<VirtualCenterId> f);

   void delete(VirtualCenterId entityId, Future<Void> f);

   void get(VirtualCenterId entityId, Future<VirtualCenterInfo> f);

   void getFeatureDetailsByServerDefinition(Certificate.ServerDefinition serverDefinition, Future<VirtualCenterFeatureDetails> f);

   void list(Future<VirtualCenterInfo[]> f);

   void listUnsupportedDesktopsAndFarmsForVMC(VirtualCenterId id, Future<UnsupportedDesktopOrFarmDetails[]> f);

   void update(VirtualCenterId entityId, MapEntry[] changes, Future<Void> f);

   public static class ConcurrentOperationLimits extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer instantCloneEngineProvisioningLimit;
      public Integer vcPowerOperationsLimit;
      public Integer vcProvisioningLimit;
      public Integer viewComposerMaintenanceLimit;

      public Integer getInstantCloneEngineProvisioningLimit() {
         return instantCloneEngineProvisioningLimit;
      }

      public void setInstantCloneEngineProvisioningLimit(Integer instantCloneEngineProvisioningLimit) {
         this.instantCloneEngineProvisioningLimit = instantCloneEngineProvisioningLimit;
      }

      public Integer getVcPowerOperationsLimit() {
         return vcPowerOperationsLimit;
      }

      public void setVcPowerOperationsLimit(Integer vcPowerOperationsLimit) {
         this.vcPowerOperationsLimit = vcPowerOperationsLimit;
      }

      public Integer getVcProvisioningLimit() {
         return vcProvisioningLimit;
      }

      public void setVcProvisioningLimit(Integer vcProvisioningLimit) {
         this.vcProvisioningLimit = vcProvisioningLimit;
      }

      public Integer getViewComposerMaintenanceLimit() {
         return viewComposerMaintenanceLimit;
      }

      public void setViewComposerMaintenanceLimit(Integer viewComposerMaintenanceLimit) {
         this.viewComposerMaintenanceLimit = viewComposerMaintenanceLimit;
      }
   }

   public static class StorageAcceleratorData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer defaultCacheSizeMB;
      public Boolean enabled;
      public StorageAcceleratorHostOverride[] hostOverrides;

      public Integer getDefaultCacheSizeMB() {
         return defaultCacheSizeMB;
      }

      public void setDefaultCacheSizeMB(Integer defaultCacheSizeMB) {
         this.defaultCacheSizeMB = defaultCacheSizeMB;
      }

      public Boolean isEnabled() {
         return enabled;
      }

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
      }

      public StorageAcceleratorHostOverride[] getHostOverrides() {
         return hostOverrides;
      }

      public void setHostOverrides(StorageAcceleratorHostOverride[] hostOverrides) {
         this.hostOverrides = hostOverrides;
      }
   }

   public static class StorageAcceleratorHostOverride extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Integer cacheSizeMB;
      public String path;

      public Integer getCacheSizeMB() {
         return cacheSizeMB;
      }

      public void setCacheSizeMB(Integer cacheSizeMB) {
         this.cacheSizeMB = cacheSizeMB;
      }

      public String getPath() {
         return path;
      }

      public void setPath(String path) {
         this.path = path;
      }
   }

   public static class UnsupportedDesktopOrFarmDetails extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String description;
      public String displayName;
      public Boolean isFarm;
      public String name;
      public Integer numMachines;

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

      public Boolean getIsFarm() {
         return isFarm;
      }

      public void setIsFarm(Boolean isFarm) {
         this.isFarm = isFarm;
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
   }

   public static class ViewComposerData extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String viewComposerType;

      public String getViewComposerType() {
         return viewComposerType;
      }

      public void setViewComposerType(String viewComposerType) {
         this.viewComposerType = viewComposerType;
      }
   }

   public static class VirtualCenterFeatureDetails extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public String spaceReclamationStatus;
      public String storageAcceleratorStatus;
      public String version;

      public String getSpaceReclamationStatus() {
         return spaceReclamationStatus;
      }

      public void setSpaceReclamationStatus(String spaceReclamationStatus) {
         this.spaceReclamationStatus = spaceReclamationStatus;
      }

      public String getStorageAcceleratorStatus() {
         return storageAcceleratorStatus;
      }

      public void setStorageAcceleratorStatus(String storageAcceleratorStatus) {
         this.storageAcceleratorStatus = storageAcceleratorStatus;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }

   public static class VirtualCenterInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Certificate.CertificateThumbprint certificateOverride;
      public String deploymentType;
      public String description;
      public String displayName;
      public Boolean enabled;
      public Boolean hasVirtualTPMPools;
      public VirtualCenterId id;
      public String instanceUuid;
      public Boolean instantCloneDebugEnabled;
      public Boolean isDeletable;
      public ConcurrentOperationLimits limits;
      public Boolean maintenanceMode;
      public String refId;
      public Boolean seSparseReclamationEnabled;
      public Certificate.ServerSpec serverSpec;
      public StorageAcceleratorData storageAcceleratorData;
      public String version;
      public ViewComposerData viewComposerData;
      public Boolean vmcDeployment;

      public Certificate.CertificateThumbprint getCertificateOverride() {
         return certificateOverride;
      }

      public void setCertificateOverride(Certificate.CertificateThumbprint certificateOverride) {
         this.certificateOverride = certificateOverride;
      }

      public String getDeploymentType() {
         return deploymentType;
      }

      public void setDeploymentType(String deploymentType) {
         this.deploymentType = deploymentType;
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

      public Boolean isEnabled() {
         return enabled;
      }

      public void setEnabled(Boolean enabled) {
         this.enabled = enabled;
      }

      public Boolean getHasVirtualTPMPools() {
         return hasVirtualTPMPools;
      }

      public void setHasVirtualTPMPools(Boolean hasVirtualTPMPools) {
         this.hasVirtualTPMPools = hasVirtualTPMPools;
      }

      public VirtualCenterId getId() {
         return id;
      }

      public void setId(VirtualCenterId id) {
         this.id = id;
      }

      public String getInstanceUuid() {
         return instanceUuid;
      }

      public void setInstanceUuid(String instanceUuid) {
         this.instanceUuid = instanceUuid;
      }

      public Boolean getInstantCloneDebugEnabled() {
         return instantCloneDebugEnabled;
      }

      public void setInstantCloneDebugEnabled(Boolean instantCloneDebugEnabled) {
         this.instantCloneDebugEnabled = instantCloneDebugEnabled;
      }

      public Boolean getIsDeletable() {
         return isDeletable;
      }

      public void setIsDeletable(Boolean isDeletable) {
         this.isDeletable = isDeletable;
      }

      public ConcurrentOperationLimits getLimits() {
         return limits;
      }

      public void setLimits(ConcurrentOperationLimits limits) {
         this.limits = limits;
      }

      public Boolean getMaintenanceMode() {
         return maintenanceMode;
      }

      public void setMaintenanceMode(Boolean maintenanceMode) {
         this.maintenanceMode = maintenanceMode;
      }

      public String getRefId() {
         return refId;
      }

      public void setRefId(String refId) {
         this.refId = refId;
      }

      public Boolean isSeSparseReclamationEnabled() {
         return seSparseReclamationEnabled;
      }

      public void setSeSparseReclamationEnabled(Boolean seSparseReclamationEnabled) {
         this.seSparseReclamationEnabled = seSparseReclamationEnabled;
      }

      public Certificate.ServerSpec getServerSpec() {
         return serverSpec;
      }

      public void setServerSpec(Certificate.ServerSpec serverSpec) {
         this.serverSpec = serverSpec;
      }

      public StorageAcceleratorData getStorageAcceleratorData() {
         return storageAcceleratorData;
      }

      public void setStorageAcceleratorData(StorageAcceleratorData storageAcceleratorData) {
         this.storageAcceleratorData = storageAcceleratorData;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }

      public ViewComposerData getViewComposerData() {
         return viewComposerData;
      }

      public void setViewComposerData(ViewComposerData viewComposerData) {
         this.viewComposerData = viewComposerData;
      }

      public Boolean getVmcDeployment() {
         return vmcDeployment;
      }

      public void setVmcDeployment(Boolean vmcDeployment) {
         this.vmcDeployment = vmcDeployment;
      }
   }

   public static class VirtualCenterSpec extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Certificate.CertificateThumbprint certificateOverride;
      public String deploymentType;
      public String description;
      public Boolean disableVCInventoryLicenseAlarm;
      public String displayName;
      public Boolean instantCloneDebugEnabled;
      public ConcurrentOperationLimits limits;
      public Boolean seSparseReclamationEnabled;
      public Certificate.ServerSpec serverSpec;
      public StorageAcceleratorData storageAcceleratorData;
      public ViewComposerData viewComposerData;

      public Certificate.CertificateThumbprint getCertificateOverride() {
         return certificateOverride;
      }

      public void setCertificateOverride(Certificate.CertificateThumbprint certificateOverride) {
         this.certificateOverride = certificateOverride;
      }

      public String getDeploymentType() {
         return deploymentType;
      }

      public void setDeploymentType(String deploymentType) {
         this.deploymentType = deploymentType;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public Boolean isDisableVCInventoryLicenseAlarm() {
         return disableVCInventoryLicenseAlarm;
      }

      public void setDisableVCInventoryLicenseAlarm(Boolean disableVCInventoryLicenseAlarm) {
         this.disableVCInventoryLicenseAlarm = disableVCInventoryLicenseAlarm;
      }

      public String getDisplayName() {
         return displayName;
      }

      public void setDisplayName(String displayName) {
         this.displayName = displayName;
      }

      public Boolean getInstantCloneDebugEnabled() {
         return instantCloneDebugEnabled;
      }

      public void setInstantCloneDebugEnabled(Boolean instantCloneDebugEnabled) {
         this.instantCloneDebugEnabled = instantCloneDebugEnabled;
      }

      public ConcurrentOperationLimits getLimits() {
         return limits;
      }

      public void setLimits(ConcurrentOperationLimits limits) {
         this.limits = limits;
      }

      public Boolean isSeSparseReclamationEnabled() {
         return seSparseReclamationEnabled;
      }

      public void setSeSparseReclamationEnabled(Boolean seSparseReclamationEnabled) {
         this.seSparseReclamationEnabled = seSparseReclamationEnabled;
      }

      public Certificate.ServerSpec getServerSpec() {
         return serverSpec;
      }

      public void setServerSpec(Certificate.ServerSpec serverSpec) {
         this.serverSpec = serverSpec;
      }

      public StorageAcceleratorData getStorageAcceleratorData() {
         return storageAcceleratorData;
      }

      public void setStorageAcceleratorData(StorageAcceleratorData storageAcceleratorData) {
         this.storageAcceleratorData = storageAcceleratorData;
      }

      public ViewComposerData getViewComposerData() {
         return viewComposerData;
      }

      public void setViewComposerData(ViewComposerData viewComposerData) {
         this.viewComposerData = viewComposerData;
      }
   }
}
