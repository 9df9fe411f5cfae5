/*
 * Plain holder of public fields describing an image and its placement. InternalVmViewGenerator
 * reads the resource pool moid, the clone datastore moids and the master VM moid from it when it
 * looks up or plans internal VMs.
 */
package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.service.AdvancedConfigurationSpec;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.GuestCustomizationSpec;
import com.vmware.daas.cloneprep.service.ProvisioningDiskSpec;
import com.vmware.daas.cloneprep.service.ResourceInfo;
import com.vmware.daas.cloneprep.service.SourceTemplateSpec;

public class InternalVmLookupSpec {
   public AdvancedConfigurationSpec advancedConfig;
   public ProvisioningDiskSpec[] cloneDiskSpecs;
   public ComputeOverrideSpec computeOrrideSpec;
   public ResourceInfo.StorageSpec datastores;
   public String fqdn;
   public GuestCustomizationSpec guestCustSpec;
   public SourceTemplateSpec masterVmSpec;
   public ResourceInfo.ComputeSpec resourcePool;
}
