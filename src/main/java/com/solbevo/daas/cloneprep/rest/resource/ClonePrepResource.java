/*
 * Publishes clone-preparation operations under the "cloneprep" REST path, each handler delegating
 * directly to the ClonePrepService that getCloneService obtains from ServiceFactory. The "service"
 * path carries the lifecycle: POST initializes, GET returns the version and DELETE tears down.
 * Work handlers for priming, provisioning, power actions, resync, deletion, snapshots and tagging
 * take a JSON spec, call the matching service method with null as the second argument and return
 * the service's String unchanged. A separate "request" group reads progress or profiling by
 * requestId, lists or cancels requests, fetches provisioning limits and turns background tasks on
 * or off. The class holds no state of its own.
 */
package com.solbevo.daas.cloneprep.rest.resource;

import com.solbevo.daas.cloneprep.service.CloneActivationSpec;
import com.solbevo.daas.cloneprep.service.CloneDeleteSpec;
import com.solbevo.daas.cloneprep.service.CloneFinalizeSpec;
import com.solbevo.daas.cloneprep.service.CloneInfo;
import com.solbevo.daas.cloneprep.service.CloneInfoSpec;
import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.daas.cloneprep.service.ClonePrepService;
import com.solbevo.daas.cloneprep.service.ClonePrepServiceInitSpec;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.CloneResyncSpec;
import com.solbevo.daas.cloneprep.service.ProvisioningLimitsSpec;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.service.ServiceFactory;
import com.solbevo.daas.cloneprep.service.SnapshotSpec;
import com.solbevo.daas.cloneprep.service.TagResourcesSpec;
import com.solbevo.daas.cloneprep.service.VcConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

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

@Path("cloneprep")
public class ClonePrepResource {

    @PUT
    @Path("test")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ResourcePrimingSpec test(ResourcePrimingSpec primeSpec) {
        // Returns the deserialized body as received, so a round trip exercises JSON mapping of
        // ResourcePrimingSpec without touching the service.
        return primeSpec;
    }

    @PUT
    @Path("test1")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String test1(ResourcePrimingSpec primeSpec) {
        // The body is deserialized but ignored; the reply is always the constant "test1".
        return "test1";
    }

    @PUT
    @Path("testException")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ResourcePrimingSpec testException()
        throws ClonePrepFault {
        // Takes no body and always throws ClonePrepFault with a RuntimeException cause, so the
        // runtime's fault handling is exercised without reaching the service.
        throw new ClonePrepFault("error test", new RuntimeException("cause"));
    }

    @GET
    @Path("service")
    @Produces(MediaType.APPLICATION_JSON)
    public String getVersion() {
        return getCloneService().getVersion();
    }

    @POST
    @Path("service")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void initialize(ClonePrepServiceInitSpec initSpec)
        throws ClonePrepFault {
        // initSpec is passed as received, even when null; unlike the AD resource, there is no
        // no-argument fallback.
        getCloneService().initialize(initSpec);
    }

    @DELETE
    @Path("service")
    public void teardown() {
        // teardown declares no checked exception, so a failure here can surface only as an
        // unchecked exception.
        getCloneService().teardown();
    }

    @PUT
    @Path("shutdownvc")
    @Consumes(MediaType.APPLICATION_JSON)
    public void shutdownVc(VcConfig.VcConnectionSpec vcSpec) {
        // Acts on the single connection described by the spec rather than on the whole service,
        // and declares no checked exception.
        getCloneService().shutdownVc(vcSpec);
    }

    @PUT
    @Path("resource/prime")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String primeResources(ResourcePrimingSpec primeSpec)
        throws ClonePrepFault {
        // The second argument is null for every call this REST layer makes; unprime below follows
        // the same pattern with the same spec type.
        return getCloneService().primeResources(primeSpec, null);
    }

    @PUT
    @Path("resource/unprime")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String unprimeResources(ResourcePrimingSpec unprimeSpec)
        throws ClonePrepFault {
        return getCloneService().unprimeResources(unprimeSpec, null);
    }

    @PUT
    @Path("clone/provision")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String provisionClones(CloneProvisioningSpec provisionSpec)
        throws ClonePrepFault {
        // As in every work handler here, the service's String is returned without inspection.
        return getCloneService().provisionClones(provisionSpec, null);
    }

    @PUT
    @Path("clone/finalize")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String finalizeClones(CloneFinalizeSpec finalizeSpec)
        throws ClonePrepFault {
        return getCloneService().finalizeClones(finalizeSpec, null);
    }

    @PUT
    @Path("clone/activate")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String activateClones(CloneActivationSpec activationSpec)
        throws ClonePrepFault {
        // Activate, shutdown, power-off and restart all accept CloneActivationSpec and differ only
        // in the service method they call.
        return getCloneService().activateClones(activationSpec, null);
    }

    @PUT
    @Path("clone/shutdown")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String shutdownClones(CloneActivationSpec activationSpec)
        throws ClonePrepFault {
        return getCloneService().shutdownClones(activationSpec, null);
    }

