// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.VirtualCenterId;
import com.vmware.vdi.vlsi.binding.vdi.util.MapEntry;
import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.name;
import com.vmware.vim.vmomi.core.Future;

public interface VirtualCenter extends ManagedObject {
   void create(@name("createSpec") VirtualCenterSpec createSpec, Future<VirtualCenterId> f);

   void delete(@name("entityId") VirtualCenterId entityId, Future<Void> f);

   void get(@name("entityId") VirtualCenterId entityId, Future<VirtualCenterInfo> f);

   void getFeatureDetailsByServerDefinition(@name("serverDefinition") Certificate.ServerDefinition serverDefinition,
         Future<VirtualCenterFeatureDetails> f);

   void list(Future<VirtualCenterInfo[]> f);

   void listUnsupportedDesktopsAndFarmsForVMC(@name("id") VirtualCenterId id,
         Future<UnsupportedDesktopOrFarmDetails[]> f);

   void update(@name("entityId") VirtualCenterId entityId, @name("changes") MapEntry[] changes, Future<Void> f);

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

      public void setHasVirtualTPMPools(Boolean hasVirtualTPMPools) {
         this.hasVirtualTPMPools = hasVirtualTPMPools;
      }

      public void setId(VirtualCenterId id) {
         this.id = id;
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

      public void setVersion(String version) {
         this.version = version;
      }

      public ViewComposerData getViewComposerData() {
         return viewComposerData;
      }

      public void setViewComposerData(ViewComposerData viewComposerData) {
         this.viewComposerData = viewComposerData;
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

      public String getDeploymentType() {
         return deploymentType;
      }

      public String getDescription() {
         return description;
      }

      public Boolean isDisableVCInventoryLicenseAlarm() {
         return disableVCInventoryLicenseAlarm;
      }

      public String getDisplayName() {
         return displayName;
      }

      public Boolean getInstantCloneDebugEnabled() {
         return instantCloneDebugEnabled;
      }

      public ConcurrentOperationLimits getLimits() {
         return limits;
      }

      public Boolean isSeSparseReclamationEnabled() {
         return seSparseReclamationEnabled;
      }

      public Certificate.ServerSpec getServerSpec() {
         return serverSpec;
      }

      public StorageAcceleratorData getStorageAcceleratorData() {
         return storageAcceleratorData;
      }

      public ViewComposerData getViewComposerData() {
         return viewComposerData;
      }
   }
}
