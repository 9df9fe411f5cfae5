/*
 * Exposes the clone-preparation service over JAX-RS under the cloneprep path. It covers the
 * service lifecycle (version, initialize, teardown), resource priming, the clone lifecycle,
 * snapshots, tagging, background-task toggles and request tracking. Each handler forwards its body
 * to the ClonePrepService returned by the ServiceFactory singleton. The clone and resource
 * operations pass null as the service's second argument and return the service's string. The
 * request endpoints look up progress, profiling or cancellation by a requestId path parameter.
 * Three test endpoints echo the body, return a constant, or throw a fault.
 */
package com.vmware.daas.cloneprep.rest.resource;

import com.vmware.daas.cloneprep.service.CloneActivationSpec;
import com.vmware.daas.cloneprep.service.CloneDeleteSpec;
import com.vmware.daas.cloneprep.service.CloneFinalizeSpec;
import com.vmware.daas.cloneprep.service.CloneInfo;
import com.vmware.daas.cloneprep.service.CloneInfoSpec;
import com.vmware.daas.cloneprep.service.ClonePrepFault;
import com.vmware.daas.cloneprep.service.ClonePrepService;
import com.vmware.daas.cloneprep.service.ClonePrepServiceInitSpec;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.ProvisioningLimitsSpec;
import com.vmware.daas.cloneprep.service.RequestProgress;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.ServiceFactory;
import com.vmware.daas.cloneprep.service.SnapshotSpec;
import com.vmware.daas.cloneprep.service.TagResourcesSpec;
import com.vmware.daas.cloneprep.service.VcConfig;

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

/**
 * The class holds no fields, and every handler goes through getCloneService, so requests share
 * nothing but the factory-held service.
 */
@Path("cloneprep")
public class ClonePrepResource {

    /**
     * (for testing purpose)
     */
    @Path("test")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ResourcePrimingSpec test(ResourcePrimingSpec primeSpec) {
        // The deserialized spec is returned as is, which shows how ResourcePrimingSpec round-trips
        // through the JSON provider.
        return primeSpec;
    }

    /**
     * (for testing purpose)
     */
    @Path("test1")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String test1(ResourcePrimingSpec primeSpec) {
        // The body is deserialized but ignored, and the fixed string is returned.
        return "test1";
    }

    /**
     * (for testing purpose)
     */
    @Path("testException")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ResourcePrimingSpec testException() throws ClonePrepFault {
        // The fault always carries a nested RuntimeException cause, so the runtime's handling of a
        // ClonePrepFault with a cause can be observed.
        throw new ClonePrepFault("error test", new RuntimeException("cause"));
    }

    @Path("service")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String getVersion() {
        // The version string comes straight from the service.
        return getCloneService().getVersion();
    }

    @Path("service")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void initialize(ClonePrepServiceInitSpec initSpec) throws ClonePrepFault {
        // Unlike AdResource, a null spec is not special-cased here and is passed straight to the
        // service.
        getCloneService().initialize(initSpec);
    }

    @Path("service")
    @DELETE
    public void teardown() {
        // DELETE on service tears the service down; nothing here checks whether it was initialized
        // first.
        getCloneService().teardown();
    }

    @Path("shutdownvc")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public void shutdownVc(VcConfig.VcConnectionSpec vcSpec) {
        // No fault is declared, so any failure during the vCenter shutdown surfaces as an
        // unchecked exception.
        getCloneService().shutdownVc(vcSpec);
    }

    @Path("resource/prime")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String primeResources(ResourcePrimingSpec primeSpec) throws ClonePrepFault {
        // This and the following resource and clone operations pass null as the service's second
        // argument, so a REST caller has no way to supply that value.
        return getCloneService().primeResources(primeSpec, null);
    }

    @Path("resource/unprime")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String unprimeResources(ResourcePrimingSpec unprimeSpec) throws ClonePrepFault {
        // Unpriming takes the same ResourcePrimingSpec body as priming; only the endpoint decides
        // which way the service acts.
        return getCloneService().unprimeResources(unprimeSpec, null);
    }

    @Path("clone/provision")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String provisionClones(CloneProvisioningSpec provisionSpec) throws ClonePrepFault {
        // The provisioning spec goes to the service unchanged, and the string the service returns
        // is the whole response.
        return getCloneService().provisionClones(provisionSpec, null);
    }

    @Path("clone/finalize")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String finalizeClones(CloneFinalizeSpec finalizeSpec) throws ClonePrepFault {
        // Finalize has its own spec type, separate from the activation spec used by the power
        // operations below.
        return getCloneService().finalizeClones(finalizeSpec, null);
    }

    @Path("clone/activate")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String activateClones(CloneActivationSpec activationSpec) throws ClonePrepFault {
        // Activate, shutdown, power-off and restart all take CloneActivationSpec, so the same body
        // shape selects the clones for each, and only the path picks the action.
        return getCloneService().activateClones(activationSpec, null);
    }

