package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.progress.CloneProgressUpdateable;
import com.vmware.daas.cloneprep.common.progress.PrimeResourceProgressUpdateable;
import com.vmware.daas.cloneprep.common.progress.ProgressReportHandler;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.RequestProgressListener;

/**
 * Task that registers itself, and any clone-level progress tasks found in its action tree, with
 * the ProgressReportHandler.
 */
public abstract class ProgressRegisterableTask extends Task {

    protected ProgressRegisterableTask(Request request) {
        super(request);
    }

    private static final CPLogger logger = new CPLogger(ProgressRegisterableTask.class);

    /**
     * Register clone progress reporting in progress to the underneath ProgressReportHandler.
     * After registering the current task, check whether progress registerable task(s) have
     * been added in this task's actions.
     * @param rpListener The listener for the request's progress
     * @throws CPException
     */
    public void registerProgressReport(RequestProgressListener rpListener) throws CPException {
        // This task is registered before its action tree is searched.
        ProgressReportHandler.getInstance().register(getRequestId(), this, rpListener);
        registerCloneLevelTasks();
    }

    /**
     * Find clone level progress registerable task(s), if any, in this task
     * @throws CPException
     */
    private void registerCloneLevelTasks() throws CPException {
        this.registerCloneLevelTasks(this);
    }

    /**
     * Find clone level progress registerable task(s), if any, in the task
     * @param task The task
     * @throws CPException
     */
    private void registerCloneLevelTasks(Task task) throws CPException {

        Action[] actions = task.getActions();
        // This returns before the self check, so a CloneProgressUpdateable task whose actions are
        // null is not registered at clone level.
        if (actions == null) {
            logger.error("No actions found for task: " + task.getTaskId());
            return;
        }

        if (task instanceof CloneProgressUpdateable) {
            // The current task is clone level progress registerable itself
            CloneProgressUpdateable cpr = (CloneProgressUpdateable)task;
            registerCloneProgress(cpr);
        }

        if (task instanceof PrimeResourceProgressUpdateable) {
            PrimeResourceProgressUpdateable prpu = (PrimeResourceProgressUpdateable)task;
            ProgressReportHandler.getInstance().registerResourcePrimingProgress(getRequestId(),
                    prpu.getResourceContext(), prpu.getTotalShares());
        }

        for (Action action: actions) {
            // Only ExecuteMultipleTasksAction is searched; tasks held by other action types are
            // not found.
            if (action instanceof ExecuteMultipleTasksAction) {
                ExecuteMultipleTasksAction emta = (ExecuteMultipleTasksAction)action;
                Task[] tasks = emta.getTasks();
                if (tasks != null) {
                    for (Task t: tasks) {
                        // A clone-level task is registered but not searched further, so
                        // clone-level tasks nested beneath it are not registered.
                        if (t instanceof CloneProgressUpdateable) {
                            // The current task is clone level progress registerable
                            CloneProgressUpdateable cpr = (CloneProgressUpdateable)t;
                            registerCloneProgress(cpr);
                        } else {
                            registerCloneLevelTasks(t);
                        }
                    }
                }
            }
        }

    }

    /**
     * Register clone level progress reporting to the ProgressReportHandler.
     * @param cpr The clone level progress registerable task
     * @throws CPException
     */
    private void registerCloneProgress(CloneProgressUpdateable cpr) throws CPException {
        // Registration uses this task's request id, whichever task cpr belongs to.
        ProgressReportHandler.getInstance().registerCloneProgress(
                getRequestId(), cpr.getCloneUUID(), cpr.getCloneTotalShares()
        );
    }

}
