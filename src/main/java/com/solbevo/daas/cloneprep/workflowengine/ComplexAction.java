/*
 * Base for actions that run a list of child tasks, summing their shares and forwarding
 * cancellation to them. The list is filled from the constructor array and by addTask; getShares
 * recomputes the total under the list lock and caches it in the inherited share count.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.util.Assert;

import java.util.ArrayList;
import java.util.List;

public abstract class ComplexAction extends Action {

    protected final List<Task> mTasksToExecute = new ArrayList<Task>();
    protected boolean mCancelPending;
    private static final CPLogger mLog = new CPLogger(ComplexAction.class);
    private Object mTaskListLock;

    protected ComplexAction(Task parentTask, Task[] tasksToExecute) {
        super(parentTask);
        Assert.notNull(tasksToExecute, "Invalid tasks to execute array: null");
        for (Task task : tasksToExecute) {
            mTasksToExecute.add(task);
        }
        mTaskListLock = new Object();
    }

    protected Task[] getTasks() {
        return mTasksToExecute.toArray(new Task[mTasksToExecute.size()]);
    }

    /**
     * Refreshes the cached share count after adding, so getSharesLeft reflects the new task.
     */
    public void addTask(Task task) {
        synchronized (mTaskListLock) {
            mTasksToExecute.add(task);
        }

        // Recompute the share count to include the added task.
        mSharesNum=getShares();
    }

    /**
     * For example, tasks with 2 and 3 shares give 5; the sum is recomputed on each call and
     * written back to mSharesNum.
     */
    @Override
    public int getShares() {
        int shares = 0;
        synchronized (mTaskListLock) {
            for (Task task : mTasksToExecute) {
                shares += task.getTotalShares();
            }
        }

        mSharesNum = shares;
        return mSharesNum;
    }

    public boolean getIsCancelPending() {
        synchronized (mActionLock) {
            return mCancelPending;
        }
    }

    /**
     * Request to cancel the tasks, which are part of this action.
     * @return the previous cancel-pending state.
     */
    public boolean requestCancel() {
        // Returns the previous flag so a caller can tell a first request from a repeat; every call
        // still asks each task to cancel, and an empty task list fails the assertion.
        boolean prev;
        synchronized (mActionLock) {
            prev = mCancelPending;
            mCancelPending = true;

            // Let's request cancelation on all tasks.
            Assert.that((null != mTasksToExecute) &&
                            (mTasksToExecute.size() > 0),
                    "Invalid tasksToExecute " +
                            "when Cancel was called.");
            for (Task task : mTasksToExecute) {
                task.requestCancel();
            }
        }
        return prev;
    }
}
