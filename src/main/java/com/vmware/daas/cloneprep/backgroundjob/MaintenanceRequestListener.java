package com.vmware.daas.cloneprep.backgroundjob;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.service.RequestProgress;
import com.vmware.daas.cloneprep.service.RequestProgressListener;

/**
 * Helper class that implements a generic {@code RequestProgressListener} for background jobs, and utilities to log the
 * task status and progress.
 */
public class MaintenanceRequestListener implements RequestProgressListener
{
    private final static CPLogger logger = new CPLogger(MaintenanceRequestListener.class);

    /**
     * Asks for a progress notification every 10 percentage points.
     */
    private final static int NOTIFICATION_PERCENTAGE_INTERVAL = 10;

    private final String requestDescription;
    private final JobCompletionNotifier completionNotifier;
    /**
     * Stays 0 until the first onProgress call.
     */
    private int lastSeenPercentage = 0;

    public MaintenanceRequestListener(String requestDescription)
    {
        this.requestDescription = requestDescription;
        // Each listener has its own notifier, so each submitted request is waited on separately.
        this.completionNotifier = new JobCompletionNotifier();
    }

    /**
     * @return The percentage interval for the {@code Request} to trigger a progress notification event.
     */
    @Override
    public int getNotificationPctInterval()
    {
        return NOTIFICATION_PERCENTAGE_INTERVAL;
    }

    /**
     * @return The percentage of the last progress notification.
     */
    @Override
    public int getLastNotificationPercentage()
    {
        return lastSeenPercentage;
    }

    /**
     * Invoked when there is a progress update for the corresponding request. If the request is not in the
     * {@code RUNNING} state any more, it will call
     * {@link JobCompletionNotifier#notifyCompletion()} to signal completion for {@code JobCompletionNotifier} in use.
     * 
     * @see {@link #waitForCompletion(TimeSpan)}
     * @param progress
     */
    @Override
    public void onProgress(RequestProgress progress)
    {
        // The percentage is recorded before the state check, so the final update's value is kept
        // as well.
        lastSeenPercentage = progress.overallPercentage;

        if (logger.isDebugEnabled())
        {
            logger.debug(String.format(
                    "%s: version=%d, overallPercentage=%d",
                    requestDescription,
                    progress.version,
                    progress.overallPercentage));
        }

        // Any state other than RUNNING counts as completion, including failure and cancellation.
        if (progress.state != RequestProgress.RequestProgressState.RUNNING)
        {
            completionNotifier.notifyCompletion();
        }
    }

    /**
     * An object that allows to wait for the corresponding request to complete (reaches a stable state). Note that
     * completion may not be due to success; it may be due to failure, cancellation, interruption, etc., in which cases
     * the underneath task completes asynchronously in the future if it is not canceled/interrupted.
     * 
     * @param timeout The max wait time.
     * 
     * @return True if a completion event is received within the max wait time; false if the call has timed out.
     * @throws InterruptedException
     */
    public boolean waitForCompletion(TimeSpan timeout) throws InterruptedException
    {
        // Returns false on timeout. The request itself is left untouched.
        return completionNotifier.waitForCompletion(timeout);
    }
}
