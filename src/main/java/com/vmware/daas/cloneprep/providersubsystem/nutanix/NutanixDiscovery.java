/*
 * Serves discovery for a Nutanix provider from two sources. The NutanixSubsystem, built once from
 * the connection spec, supplies clusters, networks, templates and VMs. The library's
 * DiscoveryInterface, fetched through the subsystem's factory, supplies hosts, storage containers
 * and GPU profiles. Each method puts its list into the matching holder. Lists from the subsystem
 * are copied into new ArrayLists, while lists from the library are stored exactly as returned.
 */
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
import com.vmware.horizon.sg.xpe.lib.commoninterface.operation.DiscoveryInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists a Nutanix provider's inventory through the provider library's discovery calls.
 */
public class NutanixDiscovery implements IProviderDiscovery {
   private final NutanixSubsystem subsystem;

   public NutanixDiscovery(final ProviderConfig.ProviderConnectionSpec connSpec) {
      // Every call on this instance shares the one subsystem built here.
      this.subsystem = new NutanixSubsystem(connSpec);
   }

   @Override
   public ResourceContainers listResourceContainers() {
      ResourceContainers ret = new ResourceContainers();
      // The new ArrayList detaches the result from the collection the subsystem returned, so a
      // change to one does not show in the other.
      ret.resourceContainers = new ArrayList<>(subsystem.getClusters());
      return ret;
   }

   @Override
   public Hosts getHosts() {
      Hosts ret = new Hosts();
      // Not copied: the holder keeps the list the library returned.
      ret.hosts = discovery().listHosts();
      return ret;
   }

   @Override
   public Networks getNetworks() {
      Networks ret = new Networks();
      ret.networks = new ArrayList<>(subsystem.getNetworks());
      return ret;
   }

   @Override
   public StorageContainers getStorageContainers() {
      StorageContainers ret = new StorageContainers();
      ret.storageContainers = discovery().listStorageContainers();
      return ret;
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
         // The checked NutanixException is rethrown as an unchecked CPRuntimeException with the
         // same message and the original as its cause.
         return subsystem.listVMs(templateSpec);
      } catch (NutanixException e) {
         throw new CPRuntimeException(e.getMessage(), e);
      }
   }

   @Override
   public VirtualGpuProfiles getVirtualGpuProfiles(final String clusterId) {
      VirtualGpuProfiles ret = new VirtualGpuProfiles();
      // true requests virtual profiles; the physical call passes false to the same method.
      ret.virtualGpuProfiles = discovery().listGpuProfiles(clusterId, true);
      return ret;
   }

   @Override
   public PhysicalGpuProfiles getPhysicalGpuProfiles(final String clusterId) {
      PhysicalGpuProfiles ret = new PhysicalGpuProfiles();
      ret.physicalGpuProfiles = discovery().listGpuProfiles(clusterId, false);
      return ret;
   }

   private DiscoveryInterface discovery() {
      // Fetched from the factory on every call rather than kept in a field.
      return subsystem.nutanixInterfaceFactory.getDiscoveryOperationsInterface();
   }
}
