/*
 * Sweeps all parent VMs of one cluster as a background job by submitting one internal request that
 * runs a ForceSweepAllParentVmsTask. It then waits for that request with a timeout that grows with
 * the number of parents. The constructor resolves the VC connection up front. run checks the
 * background-job switch, names the thread after the cluster and delegates to
 * cleanupParentsForCluster, which builds the task and passes it to submitRequest. The task's
 * result is only logged.
 */
package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.backgroundjob.MaintenanceRequestListener;
import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.common.BackgroundJobsConfig;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.cloneprep.workflowengine.ForceSweepAllParentVmsTask;

public class ClusterParentVmsCleaner implements Runnable {
	private static final CPLogger logger = new CPLogger(ClusterParentVmsCleaner.class);
	
	/**
	 * Per-parent allowance used to scale the wait. For example, 4 parents give 20 minutes; 0
	 * parents still give 5 minutes because of the Math.max floor of 1.
	 */
	private static final int ESTIMATED_SWEEP_TIME_PER_VM_IN_MINUTES = 5;
	
	private final CPComputeResource cluster;
	
	private final IVcConnection vcConnection;

	public ClusterParentVmsCleaner(CPComputeResource cluster, IVcSubsystem vcSubsystem) {
		Assert.notNull(cluster, "cluster is null");
		Assert.notNull(vcSubsystem, "vcSubsystem is null");
		
		this.cluster = cluster;
		
		// A CPException is only logged here. The connection then stays null, and the null
		// assertion below decides whether construction goes on.
		IVcConnection connection = null;
		try {
			connection = VcConnectionFactory.getInstance().getVcConnection(vcSubsystem.getVcConfig());
		} catch (CPException e) {
			logger.error("Failed to initialize VcConnection for VC : {}.", new Object[]{vcSubsystem.getServiceUrl()});
		}
		Assert.notNull(connection, "vcConnection is null");
		vcConnection = connection;
	}

	@Override
	public final void run()
	{
		// Checked before the thread is renamed, so a disabled job returns without touching the
		// thread or submitting any request.
		if (BackgroundJobsConfig.getInstance().isTaskDisabled(getClass())) {
            logger.info("Background job to clean up parent vms is disabled");
            return;
        }
		
		final Thread currentThread = Thread.currentThread();
		try {
			currentThread.setName(String.format("ClusterParentVmsCleaner-%s", cluster.getMoid()));
		    
		    logger.info("Background job to clean up parent vms for {} commencing", new Object[]{cluster.getMoid()});
			
		    cleanupParentsForCluster();
		} catch (Throwable t) {
			logger.error("Background job {} for cluster {} encountered error {}.",
					new Object[]{getClass().getSimpleName(), cluster.getMoid(), t});
		} finally {
		    logger.info("Background job {} finished.", new Object[]{getClass().getSimpleName()});
		}
	}
	
	/**
	 * Clean up parents for one cluster.
	 * @throws Exception
	 */
	private void cleanupParentsForCluster() throws Exception
	{
		final Request request = RequestManager.getInstance().createNewInternalRequest(getClass().getSimpleName());
		
		// The task receives the VC configuration taken from the connection. Its getNumOfParents
		// value feeds both the log description and the timeout.
		final ForceSweepAllParentVmsTask task = new ForceSweepAllParentVmsTask(request, vcConnection.getVcConfig(),
		        cluster.getMoid());
		
		submitRequest(request, task,
				String.format("%s is about to clean up %d parent vms for cluster=%s",
						getClass().getSimpleName(),
						task.getNumOfParents(),
						cluster.getMoid()));
	}

	/**
	 * Runs the request on the given task, and waits up to the estimated task completion period for the
	 * request to complete.
	 * 
	 * @param request Request to process.
	 * @param task Task to execute.
	 * @param requestDesc Description of the request, for logging.
	 * @throws CPException 
	 */
	private void submitRequest(final Request request, final ForceSweepAllParentVmsTask task, String requestDesc) throws CPException {
		// Submit the request, registering our callback so we can wait for completion.
		MaintenanceRequestListener progressListener = new MaintenanceRequestListener(requestDesc);
		
		// The listener is registered with the request here so that waitForCompletion below can
		// block until the request reports completion.
		RequestManager.getInstance().runRequest(request, task, progressListener);
		
		// give it a reasonable timeout, scaled by the number of parents to sweep.
		final TimeSpan requestTimeout = TimeSpan.fromMinutes(ESTIMATED_SWEEP_TIME_PER_VM_IN_MINUTES * Math.max (task.getNumOfParents(), 1));
		try {
			// On timeout the task is not stopped. Its current result is read and logged either
			// way, and the log wording is the only difference between the two outcomes.
			boolean finished = progressListener.waitForCompletion(requestTimeout);
			TaskStateDo.CompletionResult taskResult = task.getResult(); 
			if (finished) {
				logger.info(String.format("%s finished, result=%s", requestDesc, taskResult.name()));
			} else {
				logger.info(String.format("%s timedout, result=%s", requestDesc, taskResult.name()));
			}
		} catch (InterruptedException e) {
			logger.error("{} interrupted with exception {}", new Object[]{requestDesc, e});
			// Re-sets the interrupt flag cleared by the exception, so that code higher on this
			// thread can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

}