    @Path("clone/shutdown")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String shutdownClones(CloneActivationSpec activationSpec) throws ClonePrepFault {
        return getCloneService().shutdownClones(activationSpec, null);
    }

    @Path("clone/poweroff")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String powerOffClones(CloneActivationSpec activationSpec) throws ClonePrepFault {
        return getCloneService().powerOffClones(activationSpec, null);
    }

    @Path("clone/restart")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String restartClones(CloneActivationSpec activationSpec) throws ClonePrepFault {
        return getCloneService().restartClones(activationSpec, null);
    }

    @Path("clone/resync")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String resyncClones(CloneResyncSpec resyncSpec) throws ClonePrepFault {
        // Resync and delete each have a dedicated spec type and otherwise follow the same
        // null-argument, string-result pattern.
        return getCloneService().resyncClones(resyncSpec, null);
    }

    @Path("clone/delete")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String deleteClones(CloneDeleteSpec deleteSpec) throws ClonePrepFault {
        return getCloneService().deleteClones(deleteSpec, null);
    }

    @Path("clone/list")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<CloneInfo> listClones(CloneInfoSpec cloneInfoSpec) throws ClonePrepFault {
        // The service's list is returned directly, without the null-to-empty guard used by
        // getAllRequests.
        return getCloneService().listClones(cloneInfoSpec);
    }

    @Path("request/profiling/{requestId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String getRequestProfiling(@PathParam("requestId") String requestId) throws ClonePrepFault {
        // Profiling data is returned as the service's string for the given requestId.
        return getCloneService().getRequestProfiling(requestId);
    }

    @Path("request/progress/{requestId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public RequestProgress getRequestProgress(@PathParam("requestId") String requestId,
                                              @QueryParam("hasVersion") int hasVersion,
                                              @QueryParam("waitTimeout") int waitTimeout) throws ClonePrepFault {
        // If hasVersion or waitTimeout is omitted, JAX-RS binds it to 0. Both values are passed
        // unchanged, so what a zero version or zero timeout means is left to the service.
        RequestProgress progress = getCloneService().getRequestProgress(requestId, hasVersion, waitTimeout);
        return progress;
    }

    @Path("request/progress")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<RequestProgress> getAllRequests() throws ClonePrepFault {
        RequestProgress[] progresses =  getCloneService().getAllRequests();
        // A null array from the service becomes an empty list, so the response is always a JSON
        // array.
        if(progresses == null) {
            return new ArrayList<>();
        }
        // Arrays.asList wraps the array in a fixed-size list view without copying it.
        return Arrays.asList(progresses);
     }

    @Path("request/{requestId}")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public RequestProgress cancelRequest(@PathParam("requestId") String requestId) throws ClonePrepFault {
        // Cancellation returns the RequestProgress the service reports for the cancelled request.
        return getCloneService().cancelRequest(requestId);
    }

    @Path("request/provisionLimits")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Integer> getNgvcProvisionLimits(ProvisioningLimitsSpec requestSpec) throws ClonePrepFault {
        // POST lets the limits spec travel in a body. The returned map of String keys to Integer
        // values serializes as a JSON object.
        return getCloneService().getProvisionLimits(requestSpec);
    }

    private ClonePrepService getCloneService() {
        // As in AdResource, the service is fetched from the factory on each call instead of being
        // cached.
        return ServiceFactory.getInstance().getCloneService();
    }

    @Path("request/disableTasks")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void disableBackgroundJobs(String tasks) throws ClonePrepFault {
        // The whole request body is bound to one String and forwarded untouched. The service
        // interprets which tasks it names.
        getCloneService().disableBackgroundTasks(tasks);
    }

    @Path("request/enableTasks")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void enableBackgroundJobs(String tasks) throws ClonePrepFault {
        // This mirrors disableBackgroundJobs and takes the same raw String body.
        getCloneService().enableBackgroundTasks(tasks);
    }

    @Path("resource/cleanupParents")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String cleanupParents(VcConfig.VcConnectionSpec vcSpec) throws ClonePrepFault {
        // Cleanup of parents is driven by a vCenter connection spec alone, with null as the second
        // argument like the other operations.
        return getCloneService().cleanupParents(vcSpec, null);
    }

    @Path("clone/snapshot")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String createSnapshot(SnapshotSpec ssSpec) throws ClonePrepFault {
        // The snapshot spec is forwarded with null as the second argument, and the service's
        // string is returned.
        return getCloneService().createSnapshot(ssSpec, null);
    }

    @Path("clone/tagresources")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String tagResources(TagResourcesSpec tagVmSpec) throws ClonePrepFault {
        // Tagging and untagging share TagResourcesSpec, so one body shape serves both directions.
        return getCloneService().tagResources(tagVmSpec, null);
    }

    @Path("clone/untagresources")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String untagResources(TagResourcesSpec tagVmSpec) throws ClonePrepFault {
        // Untagging reuses the tagging spec type and the same call shape as tagResources.
        return getCloneService().untagResources(tagVmSpec, null);
    }
}
