/*
 * Request body for ClonePrepService.resyncClones, mirroring CloneProvisioningSpec with a few
 * differences. The source image is newMasterVmSpec and the disks are diskSpecs. It has no
 * persistentClone or diskActionSpec. Its singleCloneSpecs are SingleCloneResyncSpec entries, which
 * also carry an archive spec and per-clone disk actions.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;

public class CloneResyncSpec extends CloneSpec {
   public boolean activate;
   public AdConfig.AdConnectionSpec adConnSpec;
   public AdvancedConfigurationSpec advancedConfig;
   public String cloneProfileId;
   public ResourceInfo.ClusterSpec clusterSpec;
   public ComputeOverrideSpec computeOrideSpec;
   public ProvisioningDiskSpec[] diskSpecs;
   public boolean enableVtpm;
   public GuestCustomizationSpec guestCustSpec;
   public String itMachineName;
   public boolean markAsPrimed;
   public ResourceInfo.NetworkSpec[] networkSpecs;
   public SourceTemplateSpec newMasterVmSpec;
   public ParentDomainJoinInfo parentDjoinInfo;
   public ProviderConfig.ProviderConnectionSpec providerConnSpec;
   public String replicaProfileId;
   public boolean reuseAdAccount;
   public SingleCloneResyncSpec[] singleCloneSpecs;
   public TemplateSpec templateSpec;
   public boolean useNetworkFromParentImage;
   public boolean waitForCustomization;
}
