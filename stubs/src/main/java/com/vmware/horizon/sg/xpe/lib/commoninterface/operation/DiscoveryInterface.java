// Stand-in for the cloud-driver library type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.xpe.lib.commoninterface.operation;

import com.vmware.horizon.sg.clouddriver.base.model.ImageConfig;
import com.vmware.horizon.sg.clouddriver.base.model.NetworkConfig;
import com.vmware.horizon.sg.clouddriver.base.model.ResourceContainerConfig;
import com.vmware.horizon.sg.clouddriver.base.model.VmTemplate;
import com.vmware.horizon.sg.xpe.model.Reference;
import com.vmware.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;

import java.util.List;

/** Synchronous listings of the provider's inventory. */
public interface DiscoveryInterface {
   List<? extends ImageConfig> getImageConfig();

   List<? extends ResourceContainerConfig> listResourceContainers();

   List<? extends NetworkConfig> getNetworkConfig();

   /** The VMs of the template's pool (every container of the pool when the template names none). */
   List<? extends VirtualMachine> getVirtualMachines(VmTemplate template);

   List<Reference> listHosts();

   List<Reference> listStorageContainers();

   /** The virtual (or else physical) GPU profiles of the cluster with this reference. */
   List<Reference> listGpuProfiles(String clusterReference, boolean virtual);
}
