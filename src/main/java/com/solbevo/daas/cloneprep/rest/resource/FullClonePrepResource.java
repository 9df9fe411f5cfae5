/*
 * Exposes the full-clone preparation service over HTTP as JAX-RS endpoints under "fullcloneprep",
 * binding JSON bodies to spec objects and forwarding them unchanged. Every endpoint fetches the
 * service from ServiceFactory on each call, so the resource holds no state of its own. Service
 * lifecycle calls (initialize, teardown) share one "service" path and differ only by HTTP method.
 * Clone and resource operations return a String from the service, and request endpoints read
 * progress, profiling or cancel by request id. Any ClonePrepFault from the service propagates to
 * the JAX-RS runtime unchanged.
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

/**
 * Every method path below is relative to this root, for example "fullcloneprep/clone/provision".
 */
@Path("fullcloneprep")
public class FullClonePrepResource {

	/**
	 * Returns the deserialized body as is, so the response shows how ResourcePrimingSpec binds
	 * from JSON and back.
	 */
	@PUT
	@Path("test")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ResourcePrimingSpec test(ResourcePrimingSpec primeSpec) {
		return primeSpec;
	}

	/**
	 * The body is bound but ignored; the reply is always the constant "test1".
	 */
	@PUT
	@Path("test1")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String test1(ResourcePrimingSpec primeSpec) {
		return "test1";
	}

	/**
	 * Declares a JSON body but takes no parameter, and always throws a ClonePrepFault with a
	 * RuntimeException cause, which shows how a fault reaches the client.
	 */
	@PUT
	@Path("testException")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ResourcePrimingSpec testException() throws ClonePrepFault {
		throw new ClonePrepFault("error test", new RuntimeException("cause"));
	}

	/**
	 * GET, POST and DELETE on "service" select version lookup, initialization and teardown.
	 */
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
	public void initialize(ClonePrepServiceInitSpec initSpec) throws ClonePrepFault {
		getCloneService().initialize(initSpec);
	}

	@DELETE
	@Path("service")
	public void teardown() {
		getCloneService().teardown();
	}

	@PUT
	@Path("/shutdownvc")
	@Consumes(MediaType.APPLICATION_JSON)
	public void shutdownVc(VcConfig.VcConnectionSpec vcSpec) {
		getCloneService().shutdownVc(vcSpec);
	}

	@PUT
	@Path("resource/prime")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String primeResources(ResourcePrimingSpec primeSpec) throws ClonePrepFault {
		// The second argument is null here and in every other service call that takes two
		// arguments in this class.
		return getCloneService().primeResources(primeSpec, null);
	}

	@PUT
	@Path("resource/unprime")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String unprimeResources(ResourcePrimingSpec unprimeSpec) throws ClonePrepFault {
		return getCloneService().unprimeResources(unprimeSpec, null);
	}

	@PUT
	@Path("clone/provision")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String provisionClones(CloneProvisioningSpec provisionSpec) throws ClonePrepFault {
		return getCloneService().provisionClones(provisionSpec, null);
	}

	@PUT
	@Path("clone/finalize")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String finalizeClones(CloneFinalizeSpec finalizeSpec) throws ClonePrepFault {
		return getCloneService().finalizeClones(finalizeSpec, null);
	}

	@PUT
	@Path("clone/activate")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String activateClones(CloneActivationSpec activationSpec) throws ClonePrepFault {
		return getCloneService().activateClones(activationSpec, null);
	}

	@PUT
	@Path("clone/shutdown")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String shutdownClones(CloneActivationSpec activationSpec) throws ClonePrepFault {
		return getCloneService().shutdownClones(activationSpec, null);
	}

	@PUT
	@Path("clone/poweroff")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String powerOffClones(CloneActivationSpec activationSpec) throws ClonePrepFault {
		return getCloneService().powerOffClones(activationSpec, null);
	}

	@PUT
	@Path("clone/restart")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String restartClones(CloneActivationSpec activationSpec) throws ClonePrepFault {
		return getCloneService().restartClones(activationSpec, null);
	}

	@PUT
	@Path("clone/resync")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String resyncClones(CloneResyncSpec resyncSpec) throws ClonePrepFault {
		return getCloneService().resyncClones(resyncSpec, null);
	}

	@PUT
	@Path("clone/delete")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String deleteClones(CloneDeleteSpec deleteSpec) throws ClonePrepFault {
		return getCloneService().deleteClones(deleteSpec, null);
	}

