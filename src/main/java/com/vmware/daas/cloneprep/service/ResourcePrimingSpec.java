/*
 * Input for primeResources and unprimeResources. Unlike the clone specs it does not extend
 * CloneSpec, so it carries its own compute, storage and VC connection fields. It also takes an
 * array of compute overrides, the internal template's machine name, computer name and UUID, and a
 * flag for a pre-created computer account. These sit beside the same image, AD, network and disk
 * fields as the clone specs.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;

public class ResourcePrimingSpec {
   public AdConfig.AdConnectionSpec adConnSpec;
   public AdvancedConfigurationSpec advancedConfig;
   public ProvisioningDiskSpec[] cloneDiskSpecs;
   public String cloneProfileId;
   public ResourceInfo.ClusterSpec clusterSpec;
   public ComputeOverrideSpec[] computeOrideSpecs;
   public ResourceInfo.ComputeSpec computeSpec;
   public GuestCustomizationSpec guestCustSpec;
   public String itComputerName;
   public String itMachineName;
   public String itMachineUUID;
   public SourceTemplateSpec masterVmSpec;
   public ResourceInfo.NetworkSpec[] networkSpecs;
   public ParentDomainJoinInfo parentDjoinInfo;
   public ProviderConfig.ProviderConnectionSpec providerConnSpec;
   public String replicaProfileId;
   public ResourceInfo.StorageSpec storageSpec;
   public TemplateSpec templateSpec;
   public boolean useNetworkFromParentImage;
   public boolean usePreCreatedItComputerAccount;
   public VcConfig.VcConnectionSpec vcConnSpec;
}
