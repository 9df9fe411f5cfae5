/*
 * Contract for listing a provider's inventory: resource containers, hosts, networks, storage,
 * images, VMs and GPU profiles. initialize receives a DiscoveryServiceInitSpec. The listing
 * methods take no connection arguments, so the provider they read is fixed by initialization or by
 * how the implementation was built. Each list comes back inside its own holder type.
 */
package com.vmware.daas.cloneprep.lib;

import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.discovery.*;
import com.vmware.daas.cloneprep.model.cpe.discovery.DiscoveryServiceInitSpec;
import com.vmware.daas.cloneprep.model.cpe.discovery.Hosts;
import com.vmware.daas.cloneprep.model.cpe.discovery.Images;
import com.vmware.daas.cloneprep.model.cpe.discovery.Networks;
import com.vmware.daas.cloneprep.model.cpe.discovery.PhysicalGpuProfiles;
import com.vmware.daas.cloneprep.model.cpe.discovery.ResourceContainers;
import com.vmware.daas.cloneprep.model.cpe.discovery.StorageContainers;
import com.vmware.daas.cloneprep.model.cpe.discovery.VirtualGpuProfiles;
import com.vmware.daas.cloneprep.service.*;
import com.vmware.daas.cloneprep.service.ClonePrepFault;
import com.vmware.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.vmware.daas.cloneprep.service.InitializationFault;
import com.vmware.daas.cloneprep.service.TemplateSpec;

import java.util.List;

public interface ProviderDiscovery {
   void initialize(DiscoveryServiceInitSpec initSpec) throws ClonePrepInvalidParamFault, InitializationFault;

   ResourceContainers listResourceContainers() throws ClonePrepFault;

   Hosts getHosts() throws ClonePrepFault;

   Networks getNetworks() throws ClonePrepFault;

   StorageContainers getStorageContainers() throws ClonePrepFault;

   Images getImages() throws ClonePrepFault;

   /**
    * VMs are chosen through a TemplateSpec, and this call can reject it with
    * ClonePrepInvalidParamFault.
    */
   List<VmInfo> getVirtualMachines(TemplateSpec templateSpec) throws ClonePrepInvalidParamFault, ClonePrepFault;

   /**
    * Both GPU calls are scoped to a single cluster id, and both may reject it as an invalid
    * parameter.
    */
   VirtualGpuProfiles getVirtualGpuProfiles(String clusterId) throws ClonePrepInvalidParamFault, ClonePrepFault;

   PhysicalGpuProfiles getPhysicalGpuProfiles(String clusterId) throws ClonePrepInvalidParamFault, ClonePrepFault;
}
