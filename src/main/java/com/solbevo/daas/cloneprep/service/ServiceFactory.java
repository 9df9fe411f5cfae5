/*
 * Holds one instance of each service implementation and returns it through getters that each carry
 * a service type string in @VmodlService. ClassLoadingUtil.createInstance builds the instances
 * when the factory is constructed. The static factoryInstance is created when the class
 * initializes, so callers of getInstance all share the same service objects unless that field is
 * reassigned.
 */
package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.ad.AdServiceImpl;
import com.solbevo.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;
import com.solbevo.daas.cloneprep.annotations.ngvc2vmodl.VmodlService;
import com.solbevo.daas.cloneprep.annotations.ngvc2vmodl.VmodlServiceFactory;
import com.solbevo.daas.cloneprep.common.util.ClassLoadingUtil;
import com.solbevo.daas.cloneprep.invsrv.InventoryServiceImpl;
import com.solbevo.daas.cloneprep.lib.CommonProvisioningService;
import com.solbevo.daas.cloneprep.vcinventory.VcInventoryImpl;

@VmodlServiceFactory
public class ServiceFactory {
   /**
    * The result of createInstance is cast to the declared field type, so a class of the wrong type
    * would throw ClassCastException while the factory is being constructed.
    */
   @VmodlOmit
   private final ClonePrepService cloneService =
         (ClonePrepService) ClassLoadingUtil.createInstance(ClonePrepServiceImpl.class);
   /**
    * This field has the same ClonePrepService type as cloneService but uses another implementation
    * class, so callers choose between them by picking getCloneService or getFullCloneService.
    */
   @VmodlOmit
   private final ClonePrepService fullCloneService =
         (ClonePrepService) ClassLoadingUtil.createInstance(FullClonePrepServiceImpl.class);
   @VmodlOmit
   private final AdService adService = (AdService) ClassLoadingUtil.createInstance(AdServiceImpl.class);
   @VmodlOmit
   private final InventoryService inventoryService =
         (InventoryService) ClassLoadingUtil.createInstance(InventoryServiceImpl.class);
   @VmodlOmit
   private final VcInventory vcInventory = (VcInventory) ClassLoadingUtil.createInstance(VcInventoryImpl.class);
   /**
    * This field is typed as the concrete ProviderDiscoveryImpl, so getProviderDiscovery exposes
    * the implementation class itself rather than an interface.
    */
   @VmodlOmit
   private final ProviderDiscoveryImpl providerDiscovery =
         (ProviderDiscoveryImpl) ClassLoadingUtil.createInstance(ProviderDiscoveryImpl.class);
   @VmodlOmit
   private final CommonProvisioningService commonProvisioningService =
         (CommonProvisioningService) ClassLoadingUtil.createInstance(CommonProvisioningServiceImpl.class);

   /**
    * The field is protected and not final, so a subclass or code in the same package can replace
    * the shared instance that getInstance returns.
    */
   @VmodlOmit
   protected static ServiceFactory factoryInstance = new ServiceFactory();

   /**
    * The protected constructor blocks outside code from creating factories, but subclasses can
    * still call it.
    */
   @VmodlOmit
   protected ServiceFactory() {
   }

   @VmodlOmit
   public static ServiceFactory getInstance() {
      return factoryInstance;
   }

   /**
    * Each getter returns the field it wraps, so repeated calls give back the same object.
    */
   @VmodlService(type = "CLONE")
   public ClonePrepService getCloneService() {
      return cloneService;
   }

   @VmodlService(type = "FULLCLONE")
   public ClonePrepService getFullCloneService() {
      return fullCloneService;
   }

   @VmodlService(type = "AD")
   public AdService getAdService() {
      return adService;
   }

   @VmodlService(type = "INVENTORY")
   public InventoryService getInventoryService() {
      return inventoryService;
   }

   @VmodlService(type = "VCINVENTORY")
   public VcInventory getVcInventory() {
      return vcInventory;
   }

   @VmodlService(type = "DISCOVERY")
   public ProviderDiscoveryImpl getProviderDiscovery() {
      return providerDiscovery;
   }

   @VmodlService(type = "CPE")
   public CommonProvisioningService getCommonProvisioningService() {
      return commonProvisioningService;
   }
}
