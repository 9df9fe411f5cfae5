/*
 * REST resource under the "discovery" path that forwards each HTTP call to the provider discovery
 * service. A POST to "service" hands a JSON init spec to the service. GET endpoints under
 * "service/" return resource containers, hosts, networks, storage containers, images, virtual
 * machines and GPU profiles. Query parameters are passed through as they arrive, and the service's
 * return values become the JSON response.
 */
package com.vmware.daas.cloneprep.rest.resource;

import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.discovery.DiscoveryServiceInitSpec;
import com.vmware.daas.cloneprep.model.cpe.discovery.Hosts;
import com.vmware.daas.cloneprep.model.cpe.discovery.Images;
import com.vmware.daas.cloneprep.model.cpe.discovery.Networks;
import com.vmware.daas.cloneprep.model.cpe.discovery.PhysicalGpuProfiles;
import com.vmware.daas.cloneprep.model.cpe.discovery.ResourceContainers;
import com.vmware.daas.cloneprep.model.cpe.discovery.StorageContainers;
import com.vmware.daas.cloneprep.model.cpe.discovery.VirtualGpuProfiles;
import com.vmware.daas.cloneprep.service.ClonePrepFault;
import com.vmware.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.vmware.daas.cloneprep.service.InitializationFault;
import com.vmware.daas.cloneprep.service.ProviderDiscoveryImpl;
import com.vmware.daas.cloneprep.service.ServiceFactory;
import com.vmware.daas.cloneprep.service.TemplateSpec;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Each endpoint looks up ProviderDiscoveryImpl from ServiceFactory per call, so the resource keeps
 * no state.
 */
@Path("discovery")
public class ProviderDiscoveryResource {

	/**
	 * Can fail with either an invalid-parameter fault or an initialization fault, and both reach
	 * the client.
	 */
	@POST
	@Path("service")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public void initialize(DiscoveryServiceInitSpec initSpec) throws ClonePrepInvalidParamFault, InitializationFault {
		// A void JAX-RS method sends an empty response on success, so the client only learns the
		// outcome from the status or a thrown fault.
		getProviderDiscovery().initialize(initSpec);
	}

	/**
	 * The URL segment is "resources", not "resourcecontainers", so clients must use that shorter
	 * path.
	 */
	@GET
	@Path("service/resources")
	@Produces(MediaType.APPLICATION_JSON)
	public ResourceContainers listResourceContainers() throws ClonePrepFault {
		return getProviderDiscovery().listResourceContainers();
	}


	/**
	 * This and the next three GETs take no input and return the service's wrapper object
	 * unchanged; a ClonePrepFault thrown by the service leaves the method without any handling
	 * here.
	 */
	@GET
	@Path("service/hosts")
	@Produces(MediaType.APPLICATION_JSON)
	public Hosts getHosts() throws ClonePrepFault {
		return getProviderDiscovery().getHosts();
	}

	@GET
	@Path("service/networks")
	@Produces(MediaType.APPLICATION_JSON)
	public Networks getNetworks() throws ClonePrepFault {
		return getProviderDiscovery().getNetworks();
	}

	@GET
	@Path("service/storages")
	@Produces(MediaType.APPLICATION_JSON)
	public StorageContainers getStorageContainers() throws ClonePrepFault {
		return getProviderDiscovery().getStorageContainers();
	}

	@GET
	@Path("service/images")
	@Produces(MediaType.APPLICATION_JSON)
	public Images getImages() throws ClonePrepFault {
		return getProviderDiscovery().getImages();
	}

	/**
	 * Both query parameters are optional, and either one arrives as null when it is left out of
	 * the URL.
	 */
	@GET
	@Path("service/vms")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public List<VmInfo> getVirtualMachines(@QueryParam("id") String id, @QueryParam("name") String name) throws ClonePrepInvalidParamFault, ClonePrepFault {
		// A fresh TemplateSpec is built on every request, so no values carry over between calls.
		TemplateSpec templateSpec = new TemplateSpec();
		// The raw query strings are stored without trimming or validation, so any checking is left
		// to the service call below.
		templateSpec.id = id;
		templateSpec.name = name;
		return getProviderDiscovery().getVirtualMachines(templateSpec);
	}

	@GET
	@Path("service/vgpuprofiles")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public VirtualGpuProfiles getVirtualGpuProfiles(@QueryParam("clusterId") String clusterId) throws ClonePrepInvalidParamFault, ClonePrepFault {
		// clusterId is null when the query parameter is absent, and it is passed on unchecked.
		return getProviderDiscovery().getVirtualGpuProfiles(clusterId);
	}

	/**
	 * The clusterId is handled the same way as for virtual GPU profiles: it is taken from the
	 * query string and passed to the service as is.
	 */
	@GET
	@Path("service/pgpuprofiles")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public PhysicalGpuProfiles getPhysicalGpuProfiles(@QueryParam("clusterId") String clusterId) throws ClonePrepInvalidParamFault, ClonePrepFault {
		return getProviderDiscovery().getPhysicalGpuProfiles(clusterId);
	}

	/**
	 * All endpoints go through this single lookup, so changing where the service comes from
	 * affects every route at once.
	 */
	private ProviderDiscoveryImpl getProviderDiscovery() {
		return ServiceFactory.getInstance().getProviderDiscovery();
	}

}
