/*
 * Template for actions that decide, before a task does its work, whether the task should go ahead.
 * The final execute calls the subclass's checkTaskApplicable and maps its verdict to a success
 * result, a cancel request on the parent task, or a failed result carrying the exception the
 * subclass stored with setException. In each of these cases it then signals that the task is
 * ready.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.workflowengine.Action;
import com.solbevo.daas.cloneprep.workflowengine.Task;

/**
 * Action to check whether the Task is applicable to be executed,
 * before going to execute it. Subclasses implement
 * checkTaskApplicable() to determine whether the execution should
 * be proceed, canceled, or failed.
 */
public abstract class CheckTaskApplicableAction extends Action {
    private static final CPLogger logger = new CPLogger(CheckTaskApplicableAction.class);

    protected enum TaskApplicability {
        PROCEED, CANCEL, FAIL
    }

    /**
     * Must be set by the subclass before it returns FAIL, or the assertion in execute fails.
     */
    private CPException exception;

    protected abstract TaskApplicability checkTaskApplicable();

    protected CheckTaskApplicableAction(Task parentTask) {
        super(parentTask);
    }

    protected void setException(CPException exception) {
        this.exception = exception;
    }

    @Override
    public final void execute(ActionInParam actionParams) throws CPException {
        TaskApplicability taskApplicability = checkTaskApplicable();
        switch (taskApplicability) {
        case PROCEED:
            setSuccessResult();
            break;
        case CANCEL:
            // CANCEL records no result and only asks the parent task to cancel.
            getParentTask().requestCancel();
            break;
        case FAIL:
            Assert.notNull(exception, "exception must be set for " + TaskApplicability.FAIL.name());
            setFailedResult(exception);
            break;
        default:
            break;
        }
        // Reached after every branch, so the task is signalled ready on proceed, cancel and fail
        // alike.
        notifyTaskReady();
    }
}
