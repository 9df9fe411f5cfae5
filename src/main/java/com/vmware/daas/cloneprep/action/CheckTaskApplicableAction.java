/*
 * Serves as a base for actions that only decide whether their parent task should continue.
 * Subclasses implement checkTaskApplicable, and the final execute turns its answer into one of
 * three outcomes: a success result, a cancel request on the parent task, or a failed result
 * carrying the exception set through setException. notifyTaskReady is called after each of the
 * three outcomes.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.workflowengine.Action;
import com.vmware.daas.cloneprep.workflowengine.Task;

public abstract class CheckTaskApplicableAction extends Action {
    private static final CPLogger logger = new CPLogger(CheckTaskApplicableAction.class);

    protected enum TaskApplicability {
        PROCEED,
        CANCEL,
        FAIL
    }

    protected abstract TaskApplicability checkTaskApplicable();

    private CPException exception;

    protected CheckTaskApplicableAction(final Task parentTask) {
        super(parentTask);
    }

    protected void setException(CPException exception) {
        this.exception = exception;
    }

    @Override
    public final void execute(final ActionInParam actionParams) throws CPException {
        TaskApplicability taskApplicability = checkTaskApplicable();
        switch (taskApplicability) {
            case PROCEED:
                setSuccessResult();
                break;
            case CANCEL:
                getParentTask().requestCancel();
                break;
            case FAIL:
                // A subclass that returns FAIL without first calling setException trips this
                // assertion.
                Assert.notNull(exception, "exception must be set for " + TaskApplicability.FAIL.name());
                setFailedResult(exception);
                break;
        }
        notifyTaskReady();
    }
}
