/*
 * Exposes the full-clone preparation service over JAX-RS under the fullcloneprep path, turning
 * each HTTP call into one call on the ClonePrepService that ServiceFactory returns. Each endpoint
 * deserializes its JSON spec, hands it to the service and returns the service's result unchanged.
 * All behaviour, validation and state live in the service; the resource itself keeps no fields.
 * The request endpoints let a client poll, profile or cancel work by requestId. A ClonePrepFault
 * thrown by the service propagates out of every method that declares it.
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

@Path("fullcloneprep")
public class FullClonePrepResource 
{   
    /**
     * Echoes the deserialized ResourcePrimingSpec back, so a client can check that its JSON
     * survives a round trip through the spec type.
     */
    @PUT // for testing
    @Path("test")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ResourcePrimingSpec test(ResourcePrimingSpec primeSpec) 
    {
        return primeSpec;
    }

    @PUT // for testing json payload
    @Path("test1")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String test1(ResourcePrimingSpec primeSpec) {
        // The body is still deserialized into the spec, so malformed JSON fails before this point,
        // but the spec itself is ignored.
        return "test1";
    }

    @PUT // for testing the fault response
    @Path("testException")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ResourcePrimingSpec testException() throws ClonePrepFault
    {
        // Always throws, with a RuntimeException as its cause, so a client can see how a
        // ClonePrepFault surfaces in the HTTP response.
        throw new ClonePrepFault("error test", new RuntimeException("cause"));
    }
 

    ///// service APIs
       
    @GET
    @Path("service") 
    @Produces(MediaType.APPLICATION_JSON)
    public String getVersion() {
        return getCloneService().getVersion();
    }

    /**
     * Shares the service path with getVersion and teardown, and the HTTP verb picks the action;
     * being void, it is answered with 204 No Content on success.
     */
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
        // Unlike the other service calls, teardown declares no ClonePrepFault, so only unchecked
        // exceptions can escape here.
        getCloneService().teardown();
    }
    
    @PUT // for shutting down the VC connection
    @Path("shutdownvc")
    @Consumes(MediaType.APPLICATION_JSON)
    public void shutdownVc(VcConfig.VcConnectionSpec vcSpec) {
        // Returns void, so a successful shutdown is answered with 204 No Content and no body.
        getCloneService().shutdownVc(vcSpec);
    }
    
    @PUT
    @Path("resource/prime")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String primeResources(ResourcePrimingSpec primeSpec) throws ClonePrepFault
    {
        // Every operation from here on passes null as the second service argument and returns the
        // service's String result as the response body unchanged; the clone endpoints below follow
        // the same pattern.
        return getCloneService().primeResources(primeSpec, null);  
    }

    @PUT
    @Path("resource/unprime")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String unprimeResources(ResourcePrimingSpec unprimeSpec) throws ClonePrepFault 
    {
        return getCloneService().unprimeResources(unprimeSpec, null);  
    }

    @PUT
    @Path("clone/provision")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String provisionClones(CloneProvisioningSpec provisionSpec) throws ClonePrepFault
    {
        return getCloneService().provisionClones(provisionSpec, null);
    }     

    @PUT
    @Path("clone/finalize")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String finalizeClones(CloneFinalizeSpec finalizeSpec) throws ClonePrepFault
    {
        return getCloneService().finalizeClones(finalizeSpec, null);
    }

    @PUT
    @Path("clone/activate")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String activateClones(CloneActivationSpec activationSpec) throws ClonePrepFault
    {
        return getCloneService().activateClones(activationSpec, null);
    }
    
    
    /**
     * Shutdown, poweroff and restart all reuse CloneActivationSpec and differ only in which
     * service method receives it.
     */
    @PUT
    @Path("clone/shutdown")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String shutdownClones(CloneActivationSpec activationSpec) throws ClonePrepFault
    {
    	return getCloneService().shutdownClones(activationSpec, null);
    }
    
    @PUT
    @Path("clone/poweroff")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String powerOffClones(CloneActivationSpec activationSpec) throws ClonePrepFault
    {
    	return getCloneService().powerOffClones(activationSpec, null);
    }
    
    @PUT
    @Path("clone/restart")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String restartClones(CloneActivationSpec activationSpec) throws ClonePrepFault
    {
    	return getCloneService().restartClones(activationSpec, null);
    }

    @PUT
    @Path("clone/resync")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String resyncClones(CloneResyncSpec resyncSpec) throws ClonePrepFault
    {
        return getCloneService().resyncClones(resyncSpec, null);
    }  
    
    @PUT
    @Path("clone/delete")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String deleteClones(CloneDeleteSpec deleteSpec) throws ClonePrepFault
    {
        return getCloneService().deleteClones(deleteSpec, null);
    }
    
    
    /**
     * Although it only lists, this is mapped to PUT so it can carry a CloneInfoSpec JSON body;
     * unlike the operations above, it takes no second argument and returns the CloneInfo list
     * directly.
     */
    @PUT
    @Path("clone/list")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<CloneInfo> listClones(CloneInfoSpec cloneInfoSpec) throws ClonePrepFault {
        return getCloneService().listClones(cloneInfoSpec);
    }
    
    // profile a request
    @GET
    @Path("request/profiling/{requestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public String getRequestProfiling(@PathParam("requestId") String requestId) throws ClonePrepFault {
        return getCloneService().getRequestProfiling(requestId);
    }

    // get the progress for a request
    @GET
    @Path("request/progress/{requestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public RequestProgress getRequestProgress(@PathParam("requestId") String requestId,
                                              @QueryParam("hasVersion") int hasVersion,
                                              @QueryParam("waitTimeout") int waitTimeout) throws ClonePrepFault 
    {
        // hasVersion and waitTimeout are primitive ints, so JAX-RS supplies 0 when a query
        // parameter is absent; both are forwarded without checks.
        RequestProgress progress = getCloneService().getRequestProgress(requestId, hasVersion, waitTimeout);
        return progress;
    }

    // return a list of current requests
    @GET
    @Path("request/progress")
    @Produces(MediaType.APPLICATION_JSON)
    public List<RequestProgress> getAllRequests() throws ClonePrepFault {
        RequestProgress[] progresses = getCloneService().getAllRequests();
        // A null array from the service becomes an empty list, so the client always gets a JSON
        // array: null gives [] and two entries give a two-element list.
        if (progresses == null) {
            return new ArrayList<RequestProgress>();
        } else {
            // Arrays.asList returns a fixed-size view backed by the service's array rather than a
            // copy.
            return Arrays.asList(progresses);
        }
    }  

    // cancel a request
    @DELETE
    @Path("request/{requestId}")
    @Produces(MediaType.APPLICATION_JSON)
    public RequestProgress cancelRequest(@PathParam("requestId") String requestId) throws ClonePrepFault 
    {
    	return getCloneService().cancelRequest(requestId);
    }  
    
    /**
     * Get provisioning limits for this device and sizing info.
     * @param requestSpec
     * @return Map containing clone profile -> Max instances limits.
     * @throws ClonePrepFault 
     */
    @POST
    @Path("request/provisionLimits") 
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Integer> getNgvcProvisionLimits(ProvisioningLimitsSpec requestSpec) throws ClonePrepFault {
        // Exposed as request/provisionLimits but delegates to getProvisionLimits; the map's keys
        // and values come straight from the service.
        return getCloneService().getProvisionLimits(requestSpec);
    }

    private ClonePrepService getCloneService() 
    {
        // Looks up the service from the factory singleton on every call instead of caching it, so
        // each request sees whatever instance the factory currently returns.
        return ServiceFactory.getInstance().getFullCloneService();
    }
    
    /**
     * Disable listed background jobs
     * @param tasks Comma separated names of task to disable
     * @throws ClonePrepFault
     */
    @PUT
    @Path("request/disableTasks")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void disableBackgroundJobs(String tasks) throws ClonePrepFault {
        // The raw request body is passed on as one String; this method does no comma splitting or
        // JSON parsing of it and leaves that to the service.
        getCloneService().disableBackgroundTasks(tasks);
    }
    
    /**
     * Enable listed background jobs
     * @param tasks Comma separated names of task to enable
     * @throws ClonePrepFault
     */
    @PUT
    @Path("request/enableTasks")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void enableBackgroundJobs(String tasks) throws ClonePrepFault {
        // Mirror of disableBackgroundJobs, with the same raw-String body handling.
        getCloneService().enableBackgroundTasks(tasks);
    }
    
    @PUT // clean up parent VMs for fullclone deployment
    @Path("resource/cleanupParents")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String cleanupParents(VcConfig.VcConnectionSpec vcSpec) throws ClonePrepFault {
        // Takes a VC connection spec rather than a clone spec, and returns the service's String
        // result like the other operations.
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
     * Tag and untag share TagResourcesSpec; only the service method called differs.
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
