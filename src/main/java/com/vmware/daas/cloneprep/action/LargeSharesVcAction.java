package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.workflowengine.Task;

import java.util.concurrent.TimeUnit;

/**
 * Base class for long-running vc actions whose progress is advanced
 * incrementally by elapsed seconds.
 * 
 */
public abstract class LargeSharesVcAction extends VcAction {
    private static final CPLogger logger = new CPLogger(LargeSharesVcAction.class);
    // start time of the task
    protected long startTime = 0;
    // the task this action associates with
    private final Task parentTask;

    private long lastUpdateTime;
    private int totalSharesCompleted;

    /***
     * Create a LargeShareVcAction.
     * 
     * @param parentTask
     *            The task this action associates with
     * @param vcConnection
     *            VcConnection
     * @param rpMoid
     *            The Id of ResourcePool to perform action
     */
    public LargeSharesVcAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
        super(parentTask, vcConnection, rpMoid);
        Assert.notNull(vcConnection, "vcConnection is null.");
        this.parentTask = parentTask;
        Assert.notNull(parentTask, "parentTask is null.");
    }

    /**
     * The implementation only counts seconds while the elapsed time since the
     * start is less than the number of shares of this action.
     */
    public void advanceActionProgressIncrementally() throws CPException {
        long currTime = System.currentTimeMillis();
        // Progress is counted only while the elapsed seconds since start are below the share
        // count. Example: with 500 shares, ticks after 500 seconds add nothing.
        if (TimeUnit.MILLISECONDS.toSeconds(currTime - startTime) < mSharesNum) {
            // One share per second since the last report. Example: a report 12 seconds after the
            // previous one adds 12 shares.
            int sharesCompleted =
                    (int) TimeUnit.MILLISECONDS.toSeconds(currTime - lastUpdateTime);
            // only executes once more than 5 seconds have passed
            if (sharesCompleted > 5) {
                parentTask.updateIncrementalProgress(sharesCompleted);
            	totalSharesCompleted += sharesCompleted;
                setSharesDone(totalSharesCompleted);
                // lastUpdateTime moves only when progress is reported, so shorter intervals
                // accumulate until they pass the threshold.
                lastUpdateTime = currTime;
                logger.debug("Advance the shares done incrementally: {}/{} for task: {}",
                		totalSharesCompleted, getShares(), parentTask.getTaskId());
            }
        }
    }

    /**
     * Start counting progress to be monitored.
     */
    protected void markExecutionStartTime() {
        // Until this runs, startTime is 0 and the elapsed time is measured from the epoch. That
        // far exceeds any share count, so no progress would be reported.
        startTime = System.currentTimeMillis();
        lastUpdateTime = startTime;
    }
}
