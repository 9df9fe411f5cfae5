/*
 * Exposes provider inventory queries (resource containers, hosts, networks, storage, images, VMs,
 * GPU profiles) through one shared provider connection. initialize must succeed first: it
 * validates the spec, requires CommonProvisioningService to be initialized, and stores the
 * connection built by ProviderConnectionFactory. Every query method then calls checkInit,
 * validates any argument, delegates to that connection, and logs and converts any exception into a
 * ClonePrepFault through FaultUtil.toCPFault.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.FaultUtil;
import com.vmware.daas.cloneprep.common.util.ValidationUtil;
import com.vmware.daas.cloneprep.lib.ProviderDiscovery;
import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.discovery.DiscoveryServiceInitSpec;
import com.vmware.daas.cloneprep.model.cpe.discovery.Hosts;
import com.vmware.daas.cloneprep.model.cpe.discovery.Images;
import com.vmware.daas.cloneprep.model.cpe.discovery.Networks;
import com.vmware.daas.cloneprep.model.cpe.discovery.PhysicalGpuProfiles;
import com.vmware.daas.cloneprep.model.cpe.discovery.ResourceContainers;
import com.vmware.daas.cloneprep.model.cpe.discovery.StorageContainers;
import com.vmware.daas.cloneprep.model.cpe.discovery.VirtualGpuProfiles;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderConnectionFactory;

import java.util.List;

public class ProviderDiscoveryImpl implements ProviderDiscovery {
   private static final CPLogger logger = new CPLogger(ProviderDiscoveryImpl.class);
   /**
    * Null until initialize completes; checkInit treats any non-null value as initialized, and a
    * later successful initialize replaces it.
    */
   IProviderConnection providerConnection;

   
   /**
    * Initialize the Provider Discovery Service.
    * 
    * @param initSpec
    * @throws ClonePrepInvalidParamFault, InitializationFault
    */  
   @Override
   public void initialize(DiscoveryServiceInitSpec initSpec) throws ClonePrepInvalidParamFault, InitializationFault {
      // Runs before the dependency check, so a bad spec is reported even when
      // CommonProvisioningService is not yet initialized.
      ProviderInputValidator.validate(initSpec);

      // Initialization order is enforced here: calling this before CommonProvisioningService is
      // initialized fails without creating a connection.
      if (!CommonProvisioningServiceImpl.isInitialized()) {
         logger.debug("Cannot initialize provider discovery: CommonProvisioningService is not initialized");
         throw new InitializationFault("CommonProvisioningService must be initialized before initializing Provider Discovery Service");
      }

      ProviderConfig.ProviderConnectionSpec connSpec = initSpec.providerConnSpec;
      try {
         // The field is assigned only if createProviderConnection returns normally, so on failure
         // it keeps its earlier value, which is null on a first call.
         providerConnection = ProviderConnectionFactory.getInstance()
            .createProviderConnection(connSpec);
          // Logged only after the field is set, so the message marks a usable connection.
          logger.debug("Validated connection to {} server {}.",
                  connSpec.providerType, connSpec.providerConnId.urlEndPoint);
      } catch (Exception e) {
         logger.error("Failed to connect with the provider: {}.",
               connSpec.providerConnId.urlEndPoint, e);
         // Every connection failure, whatever its type, leaves this method as an
         // InitializationFault carrying the original exception.
         throw FaultUtil.toInitializationFault(
               "Failed to initialize Provider Discovery Service", e);
      }
   }
   
   /**
    * The CPException thrown here is caught by each caller's catch block and converted by
    * FaultUtil.toCPFault, so clients see it as a ClonePrepFault.
    */
   private void checkInit() throws CPException {
      if (providerConnection != null) {
         return;
      }

      throw new CPException("Provider Discovery Service is not initialized yet.");
   }
     
   /**
    * retrieve resource containers
    * 
    * @throws ClonePrepFault
    * 
    * @returns resource containers
    */
   @Override
   public ResourceContainers listResourceContainers() throws ClonePrepFault {
      try {
         // checkInit sits inside the try so the not-initialized error goes through the same
         // logging and fault conversion as provider errors.
         checkInit();
         return providerConnection.listResourceContainers();
      } catch (Exception e) {
         logger.error("Failed to get resource containers", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * retrieve hosts
    * 
    * @throws ClonePrepFault
    * 
    * @returns hosts
    */
   @Override
   public Hosts getHosts() throws ClonePrepFault {
      try {
         checkInit();
         return providerConnection.getHosts();
      } catch (Exception e) {
         logger.error("Failed to get hosts", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * retrieve networks
    * 
    * @throws ClonePrepFault
    * 
    * @returns networks
    */
   @Override
   public Networks getNetworks() throws ClonePrepFault {
      try {
         checkInit();
         return providerConnection.getNetworks();
      } catch (Exception e) {
         logger.error("Failed to get networks", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * retrieve storage containers
    * 
    * @throws ClonePrepFault
    * 
    * @returns storage containers
    */
   @Override
   public StorageContainers getStorageContainers() throws ClonePrepFault {
      try {
         checkInit();
         return providerConnection.getStorageContainers();
      } catch (Exception e) {
         logger.error("Failed to get storage containers", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * retrieve images
    * 
    * @throws ClonePrepFault
    * 
    * @returns images
    */
   @Override
   public Images getImages() throws ClonePrepFault {
      try {
         checkInit();
         return providerConnection.getImages();
      } catch (Exception e) {
         logger.error("Failed to get images", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * retrieve virtual machines
    * 
    * @param  templateSpec 
    * @throws ClonePrepInvalidParamFault, ClonePrepFault
    * 
    * @returns virtual machines
    */
   @Override
   public List<VmInfo> getVirtualMachines(TemplateSpec templateSpec) throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         // Validation follows checkInit, so an uninitialized service is reported before a bad
         // template spec, and validation errors also pass through FaultUtil.toCPFault.
         ProviderInputValidator.validate(templateSpec);
         return providerConnection.getVirtualMachines(templateSpec);
      } catch (Exception e) {
         logger.error("Failed to get virtual machines", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * retrieve virtual GPU profiles for a given cluster
    * 
    * @param  clusterId
    * @throws ClonePrepInvalidParamFault, ClonePrepFault
    * 
    * @returns virtual GPU profiles
    */
   @Override
   public VirtualGpuProfiles getVirtualGpuProfiles(String clusterId) throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         // A blank clusterId is rejected before any provider call, after the initialization check.
         ValidationUtil.validateNotBlank(clusterId, "clusterId");
         return providerConnection.getVirtualGpuProfiles(clusterId);
      } catch (Exception e) {
         logger.error("Failed to get vGPU profiles", e);
         throw FaultUtil.toCPFault(e);
      }
   }

   /**
    * retrieve physical GPU profiles for a given cluster
    * 
    * @param  clusterId
    * @throws ClonePrepInvalidParamFault, ClonePrepFault
    * 
    * @returns physical GPU profiles
    */
   @Override
   public PhysicalGpuProfiles getPhysicalGpuProfiles(String clusterId) throws ClonePrepInvalidParamFault, ClonePrepFault {
      try {
         checkInit();
         // Same order as the virtual GPU lookup: initialization check, clusterId check, then the
         // provider call.
         ValidationUtil.validateNotBlank(clusterId, "clusterId");
         return providerConnection.getPhysicalGpuProfiles(clusterId);
      } catch (Exception e) {
         logger.error("Failed to get physical GPU profiles", e);
         throw FaultUtil.toCPFault(e);
      }
   }
}
