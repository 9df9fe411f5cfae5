/*
 * Exposes the common provisioning engine over HTTP as a thin pass-through: each endpoint takes its
 * JSON body or path and query values, fetches CommonProvisioningService through ServiceFactory,
 * and returns the service's result as the response with no change. The class has no fields and
 * keeps nothing between requests, so all state lives behind the service. The service and provider
 * paths set up and shut down the engine, the resource and clone paths start operations from a
 * spec, and the request paths read profiling or progress or cancel work by request id. Faults
 * thrown by the service are not caught here and leave each method unchanged.
 */
package com.vmware.daas.cloneprep.rest.resource;

import com.vmware.daas.cloneprep.lib.CommonProvisioningService;
import com.vmware.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.vmware.daas.cloneprep.model.cpe.CloneRefreshSpec;
import com.vmware.daas.cloneprep.model.cpe.CpeInitSpec;
import com.vmware.daas.cloneprep.model.cpe.ProviderConfig;
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.service.CloneFinalizeSpec;
import com.vmware.daas.cloneprep.service.ClonePrepFault;
import com.vmware.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.RequestProgress;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * JAX-RS resource under "cpe" that mirrors the "cloneprep" request lifecycle, backed by
 * CommonProvisioningService. Power operations take a ClonePowerSpec, and poweron, refresh and
 * reset exist only here.
 */
@Path("cpe")
public class CommonProvisioningResource {

    /**
     * POST with a JSON CpeInitSpec body. Because the method returns void, JAX-RS answers a
     * successful call with 204 No Content.
     */
    @POST
    @Path("service")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void initialize(CpeInitSpec initSpec)
        throws ClonePrepFault {
        getCommonProvisioningService().initialize(initSpec);
    }

    @DELETE
    @Path("service")
    public void teardown() {
        // DELETE on "service" tears down the whole service, whereas PUT provider/shutdown acts on
        // a single provider spec.
        getCommonProvisioningService().teardown();
    }

    /**
     * This method shares its Java name with the DELETE method above but is a separate overload.
     * JAX-RS routes between them by HTTP method and path, not by Java signature.
     */
    @PUT
    @Path("provider/shutdown")
    public void teardown(ProviderConfig.ProviderConnectionSpec providerConnectionSpec) throws ClonePrepInvalidParamFault {
    	// Only ClonePrepInvalidParamFault is declared here, unlike the other endpoints, which
    	// declare ClonePrepFault.
    	getCommonProvisioningService().shutdownProvider(providerConnectionSpec);
    }

    @PUT
    @Path("resource/prime")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String primeResources(ResourcePrimingSpec primeSpec)
        throws ClonePrepFault {
        // Only the spec comes from the request; the second service argument is null for every
        // long-running operation in this class.
        return getCommonProvisioningService().primeResources(primeSpec, null);
    }

    /**
     * Unpriming takes the same ResourcePrimingSpec type as priming, so one JSON shape serves both
     * directions.
     */
    @PUT
    @Path("resource/unprime")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String unprimeResources(ResourcePrimingSpec unprimeSpec)
        throws ClonePrepFault {
        return getCommonProvisioningService().unprimeResources(unprimeSpec, null);
    }

    /**
     * Provisioning is the only clone operation that takes a CloneProvisioningSpec, and the
     * service's String result is returned to the caller as is.
     */
    @PUT
    @Path("clone/provision")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String provisionClones(CloneProvisioningSpec provisionSpec)
        throws ClonePrepFault {
        return getCommonProvisioningService().provisionClones(provisionSpec, null);
    }

    /**
     * Poweron, poweroff, shutdown and restart all take a ClonePowerSpec and differ only in which
     * service method they call. A body that is valid for one of them is valid JSON for all four.
     */
    @PUT
    @Path("clone/poweron")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String powerOnClones(ClonePowerSpec powerSpec)
        throws ClonePrepFault {
        return getCommonProvisioningService().powerOnClones(powerSpec, null);
    }

    @PUT
    @Path("clone/poweroff")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String powerOffClones(ClonePowerSpec powerSpec)
        throws ClonePrepFault {
        return getCommonProvisioningService().powerOffClones(powerSpec, null);
    }

