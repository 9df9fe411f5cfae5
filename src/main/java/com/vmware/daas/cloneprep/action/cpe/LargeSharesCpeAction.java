/*
 * Gives long-running provider actions progress based on elapsed time. After a subclass calls
 * markExecutionStartTime, each call to advanceActionProgressIncrementally credits one share per
 * elapsed second to the parent task and to this action. Shares are credited in steps, and only
 * until the elapsed time reaches the action's share count.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.workflowengine.Task;

import java.util.concurrent.TimeUnit;

/**
 * This class updates action progress incrementally once more than 5 seconds have passed since the last update.
 */
public abstract class LargeSharesCpeAction extends CpeAction {
    private final static CPLogger logger = new CPLogger(LargeSharesCpeAction.class);
    private final Task parentTask;
    /**
     * lastUpdateTime and totalSharesCompleted record the progress already reported, so each update
     * adds only the seconds not yet credited.
     */
    private long lastUpdateTime;
    private int totalSharesCompleted;
    protected long startTime = 0L;

    public LargeSharesCpeAction(Task parentTask, IProviderConnection providerConnection) {
        super(parentTask, providerConnection);
        Assert.notNull(providerConnection, "providerConnection is null.");
        this.parentTask = parentTask;
        Assert.notNull(parentTask, "parentTask is null.");
    }

    public void advanceActionProgressIncrementally() throws CPException {
        // A startTime of 0 means markExecutionStartTime has not run yet, so no progress is
        // reported.
        if (startTime == 0L) {
            logger.trace("Action has not started execution; skipping " +
                "incremental progress update for task: {}", parentTask.getTaskId());
            return;
        }
        long currTime = System.currentTimeMillis();
        // Example: with mSharesNum at 60, a call 7 s after start credits 7 shares and moves
        // lastUpdateTime. A call 3 s later credits nothing. Once 60 s have elapsed, no further
        // shares are credited, so the total stays below the share count.
        if ((TimeUnit.MILLISECONDS.toSeconds(currTime - startTime)) < mSharesNum) {
            int sharesCompleted = (int) TimeUnit.MILLISECONDS.toSeconds(currTime - lastUpdateTime);
            if (sharesCompleted > 5) {
                parentTask.updateIncrementalProgress(sharesCompleted);
                totalSharesCompleted += sharesCompleted;
                this.setSharesDone(totalSharesCompleted);
                lastUpdateTime = currTime;
                logger.debug("Advancing shares incrementally {}/{} for task: {}",
                    totalSharesCompleted, this.getShares(), parentTask.getTaskId());
            }
        }
    }

    protected void markExecutionStartTime() {
        startTime = System.currentTimeMillis();
        lastUpdateTime = startTime;
    }
}
