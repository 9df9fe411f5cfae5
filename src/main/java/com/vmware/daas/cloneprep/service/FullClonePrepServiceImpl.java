/*
 * Serves clone-preparation calls for full clones, on top of ClonePrepVcServiceImpl. The provision,
 * power-on, shutdown, power-off, restart and delete operations each follow the same order:
 * checkInit, validate the spec, get a Request from the RequestManager singleton, wrap the spec in
 * a workflow task, hand both to runRequest with the caller's listener, then return the request id
 * as the caller's handle. Operations with no full-clone meaning throw UnsupportedOperationFault at
 * once. Provision limits are computed inline and returned directly, and the background-task
 * switches change the shared BackgroundJobsConfig singleton.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;
import com.vmware.daas.cloneprep.calc.ProvisioningLimitsCalculator;
import com.vmware.daas.cloneprep.common.BackgroundJobsConfig;
import com.vmware.daas.cloneprep.common.BackgroundTask;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.FaultUtil;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.workflowengine.ClonePowerOperationType;
import com.vmware.daas.cloneprep.workflowengine.ClonesPowerOperationTask;
import com.vmware.daas.cloneprep.workflowengine.DeleteClonesTask;
import com.vmware.daas.cloneprep.workflowengine.ProvisionFullClonesTask;
import com.vmware.daas.cloneprep.workflowengine.UnprimeCleanupTask;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

@VmodlOmit
public class FullClonePrepServiceImpl extends ClonePrepVcServiceImpl implements ClonePrepService {
   private final static CPLogger logger = new CPLogger(FullClonePrepServiceImpl.class);

	@Override
	public String primeResources(ResourcePrimingSpec primingSpec, RequestProgressListener rpListener)
			throws ClonePrepInvalidParamFault, ClonePrepFault {
		// Thrown before checkInit or any validation, so the caller gets this fault whatever state
		// the service is in and whatever the spec holds.
		throw new UnsupportedOperationFault("Priming is unsupported for Full Clones");
	}

	@Override
	public String unprimeResources(ResourcePrimingSpec unprimingSpec, RequestProgressListener rpListener)
			throws ClonePrepInvalidParamFault, ClonePrepFault {
		// Only the unprime cleanup is run for full clones; unpriming itself stays unsupported
	    try {
	    // The cleanup runs only when a template spec is present and its unprimeCleanup flag is
	    // set. A null templateSpec or a false flag skips straight to the unsupported fault below.
	    // A null unprimingSpec raises a NullPointerException here, and the catch converts it.
	    if (unprimingSpec.templateSpec != null && unprimingSpec.templateSpec.unprimeCleanup) {
	     checkInit();
         // Validate user specified content
         ClonePrepInputValidator.validate(unprimingSpec.templateSpec);
         // Registered as an UNPRIME request named unprimeCleanup. Its id is only logged, because
         // this method has no path that returns it.
         Request request = RequestManager.getInstance().createNewRequest("unprimeCleanup", RequestType.UNPRIME);
         Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("unprimeCleanup() invoked.  Assigned RequestID: {}", request.getRequestId());
            UnprimeCleanupTask unprimeCleanupTask = new UnprimeCleanupTask(request, unprimingSpec);
            RequestManager.getInstance().runRequest(request, unprimeCleanupTask, rpListener);
	    }
	    }catch(Exception e) {
	        logger.error("Failed to run unprimeCleanup", e);
	        throw FaultUtil.toCPFault(e);  
	    }
		// Reached both after a cleanup has been handed to runRequest and when none was run.
		// Callers therefore get either the converted fault or this one, never a request id, so a
		// cleanup can only be followed through rpListener.
		throw new UnsupportedOperationFault("Unpriming is unsupported for Full Clones");
	}

	@Override
	public String provisionClones(CloneProvisioningSpec provisionSpec,
	        RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {
        // checkInit comes first, so an uninitialized service fails before validation or any
        // request bookkeeping. Every exception raised in this block, validation failures included,
        // passes through FaultUtil.toCPFault before reaching the caller.
        try {
            checkInit();
            // Validate user specified content
            ClonePrepInputValidator.validate(provisionSpec, true);
            // The request is created only after validation passes, so a rejected spec never
            // consumes a request id. The name and RequestType label the request.
            Request request = RequestManager.getInstance().createNewRequest("provisionFullClones", RequestType.PROVISION);
            Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("provisionClones() invoked.  Assigned RequestID: {}", request.getRequestId());
            ProvisionFullClonesTask provisionTask = new ProvisionFullClonesTask(request, provisionSpec);
            // rpListener goes to runRequest together with the task. The id returned next is what
            // the caller uses to match this submission.
            RequestManager.getInstance().runRequest(request, provisionTask, rpListener);
            return request.getRequestId();
        } catch (Exception e) {
            logger.error("Failed to provisionClones", e);
            throw FaultUtil.toCPFault(e);
        }
	}

	@Override
	public String finalizeClones(CloneFinalizeSpec finalizeSpec, RequestProgressListener rpListener)
			throws ClonePrepInvalidParamFault, ClonePrepFault {
		throw new UnsupportedOperationFault("Finalize is unsupported for Full Clones");

	}

	@Override
	public String activateClones(CloneActivationSpec activateSpec,
                                    RequestProgressListener rpListener) throws ClonePrepInvalidParamFault, ClonePrepFault {
        try {
            checkInit();
            // Validate user specified content
            ClonePrepInputValidator.validate(activateSpec);
            Request request = RequestManager.getInstance().createNewRequest("activateFullClones", RequestType.ACTIVATE);
            Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("activateClones() invoked.  Assigned RequestID: {}", request.getRequestId());
            // Activation maps to the POWERON operation. shutdownClones, powerOffClones and
            // restartClones reuse ClonesPowerOperationTask with SHUTDOWN, POWEROFF and REBOOT, so
            // these four methods differ only in operation type, request name, RequestType and log
            // text.
            ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activateSpec, ClonePowerOperationType.POWERON);
            RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);
            return request.getRequestId();
        } catch (Exception e) {
            logger.error("Failed to provisionClones", e);
            throw FaultUtil.toCPFault(e);
        }
	}

	@Override
	public String shutdownClones(CloneActivationSpec activationSpec, RequestProgressListener rpListener)
			throws ClonePrepInvalidParamFault, ClonePrepFault {
        try {
            checkInit();
            // Validate user specified content
            ClonePrepInputValidator.validate(activationSpec);
            Request request = RequestManager.getInstance().createNewRequest("shutdownFullClones", RequestType.SHUTDOWN);
            Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("shutdownClones() invoked.  Assigned RequestID: {}", request.getRequestId());
            ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activationSpec,
                    ClonePowerOperationType.SHUTDOWN);
            RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);
            return request.getRequestId();
        } catch (Exception e) {
            logger.error("Failed to shutdown Clones", e);
            throw FaultUtil.toCPFault(e);
        }
	}

	@Override
	public String powerOffClones(CloneActivationSpec activationSpec, RequestProgressListener rpListener)
			throws ClonePrepInvalidParamFault, ClonePrepFault {
        try {
            checkInit();
            // Validate user specified content
            ClonePrepInputValidator.validate(activationSpec);
            Request request = RequestManager.getInstance().createNewRequest("powerOffFullClones", RequestType.POWEROFF);
            Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("powerOffClones() invoked.  Assigned RequestID: {}", request.getRequestId());
            ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activationSpec,
                    ClonePowerOperationType.POWEROFF);
            RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);
            return request.getRequestId();
        } catch (Exception e) {
            logger.error("Failed to powerOff Clones", e);
            throw FaultUtil.toCPFault(e);
        }
	}

	@Override
	public String restartClones(CloneActivationSpec activationSpec, RequestProgressListener rpListener)
			throws ClonePrepInvalidParamFault, ClonePrepFault {
        try {
            checkInit();
            // Validate user specified content
            ClonePrepInputValidator.validate(activationSpec);
            Request request = RequestManager.getInstance().createNewRequest("restartFullClones", RequestType.RESTART);
            Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("restartClones() invoked.  Assigned RequestID: {}", request.getRequestId());
            // A RESTART request runs the REBOOT power operation type.
            ClonesPowerOperationTask powerOpTask = new ClonesPowerOperationTask(request, activationSpec,
                    ClonePowerOperationType.REBOOT);
            RequestManager.getInstance().runRequest(request, powerOpTask, rpListener);
            return request.getRequestId();
        } catch (Exception e) {
            logger.error("Failed to restart Clones", e);
            throw FaultUtil.toCPFault(e);
        }
	}

	@Override
	public String resyncClones(CloneResyncSpec resyncSpec, RequestProgressListener rpListener)
			throws ClonePrepInvalidParamFault, ClonePrepFault {
		throw new UnsupportedOperationFault("Resync is unsupported for Full Clones");
	}

	@Override
	public String deleteClones(CloneDeleteSpec deleteSpec, RequestProgressListener rpListener)
			throws ClonePrepInvalidParamFault, ClonePrepFault {
        try {
            checkInit();
            // Validate user specified content
            ClonePrepInputValidator.validate(deleteSpec);
            Request request = RequestManager.getInstance().createNewRequest("deleteFullClones", RequestType.DELETE);
            Assert.notNull(request, "Null request returned by RequestManager");
            logger.info("deleteClones() invoked.  Assigned RequestID: {}", request.getRequestId());
            // Deletion uses its own task class, which takes only the request and the spec, with no
            // power operation type.
            DeleteClonesTask deleteClonesTask = new DeleteClonesTask(request, deleteSpec);
            RequestManager.getInstance().runRequest(request, deleteClonesTask, rpListener);
            return request.getRequestId();
        } catch (Exception e) {
            logger.error("Failed to deleteClones", e);
            throw FaultUtil.toCPFault(e);
        }
	}
	
	@Override
	public Map<String, Integer> getProvisionLimits(ProvisioningLimitsSpec limitsSpec) {
        // Unlike the request-based operations, this neither calls checkInit nor creates a request.
        // The calculator builds the map from the validated spec, and it is returned to the caller
        // directly.
        logger.trace("getProvisionLimits() invoked with limitsSpec: {}", limitsSpec);
        try {
            // Validate user specified content
            ClonePrepInputValidator.validate(limitsSpec);
            ProvisioningLimitsCalculator provisioningLimitsCalculator = new ProvisioningLimitsCalculator(limitsSpec);
            return provisioningLimitsCalculator.getProvisionLimits();
        } catch (Exception e) {
            logger.error("Failed to compute provision limits for {}: {}", limitsSpec, e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug("Failed to compute provision limits for : " + limitsSpec, e);
            }
            return Collections.emptyMap();
        }
	}
	
    @Override
    public void disableBackgroundTasks(String tasks) {
        // BackgroundTask.getBackgroundTasks parses the string into a set, and that set is applied
        // to the shared BackgroundJobsConfig singleton. The change therefore reaches every user of
        // that config, and it runs without checkInit.
        Set<BackgroundTask> bckTasks = BackgroundTask.getBackgroundTasks(tasks);
        BackgroundJobsConfig config = BackgroundJobsConfig.getInstance();
        config.disableTasks(bckTasks);
    }

    @Override
    public void enableBackgroundTasks(String tasks) {
        // Same parsing and the same shared config as disableBackgroundTasks, with the opposite
        // effect on the parsed tasks.
        Set<BackgroundTask> bckTasks =  BackgroundTask.getBackgroundTasks(tasks);
        BackgroundJobsConfig config = BackgroundJobsConfig.getInstance();
        config.enableTasks(bckTasks);
    }

    @Override
    public String cleanupParents(VcConfig.VcConnectionSpec vcSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault {
        throw new UnsupportedOperationFault("Cleanup parents is unsupported for Full Clones");
    }

    @Override
    public String createSnapshot(SnapshotSpec ssSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault {
        throw new UnsupportedOperationFault("Create snapshot is unsupported for Full Clones");
    }

    @Override
    public String tagResources(TagResourcesSpec tagVmSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault {
        throw new UnsupportedOperationFault("Tag resources is unsupported for Full Clones");
    }

    @Override
    public String untagResources(TagResourcesSpec tagVmSpec, RequestProgressListener rpListener)
            throws ClonePrepInvalidParamFault, ClonePrepFault {
        // Like the other unsupported operations here, this rejects the call without checkInit or
        // validation.
        throw new UnsupportedOperationFault("Untag resources is unsupported for Full Clones");
    }

}
