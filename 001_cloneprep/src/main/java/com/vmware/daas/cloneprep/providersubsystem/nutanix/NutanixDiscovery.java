package com.vmware.daas.cloneprep.providersubsystem.nutanix;

import com.vmware.daas.cloneprep.common.CPRuntimeException;
import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.discovery.Hosts;
import com.vmware.daas.cloneprep.model.cpe.discovery.Images;
import com.vmware.daas.cloneprep.model.cpe.discovery.Networks;
import com.vmware.daas.cloneprep.model.cpe.discovery.PhysicalGpuProfiles;
import com.vmware.daas.cloneprep.model.cpe.discovery.ResourceContainers;
import com.vmware.daas.cloneprep.model.cpe.discovery.StorageContainers;
import com.vmware.daas.cloneprep.model.cpe.discovery.VirtualGpuProfiles;
import com.vmware.daas.cloneprep.providersubsystem.IProviderDiscovery;
import com.vmware.daas.cloneprep.service.TemplateSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists a Nutanix provider's inventory through the provider library's discovery calls. The
 * library lists clusters, networks, images and VMs; hosts, storage containers and GPU profiles
 * it does not list.
 */
public class NutanixDiscovery implements IProviderDiscovery {
   private final NutanixSubsystem subsystem;

   public NutanixDiscovery(final ProviderConfig.ProviderConnectionSpec connSpec) {
      this.subsystem = new NutanixSubsystem(connSpec);
   }

   @Override
   public ResourceContainers listResourceContainers() {
      ResourceContainers ret = new ResourceContainers();
      ret.resourceContainers = new ArrayList<>(subsystem.getClusters());
      return ret;
   }

   @Override
   public Hosts getHosts() {
      throw unsupported("hosts");
   }

   @Override
   public Networks getNetworks() {
      Networks ret = new Networks();
      ret.networks = new ArrayList<>(subsystem.getNetworks());
      return ret;
   }

   @Override
   public StorageContainers getStorageContainers() {
      throw unsupported("storage containers");
   }

   @Override
   public Images getImages() {
      Images ret = new Images();
      ret.images = new ArrayList<>(subsystem.getTemplates());
      return ret;
   }

   @Override
   public List<VmInfo> getVirtualMachines(final TemplateSpec templateSpec) {
      try {
         return subsystem.listVMs(templateSpec);
      } catch (NutanixException e) {
         throw new CPRuntimeException(e.getMessage(), e);
      }
   }

   @Override
   public VirtualGpuProfiles getVirtualGpuProfiles(final String clusterId) {
      throw unsupported("vGPU profiles");
   }

   @Override
   public PhysicalGpuProfiles getPhysicalGpuProfiles(final String clusterId) {
      throw unsupported("physical GPU profiles");
   }

   private static CPRuntimeException unsupported(final String what) {
      return new CPRuntimeException("The Nutanix provider does not list " + what + ".");
   }
}