	/**
	 * Uses PUT rather than GET so the CloneInfoSpec filter can travel in the request body.
	 */
	@PUT
	@Path("clone/list")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public List<CloneInfo> listClones(CloneInfoSpec cloneInfoSpec) throws ClonePrepFault {
		return getCloneService().listClones(cloneInfoSpec);
	}

	@GET
	@Path("request/profiling/{requestId}")
	@Produces(MediaType.APPLICATION_JSON)
	public String getRequestProfiling(@PathParam("requestId") String requestId) throws ClonePrepFault {
		return getCloneService().getRequestProfiling(requestId);
	}

	/**
	 * Both query parameters are primitive ints, so when either is missing from the URL JAX-RS
	 * injects 0.
	 */
	@GET
	@Path("request/progress/{requestId}")
	@Produces(MediaType.APPLICATION_JSON)
	public RequestProgress getRequestProgress(@PathParam("requestId") String requestId, @QueryParam("hasVersion") int hasVersion, @QueryParam("waitTimeout") int waitTimeout) throws ClonePrepFault {
		RequestProgress progress = getCloneService().getRequestProgress(requestId, hasVersion, waitTimeout);
		return progress;

	}

	@GET
	@Path("request/progress")
	@Produces(MediaType.APPLICATION_JSON)
	public List<RequestProgress> getAllRequests() throws ClonePrepFault {
		// The service returns an array; it is converted to a List for the JSON response.
		RequestProgress[] progresses = getCloneService().getAllRequests();
		// A null array becomes an empty list, so the client receives [] rather than an empty body.
		if (progresses == null) {
			return new ArrayList<>();
		}
		// Arrays.asList gives a fixed-size view backed by the array rather than a copy.
		return Arrays.asList(progresses);
	}

	/**
	 * DELETE on a request id cancels that request and returns its RequestProgress.
	 */
	@DELETE
	@Path("request/{requestId}")
	@Produces(MediaType.APPLICATION_JSON)
	public RequestProgress cancelRequest(@PathParam("requestId") String requestId) throws ClonePrepFault {
		return getCloneService().cancelRequest(requestId);
	}

	/**
	 * POST carries the ProvisioningLimitsSpec in the body; the result is a map from String keys to
	 * Integer limits, as produced by the service's getProvisionLimits.
	 */
	@POST
	@Path("request/provisionLimits")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Map<String, Integer> getNgvcProvisionLimits(ProvisioningLimitsSpec requestSpec) throws ClonePrepFault {
		return getCloneService().getProvisionLimits(requestSpec);
	}

	/**
	 * Looked up on each request from the factory singleton; the resource keeps no reference of its
	 * own to the service.
	 */
	private ClonePrepService getCloneService() {
		return ServiceFactory.getInstance().getFullCloneService();
	}

	/**
	 * The body is bound as a raw String, not parsed JSON, and passed to the service as is.
	 */
	@PUT
	@Path("request/disableTasks")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public void disableBackgroundJobs(String tasks) throws ClonePrepFault {
		getCloneService().disableBackgroundTasks(tasks);
	}


	/**
	 * Takes the same raw String body as disableBackgroundJobs and forwards it to
	 * enableBackgroundTasks.
	 */
	@PUT
	@Path("request/enableTasks")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public void enableBackgroundJobs(String tasks) throws ClonePrepFault {
		getCloneService().enableBackgroundTasks(tasks);
	}
	/**
	 * Takes the same VcConnectionSpec body as shutdownVc, but returns the service's String result.
	 */
	@PUT
	@Path("resource/cleanupParents")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String cleanupParents(VcConfig.VcConnectionSpec vcSpec) throws ClonePrepFault {
		return getCloneService().cleanupParents(vcSpec, null);
	}

	@PUT
	@Path("clone/snapshot")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String createSnapshot(SnapshotSpec ssSpec) throws ClonePrepFault {
		return getCloneService().createSnapshot(ssSpec, null);
	}

	/**
	 * Tagging and untagging share TagResourcesSpec and differ only in the service method called.
	 */
	@PUT
	@Path("clone/tagresources")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String tagResources(TagResourcesSpec tagVmSpec) throws ClonePrepFault {
		return getCloneService().tagResources(tagVmSpec, null);
	}

	@PUT
	@Path("clone/untagresources")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String untagResources(TagResourcesSpec tagVmSpec) throws ClonePrepFault {
		return getCloneService().untagResources(tagVmSpec, null);
	}
}