    /**
     * This endpoint acts on clones from a ClonePowerSpec, unlike PUT provider/shutdown, which acts
     * on a provider connection.
     */
    @PUT
    @Path("clone/shutdown")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String shutdownClones(ClonePowerSpec powerSpec)
        throws ClonePrepFault {
        return getCommonProvisioningService().shutdownClones(powerSpec, null);
    }

    @PUT
    @Path("clone/restart")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String restartClones(ClonePowerSpec powerSpec)
        throws ClonePrepFault {
        return getCommonProvisioningService().restartClones(powerSpec, null);
    }

    /**
     * Deletion uses PUT with a CloneDeleteSpec body. HTTP DELETE is used here only for the service
     * itself and for a single request by id.
     */
    @PUT
    @Path("clone/delete")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String deleteClones(CloneDeleteSpec deleteSpec)
        throws ClonePrepFault {
        return getCommonProvisioningService().deleteClones(deleteSpec, null);
    }

    /**
     * Finalize, refresh and resync each take their own spec type but follow the same pattern as
     * the other clone endpoints.
     */
    @PUT
    @Path("clone/finalize")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String finalizeClones(CloneFinalizeSpec finalizeSpec)
        throws ClonePrepFault {
        return getCommonProvisioningService().finalizeClones(finalizeSpec, null);
    }

    @PUT
    @Path("clone/refresh")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String refreshClones(CloneRefreshSpec refreshSpec)
        throws ClonePrepFault {
        return getCommonProvisioningService().refreshClones(refreshSpec, null);
    }

    @PUT
    @Path("clone/resync")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String resyncClones(CloneResyncSpec resyncSpec)
        throws ClonePrepFault {
        return getCommonProvisioningService().resyncClones(resyncSpec, null);
    }

    @PUT
    @Path("clone/reset")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String resetClones(ClonePowerSpec resetSpec)
        throws ClonePrepFault {
        // Reset reuses ClonePowerSpec, the same spec type used by the power operations.
        return getCommonProvisioningService().resetClones(resetSpec, null);
    }

    /**
     * The requestId comes from the path, and the service's String is returned with no null check
     * here.
     */
    @GET
    @Path("request/profiling/{requestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getRequestProfiling(@PathParam("requestId") String requestId)
        throws ClonePrepFault {
        return getCommonProvisioningService().getRequestProfiling(requestId);
    }

    /**
     * Omitted hasVersion or waitTimeout query parameters reach the service as 0, because they bind
     * to primitive ints.
     */
    @GET
    @Path("request/progress/{requestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public RequestProgress getRequestProgress(
            @PathParam("requestId") String requestId,
            @QueryParam("hasVersion") int hasVersion,
            @QueryParam("waitTimeout") int waitTimeout)
            throws ClonePrepFault {
        // This method does no range check on hasVersion or waitTimeout. For example,
        // ?waitTimeout=-5 reaches the service as -5.
        RequestProgress progress = getCommonProvisioningService().getRequestProgress(requestId, hasVersion, waitTimeout);
        return progress;
    }

    @GET
    @Path("request/progress")
    @Produces(MediaType.APPLICATION_JSON)
    public List<RequestProgress> getAllRequests()
    		throws ClonePrepFault {
        RequestProgress[] progresses = getCommonProvisioningService().getAllRequests();
        // A null result is turned into an empty list, so the JSON reply is an empty array rather
        // than null.
        if (progresses == null) {
        	// A new ArrayList is built on each call, so callers who receive an empty result share
        	// no list object.
        	return new ArrayList<RequestProgress>();
        } else {
        	// Arrays.asList gives a fixed-size view over the service's array, not a copy.
        	return Arrays.asList(progresses);
        }
    }

    /**
     * Cancelling returns the RequestProgress that the service gives back, whereas DELETE on
     * service returns no body.
     */
    @DELETE
    @Path("request/{requestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public RequestProgress cancelRequest(@PathParam("requestId") String requestId)
        throws ClonePrepFault {
        return getCommonProvisioningService().cancelRequest(requestId);
    }

    /**
     * Looked up from the ServiceFactory singleton on every call; the resource holds no service
     * reference.
     */
    private CommonProvisioningService getCommonProvisioningService() {
        // Because the lookup runs on every request, each call uses whichever service the factory
        // returns at that moment.
        return ServiceFactory.getInstance().getCommonProvisioningService();
    }
}
