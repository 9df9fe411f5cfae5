/*
 * Request body for ClonePrepService.provisionClones. It extends CloneSpec's placement fields
 * (compute, folder, storage, VC connection) with image, customization, AD, network, disk and
 * per-clone settings. Boolean flags control activation, persistence, primed marking and waiting
 * for customization.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;

public class CloneProvisioningSpec extends CloneSpec {
   public boolean activate;
   public AdConfig.AdConnectionSpec adConnSpec;
   public AdvancedConfigurationSpec advancedConfig;
   public ProvisioningDiskSpec[] cloneDiskSpecs;
   public String cloneProfileId;
   public ResourceInfo.ClusterSpec clusterSpec;
   /**
    * A single override here, whereas ResourcePrimingSpec takes an array of them.
    */
   public ComputeOverrideSpec computeOrideSpec;
   public PersistentDiskActionSpec diskActionSpec;
   public boolean enableVtpm;
   public GuestCustomizationSpec guestCustSpec;
   public String itMachineName;
   public boolean markAsPrimed;
   public SourceTemplateSpec masterVmSpec;
   public ResourceInfo.NetworkSpec[] networkSpecs;
   public ParentDomainJoinInfo parentDjoinInfo;
   public boolean persistentClone;
   public ProviderConfig.ProviderConnectionSpec providerConnSpec;
   public String replicaProfileId;
   public boolean reuseAdAccount;
   /**
    * One entry per clone, each carrying its name, UUID, machine password and networks.
    */
   public SingleCloneCreationSpec[] singleCloneSpecs;
   public TemplateSpec templateSpec;
   public boolean useNetworkFromParentImage;
   public boolean waitForCustomization;
}
