/*
 * Base task that registers a request's progress listener and then registers clone and
 * resource-priming progress with the ProgressReportHandler singleton. registerProgressReport first
 * registers this task under the request ID, then walks the task tree from this task. It descends
 * through the tasks held by ExecuteMultipleTasksAction actions and registers each task that
 * implements one of the two progress interfaces.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.progress.CloneProgressUpdateable;
import com.solbevo.daas.cloneprep.common.progress.PrimeResourceProgressUpdateable;
import com.solbevo.daas.cloneprep.common.progress.ProgressReportHandler;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.RequestProgressListener;

public abstract class ProgressRegisterableTask extends Task {
    protected ProgressRegisterableTask(Request request) {
        super(request);
    }

    private static final CPLogger logger = new CPLogger(ProgressRegisterableTask.class);

    public void registerProgressReport(RequestProgressListener rpListener) throws CPException {
        ProgressReportHandler.getInstance().register(getRequestId(), this, rpListener);
        registerProgressUpdatableTasks(this);
    }

    /**
     * A task with null actions is logged and skipped, even if it implements a progress interface.
     * A child that implements either interface is registered but not descended into, while any
     * other child is searched recursively.
     */
    private void registerProgressUpdatableTasks(Task task) throws CPException {
        Assert.notNull(task, "Task is null");
        Action[] actions = task.getActions();

        if (actions == null) {
            logger.error("No actions found for task: " + task.getTaskId());
            return;
        }

        // Both checks apply to the task itself, so a task implementing both interfaces registers
        // twice here, whereas the child branch below registers only its clone progress.
        if (task instanceof CloneProgressUpdateable cpr) {
            registerCloneProgress(cpr);
        }

        if (task instanceof PrimeResourceProgressUpdateable prpu) {
            registerResourcePrimingProgress(prpu);
        }

        // Actions other than ExecuteMultipleTasksAction are ignored, and so are the tasks they
        // might hold.
        for (Action action : actions) {
            if (action instanceof ExecuteMultipleTasksAction emta) {
                Task[] tasks = emta.getTasks();
                if (tasks != null) {
                    for (Task t : tasks) {
                        if (t instanceof CloneProgressUpdateable cpr) {
                            registerCloneProgress(cpr);
                        } else if (t instanceof PrimeResourceProgressUpdateable prpu) {
                            registerResourcePrimingProgress(prpu);
                        } else {
                            registerProgressUpdatableTasks(t);
                        }
                    }
                }
            }
        }
    }

    private void registerCloneProgress(CloneProgressUpdateable cpr) throws CPException {
        Assert.notNull(cpr, "CloneProgressUpdateable task is null");
        // Every registration uses this task's request ID, including those for nested tasks.
        ProgressReportHandler.getInstance().registerCloneProgress(getRequestId(),
                cpr.getCloneUUID(),
                cpr.getCloneContext(),
                cpr.getCloneTotalShares());
    }

    private void registerResourcePrimingProgress(PrimeResourceProgressUpdateable prpu) throws CPException {
        Assert.notNull(prpu, "PrimeResourceProgressUpdateable task is null");
        ProgressReportHandler.getInstance().registerResourcePrimingProgress(getRequestId(),
                prpu.getResourceContext(),
                prpu.getTotalShares());
    }

}
