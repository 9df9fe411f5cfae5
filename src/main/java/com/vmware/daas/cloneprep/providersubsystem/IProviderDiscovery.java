/*
 * Read-only queries a provider answers about its inventory: resource containers, hosts, networks,
 * storage containers, images, the VMs tied to a template spec, and GPU profiles.
 */
package com.vmware.daas.cloneprep.providersubsystem;

import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.discovery.Hosts;
import com.vmware.daas.cloneprep.model.cpe.discovery.Images;
import com.vmware.daas.cloneprep.model.cpe.discovery.Networks;
import com.vmware.daas.cloneprep.model.cpe.discovery.PhysicalGpuProfiles;
import com.vmware.daas.cloneprep.model.cpe.discovery.ResourceContainers;
import com.vmware.daas.cloneprep.model.cpe.discovery.StorageContainers;
import com.vmware.daas.cloneprep.model.cpe.discovery.VirtualGpuProfiles;
import com.vmware.daas.cloneprep.service.TemplateSpec;

import java.util.List;

public interface IProviderDiscovery {

    ResourceContainers listResourceContainers();

    Hosts getHosts();

    Networks getNetworks();

    StorageContainers getStorageContainers();

    Images getImages();

    /**
     * Returns the VMs that belong to the given template spec.
     */
    List<VmInfo> getVirtualMachines(TemplateSpec templateSpec);

    /**
     * Virtual and physical GPU profiles are looked up per cluster, identified by the given cluster
     * id.
     */
    VirtualGpuProfiles getVirtualGpuProfiles(String clusterId);

    PhysicalGpuProfiles getPhysicalGpuProfiles(String clusterId);
}
