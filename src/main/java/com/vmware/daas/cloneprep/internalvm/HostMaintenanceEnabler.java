/*
 * Clears one host of parent VMs as a background job. It looks up every parent VM of this
 * clone-prep instance on the host and force-sweeps them one at a time, each as its own internal
 * request with a fixed wait. If every sweep returns Success and a real custom-field key was
 * supplied, it writes the maintenance-ready value into that host custom field. The two-argument
 * constructor passes a sentinel key, which does the sweeps but never writes the field.
 */
package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.backgroundjob.MaintenanceRequestListener;
import com.vmware.daas.cloneprep.cache.HostStore;
import com.vmware.daas.cloneprep.common.BackgroundJobsConfig;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.cloneprep.workflowengine.ForceSweepParentVmTask;
import com.vmware.daas.cloneprep.workflowengine.Task;

import java.util.Set;

public class HostMaintenanceEnabler implements Runnable {
	private static final CPLogger logger = new CPLogger(HostMaintenanceEnabler.class);
	
	/**
	 * Fixed rather than scaled, because each request sweeps exactly one parent.
	 */
	private static final TimeSpan ESTIMATED_SWEEP_TIME_PER_VM = TimeSpan.fromMinutes(5);
	
	private final String hostMoid;
	private final IVcSubsystem vcSubsystem;
	
	/**
	 * Sentinel meaning no custom-field key was supplied; cleanupParentsForHost skips the field
	 * write when the key equals it.
	 */
	private static final int AUTO_CLEANUP_KEY = Integer.MIN_VALUE;
	private final int key;

	public HostMaintenanceEnabler(String hostMoid, IVcSubsystem vcSubsystem) {
		this(hostMoid, vcSubsystem, AUTO_CLEANUP_KEY);
	}
	
	public HostMaintenanceEnabler(String hostMoid, IVcSubsystem vcSubsystem, int key) {
		this.hostMoid = hostMoid;
		this.key = key;
		this.vcSubsystem = vcSubsystem;
	}

	@Override
	public final void run()
	{
		if (BackgroundJobsConfig.getInstance().isTaskDisabled(getClass())) {
			logger.info("Background job to enable host maintenance is disabled");
			return;
		}

		final Thread currentThread = Thread.currentThread();
		try {
			currentThread.setName(String.format("HostMaintenanceEnabler-%s", hostMoid));

			logger.info("Background job to enable host maintenance for " + hostMoid + " commencing");

			cleanupParentsForHost();
		} catch (Throwable t) {
			// Catches failures from the parent lookup, the sweeps and the field write, so that
			// they are logged here instead of leaving run.
			logger.error("Background job " + getClass().getSimpleName() + " encountered error", t);
		} finally {
			logger.info("Background job " + getClass().getSimpleName() + " finished");
		}
	}
	
	/**
	 * Clean up parents for one host.
	 * @throws Exception
	 */
	private void cleanupParentsForHost() throws Exception
	{
		// If the set is empty the loop does nothing and allParentsCleaned stays true, so the field
		// is still written when a key was given.
		Set<String> parentVms = vcSubsystem.findAllParentVmsForHost(ClonePrepContext.get().getClonePrepUuid(), hostMoid);
		boolean allParentsCleaned = true;
		for (String parentMoid : parentVms) {
			TaskStateDo.CompletionResult result = forceSweepParentVm(parentMoid);
			// Anything other than Success counts as a failure, including a result read after a
			// timeout. The loop still goes on to sweep the remaining parents.
			if (result != TaskStateDo.CompletionResult.Success) {
				logger.error("Parent=" + parentMoid + " for host " + hostMoid + " failed while sweeping. Will skip resetting the customField=InstantClone.Maintenance");
				allParentsCleaned = false;
			} else if (logger.isDebugEnabled()){
				logger.info("Parent=" + parentMoid + " for host " + hostMoid + " successfully swept.");
			}
		}
		// Both conditions are required: one failed parent, or the sentinel key, leaves the host
		// custom field untouched.
		if (allParentsCleaned && key != AUTO_CLEANUP_KEY) {
			logger.info("All parents(" + parentVms.size() + ") for host " + hostMoid + " successfully swept. Resetting customField=InstantClone.Maintenance");
			// The value is written as its string form.
			vcSubsystem.setCustomField(hostMoid, key, String.valueOf(HostStore.READY_FOR_ADMIN_REQUESTED_MAINTENANCE));
		}
	}

	private TaskStateDo.CompletionResult forceSweepParentVm(String parentMoId) throws CPException
	{
		final Request request = RequestManager.getInstance().createNewInternalRequest("forceSweepParentVm");
		
		// A connection is looked up again for each parent. A CPException thrown by this method
		// ends the loop in cleanupParentsForHost, skips the field write and is caught in run.
		IVcConnection vcConnection = null;
		try {
			vcConnection = VcConnectionFactory.getInstance().getVcConnection(vcSubsystem.getVcConfig());
		} catch (CPException e) {
			logger.error("Failed to initialize VcConnection for VC : {}.", new Object[]{vcSubsystem.getServiceUrl()});
		}
		Assert.notNull(vcConnection, "VcConnection is null");
		final ForceSweepParentVmTask task = new ForceSweepParentVmTask(request, vcConnection, null,
		        parentMoId);
		
		
		return submitRequest(request, task,
				String.format("forceSweepParentVm parentMoId=%s for host=%s",
						parentMoId, hostMoid));
	}

	/**
	 * Runs the request on the given task, and waits up to the estimated task
	 * completion period for the request to complete.
	 * 
	 * @param request
	 *            Request to process.
	 * @param task
	 *            Task to execute.
	 * @param requestDesc
	 *            Description of the request, for logging.
	 * @throws CPException
	 */
	private TaskStateDo.CompletionResult submitRequest(final Request request, final Task task, String requestDesc)
			throws CPException {
		// Submit the request, registering our callback so we can wait for
		// completion.
		MaintenanceRequestListener progressListener = new MaintenanceRequestListener(requestDesc);
		RequestManager.getInstance().runRequest(request, task, progressListener);

		// give it a per-vm reasonable timeout
		final TimeSpan requestTimeout = ESTIMATED_SWEEP_TIME_PER_VM;
		try {

			// Blocks for at most the fixed five-minute allowance.
			boolean finished = progressListener.waitForCompletion(requestTimeout);

			// Read whether or not the wait finished. After a timeout this is whatever state the
			// task has reached, and the caller treats any value other than Success as failure.
			TaskStateDo.CompletionResult taskResult = task.getResult();
			if (finished) {
				logger.info(String.format("%s finished, result=%s", requestDesc, taskResult.name()));
			} else {
				logger.info(String.format("%s timedout, result=%s", requestDesc, taskResult.name()));
			}
			return taskResult;
		} catch (InterruptedException e) {
			logger.error(requestDesc + " interrupted", e);
			// Keeps the thread's interrupt status after it is logged, then falls through so the
			// caller receives Failed for this parent.
			Thread.currentThread().interrupt();
		}
	
		/**
		 * An InterruptedException would have been thrown if execution got here.
		 */
		return TaskStateDo.CompletionResult.Failed;
	}

}
