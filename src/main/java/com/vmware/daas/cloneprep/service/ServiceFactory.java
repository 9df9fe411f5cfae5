/*
 * Holds one instance of each clone-preparation service behind a single static factory. Each
 * service object is created through ClassLoadingUtil.createInstance when a ServiceFactory is
 * constructed. That happens when factoryInstance is initialized during class initialization. Each
 * getter returns the object its factory created, the same one on every call. The VmodlService
 * annotations give each getter a type key, while the fields, the constructor and getInstance carry
 * VmodlOmit.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.ad.AdServiceImpl;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlService;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlServiceFactory;
import com.vmware.daas.cloneprep.common.util.ClassLoadingUtil;
import com.vmware.daas.cloneprep.invsrv.InventoryServiceImpl;
import com.vmware.daas.cloneprep.lib.CommonProvisioningService;
import com.vmware.daas.cloneprep.vcinventory.VcInventoryImpl;

@VmodlServiceFactory
public class ServiceFactory {

    @VmodlOmit
    private final ClonePrepService cloneService = ClassLoadingUtil.createInstance(ClonePrepServiceImpl.class);

    /**
     * Both clone services share the ClonePrepService type, so the CLONE and FULLCLONE getters hand
     * out different implementations behind one interface.
     */
    @VmodlOmit
	private final ClonePrepService fullCloneService = ClassLoadingUtil.createInstance(FullClonePrepServiceImpl.class);

	@VmodlOmit
	private final AdService adService = ClassLoadingUtil.createInstance(AdServiceImpl.class);

	@VmodlOmit
	private final InventoryService inventoryService = ClassLoadingUtil.createInstance(InventoryServiceImpl.class);

	@VmodlOmit
    private final VcInventory vcInventory = ClassLoadingUtil.createInstance(VcInventoryImpl.class);

    @VmodlOmit
    private final ProviderDiscoveryImpl providerDiscovery = ClassLoadingUtil.createInstance(ProviderDiscoveryImpl.class);

    @VmodlOmit
    private final CommonProvisioningService commonProvisioningService =
          ClassLoadingUtil.createInstance(CommonProvisioningServiceImpl.class);

    /**
     * Protected and not final, so this package or a subclass can replace the instance that
     * getInstance returns. The field initializers above run each time the constructor is called.
     */
    @VmodlOmit
    protected static ServiceFactory factoryInstance = new ServiceFactory();

    /**
     * Protected, so callers outside the package and class hierarchy must go through getInstance.
     */
    @VmodlOmit
    protected ServiceFactory() {
    }

    @VmodlOmit
    public static ServiceFactory getInstance() {
        return factoryInstance;
    }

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

    /**
     * Unlike the other getters, this one exposes the concrete ProviderDiscoveryImpl type rather
     * than an interface.
     */
    @VmodlService(type = "DISCOVERY")
    public ProviderDiscoveryImpl getProviderDiscovery() {
        return providerDiscovery;
    }

    @VmodlService(type = "CPE")
    public CommonProvisioningService getCommonProvisioningService() {
        return commonProvisioningService;
    }
}
