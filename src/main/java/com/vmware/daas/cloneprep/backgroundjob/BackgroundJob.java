package com.vmware.daas.cloneprep.backgroundjob;

import com.vmware.daas.cloneprep.common.BackgroundJobsConfig;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.workflowengine.RequestId;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * Base class of a self-sustained background job which is scheduled after service is restarted.
 * 
 * A background job will at least have an {@link #execute()} function implemented. To invoke a {@code ProvisionOp} as
 * part of this job, the easiest way is to call {@link #submitRequest(Request, Task, String)} from {@code execute()}.
 * This function takes a {@code Task} to be executed and waits for it to finish before returning.
 * 
 * NOTE: overriding {@code run()} should not be needed.
 */
public abstract class BackgroundJob implements Runnable
{
    private static final CPLogger logger = new CPLogger(BackgroundJob.class);

    /**
     * Execute the tasks in the background job. NOTE: if it allocates XLocks which are not explicitly released, the
     * corresponding resource locks are never released. See {@link #submitRequest(Request, Task, String)} for more
     * information.
     * 
     * @throws Throwable
     */
    protected abstract void execute() throws Throwable;

    /**
     * @return The time delay before the background job is executed for the first time (right after the service is
     *         restarted.). A duration of zero should be returned if the job is to be executed immediately.
     */
    protected abstract TimeSpan getInitialWakeupInterval();

    /**
     * @return The time delay between each wake-up of a background job. A duration of zero means one wakeup per job
     *         execution.
     */
    protected abstract TimeSpan getWakeupInterval();

    /**
     * Max wait time when executing the tasks in a background job. It needs to be consistent with any timeouts from the
     * underlying operations. If on timeout it determines it doesn't have to cancel the operation, then it needs to make
     * sure the operation is terminated, for example, that a ExclusiveTask allocated resources locks are explicitly
     * released.
     * 
     * @see {@link #submitRequest(Request, Task, String)}
     * @return The max wait time when executing a {@code ProvisionOp}.
     */
    protected abstract TimeSpan getRequestTimeout();

    /**
     * Invoked by the thread pool to run the background job. It sets up job context, catches all throwables to ensure
     * that the job schedule won't be broken, and runs {@link #execute()}.
     */
    @Override
    public final void run()
    {
        // The disabled check runs before the job is set up, so a disabled job logs one line per
        // wakeup. Returning normally keeps it on its schedule.
        if (BackgroundJobsConfig.getInstance().isTaskDisabled(this.getClass()))
        {
            logger.info("Background job " + this.getClass().getSimpleName() + " is disabled");
            return;
        }

        try
        {
            logger.info("Background job " + this.getClass().getSimpleName() + " commencing");

            // Background jobs runs in their own context w/o a request ID.
            RequestId.set(null);

            // Every Throwable from execute() is caught below. A scheduled executor stops all later
            // runs of a task once a run throws, so letting one escape would end this job's
            // schedule.
            execute();
        }
        catch (Throwable t)
        {
            logger.error("Background job " + this.getClass().getSimpleName() + " encountered error", t);
        }
        finally
        {
            logger.info("Background job " + this.getClass().getSimpleName() + " finished");
        }
    }

    /**
     * Submits the request to resource manager to run the task synchronously, and return after the request is finished.
     * Internally we use a notifier to listen to the progress of the task.
     * 
     * NOTE: If the task allocates any XLocks (by default it does), the underlying resource manager guarantees that
     * resource clean up will be performed, by releasing the allocated resources when the timeout expires, if it aborts
     * the underlying task; otherwise the background job needs to do resource clean up on timeout.
     * 
     * @param request
     * @param task
     * @param jobLabel
     * @throws CPException
     */
    protected void submitRequest(final Request request, final Task task, final String jobLabel) throws CPException
    {
        // The listener is created and passed in before the request starts, so it receives every
        // progress event, including the first.
        final MaintenanceRequestListener progressListener = new MaintenanceRequestListener(jobLabel);
        RequestManager.getInstance().runRequest(request, task, progressListener);
        final TimeSpan requestTimeout = getRequestTimeout();

        try
        {
            // Waits at most getRequestTimeout(). A timeout only ends the wait; the request is not
            // cancelled here and may still be running.
            final boolean finished = progressListener.waitForCompletion(requestTimeout);
            // The result is read whether or not the wait finished. After a timeout it may describe
            // a task that is still in progress.
            final TaskStateDo.CompletionResult taskResult = task.getResult();
            if (finished)
            {
                logger.info(String.format("%s finished, result=%s", jobLabel, taskResult.name()));
            }
            else
            {
                logger.info(String.format("%s timedout, result=%s", jobLabel, taskResult.name()));
            }
        }
        catch (final InterruptedException e)
        {
            // On interrupt the method returns without waiting for the request, which keeps
            // running.
            logger.error(jobLabel + " interrupted", e);

            // This job doesn't participate in cancellation, so it simply aborts, but restores the interrupt
            // status first so that code higher on the call stack can deal with it.
            Thread.currentThread().interrupt();
        }
    }
}