    @PUT
    @Path("clone/poweroff")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String powerOffClones(CloneActivationSpec activationSpec)
        throws ClonePrepFault {
        return getCloneService().powerOffClones(activationSpec, null);
    }

    @PUT
    @Path("clone/restart")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String restartClones(CloneActivationSpec activationSpec)
        throws ClonePrepFault {
        return getCloneService().restartClones(activationSpec, null);
    }

    @PUT
    @Path("clone/resync")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String resyncClones(CloneResyncSpec resyncSpec)
        throws ClonePrepFault {
        return getCloneService().resyncClones(resyncSpec, null);
    }

    @PUT
    @Path("clone/delete")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String deleteClones(CloneDeleteSpec deleteSpec)
        throws ClonePrepFault {
        return getCloneService().deleteClones(deleteSpec, null);
    }

    @PUT
    @Path("clone/list")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<CloneInfo> listClones(CloneInfoSpec cloneInfoSpec)
        throws ClonePrepFault {
        // Listing is the one clone call without the trailing null argument, and it returns the
        // service's list directly.
        return getCloneService().listClones(cloneInfoSpec);
    }

    @GET
    @Path("request/profiling/{requestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getRequestProfiling(@PathParam("requestId") String requestId)
        throws ClonePrepFault {
        // The requestId path segment is forwarded as text without any check in this layer.
        return getCloneService().getRequestProfiling(requestId);
    }

    @GET
    @Path("request/progress/{requestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public RequestProgress getRequestProgress(
            @PathParam("requestId") String requestId,
            @QueryParam("hasVersion") int hasVersion,
            @QueryParam("waitTimeout") int waitTimeout)
            throws ClonePrepFault {
        // Missing hasVersion or waitTimeout query parameters bind to 0 because they are primitive
        // ints; for example, GET request/progress/abc calls getRequestProgress("abc", 0, 0).
        RequestProgress progress = getCloneService().getRequestProgress(requestId, hasVersion, waitTimeout);
        return progress;
    }

    @GET
    @Path("request/progress")
    @Produces(MediaType.APPLICATION_JSON)
    public List<RequestProgress> getAllRequests()
    		throws ClonePrepFault {
        RequestProgress[] progresses = getCloneService().getAllRequests();
        // A null array from the service becomes an empty list, so the response is [] rather than
        // null.
        if (progresses == null) {
        	return new ArrayList<RequestProgress>();
        } else {
        	// Arrays.asList wraps the array as a fixed-size list backed by it, without copying the
        	// elements.
        	return Arrays.asList(progresses);
        }
    }

    @DELETE
    @Path("request/{requestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public RequestProgress cancelRequest(@PathParam("requestId") String requestId)
        throws ClonePrepFault {
        // Cancellation answers with a RequestProgress, the same type that the progress lookups
        // return.
        return getCloneService().cancelRequest(requestId);
    }

    @POST
    @Path("request/provisionLimits")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String,Integer> getNgvcProvisionLimits(ProvisioningLimitsSpec requestSpec) throws ClonePrepFault {
    	// Limits are read through POST with a ProvisioningLimitsSpec body, and the
    	// String-to-Integer map is serialized as a JSON object.
    	return getCloneService().getProvisionLimits(requestSpec);
    }

    private ClonePrepService getCloneService() {
        // Looked up on each call instead of being stored in a field.
        return ServiceFactory.getInstance().getCloneService();
    }
    
    @PUT
    @Path("request/disableTasks")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void disableBackgroundJobs(String tasks) throws ClonePrepFault {
        // The body is taken as a raw String and forwarded unparsed; enableBackgroundJobs sends the
        // same kind of string to the opposite service method.
        getCloneService().disableBackgroundTasks(tasks);
    }

    @PUT
    @Path("request/enableTasks")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void enableBackgroundJobs(String tasks) throws ClonePrepFault {
        getCloneService().enableBackgroundTasks(tasks);
    }

    @PUT
    @Path("resource/cleanupParents")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String cleanupParents(VcConfig.VcConnectionSpec vcSpec) throws ClonePrepFault {
        // Needs only a connection spec and follows the same null-second-argument, String-result
        // pattern as the clone handlers.
        return getCloneService().cleanupParents(vcSpec, null);
    }


    @PUT
    @Path("clone/snapshot")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String createSnapshot(SnapshotSpec ssSpec)
        throws ClonePrepFault {
        // Snapshot creation follows the same pattern: the spec goes through with a null second
        // argument and the String comes back unchanged.
        return getCloneService().createSnapshot(ssSpec, null);
    }

    @PUT
    @Path("clone/tagresources")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String tagResources(TagResourcesSpec tagVmSpec)
        throws ClonePrepFault {
        // Tagging and untagging share TagResourcesSpec, so the same request body can be sent to
        // either endpoint.
        return getCloneService().tagResources(tagVmSpec, null);
    }

    @PUT
    @Path("clone/untagresources")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String untagResources(TagResourcesSpec tagVmSpec)
        throws ClonePrepFault {
        return getCloneService().untagResources(tagVmSpec, null);
    }
}
