package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.profiling.ProfileEntry;
import com.solbevo.daas.cloneprep.common.profiling.Profileable;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;

/**
 * Base for one workflow step owned by a task. The result starts Incomplete and is set once through
 * setResult; shares track progress.
 */
public abstract class Action implements Profileable {

    private static final CPLogger logger = new CPLogger(Action.class);
    private final Task mParentTask;

    protected int mSharesNum;
    private int mSharesDone = 0;
    private TaskStateDo.CompletionResult mActionResult = TaskStateDo.CompletionResult.Incomplete;

    protected Object mActionLock;

    //
    // End Point of service involved in execution of the action.
    //
    protected ServiceEndPoint mSrvEndPoint;

    /** Keeps record of exceptions that lead to failure completion */
    private CPException mException;

    private final ProfileEntry profile;

    private String logString;

    /**
     * @param parentTask
     */
    protected Action(Task parentTask) {
        Assert.notNull(parentTask, "ParentTask is null");
        mParentTask = parentTask;
        mSharesNum = 0;
        mActionLock = new Object();
        mSrvEndPoint = null;
        mActionResult = TaskStateDo.CompletionResult.Incomplete;
        // Must stay last: createProfileEntry reads the parent task through getParentTask, so
        // mParentTask has to be assigned first.
        profile = createProfileEntry();
    }

    protected Action(Task parentTask, ServiceEndPoint srvEndPoint) {
        this(parentTask);
        mSrvEndPoint = srvEndPoint;
    }

    private ProfileEntry createProfileEntry() {
        ProfileEntry pe = new ProfileEntry(
                ProfileEntry.ProfileLevel.ACTION,
                ProfileEntry.ProfileBehavior.NO_OP_ON_CREATE);
        // Copies the parent's request and task ids so this action's profile output can be matched
        // to its task.
        pe.addProfileDetail(
                ProfileEntry.ProfileField.REQUEST_ID,
                getParentTask().getProfileEntry().
                        getProfileDetail(ProfileEntry.ProfileField.REQUEST_ID));
        pe.addProfileDetail(
                ProfileEntry.ProfileField.TASK_ID,
                getParentTask().getProfileEntry().
                        getProfileDetail(ProfileEntry.ProfileField.TASK_ID));
        pe.addProfileDetail(
                ProfileEntry.ProfileField.ACTION_NAME, getClass().getSimpleName());

        return pe;
    }



    protected Task getParentTask() {
        return mParentTask;
    }

    /**
     * Executes Action. The input argument is from PreActionExcute
     * @param actionParams
     * @throws CPException
     */
    public abstract void execute(ActionInParam actionParams)
            throws CPException;

    public TaskStateDo.CompletionResult getResult() {
        return mActionResult;
    }

    public TaskStateDo.CompletionResult getTaskResult() {
        Assert.notNull(mParentTask, "Parent task is null.");
        return mParentTask.getResult();
    }

    /**
     * Gets action log string. Can be user in log message.
     * @return
     */
    public String getLogString() {
        // Built once and cached, so later changes to the parent's log string are not reflected.
        if (logString == null) {
            final StringBuilder msg = new StringBuilder();
            msg.append(Action.this.getClass().getSimpleName()).
                    append(" of ").append(mParentTask.getLogString());
            logString = msg.toString();
        }
        return logString;
    }

    public String getCleanupFailureMessage(String vmName) {
        // Logging only; the message is still returned, ending in "null" when no exception was
        // recorded.
        if (logger.isDebugEnabled() && (getException() == null)) {
            logger.debug("Failed action doesn't have an exception details.");
        }

        return "Action failed with exception: " + getException();
    }

    /**
     * Sets the shared action result.
     *
     * @param result
     *            The result of the shared action.
     * @param exc
     *            The exception that caused the failure. If 'completionResult'
     *            is 'Failed' this argument MUST be set, otherwise the caller
     *            MUST set it to 'null'.
     *
     * the action result must be incomplete
     */
    protected void setResult(TaskStateDo.CompletionResult result,
                             final CPException exc) {
        // Java asserts run only with assertions enabled; without them a second call overwrites an
        // earlier result.
        assert TaskStateDo.CompletionResult.Incomplete == mActionResult :
                "Result can only be set on a not completed action.";
        assert (result != TaskStateDo.CompletionResult.Failed) || (exc != null) :
                "Action failed, but didn't provide an exception.";

        mActionResult = result;
        mException = exc;
    }

    /**
     * Sets the success result from within this class.
     */
    protected void setSuccessResult() {
        setResult(TaskStateDo.CompletionResult.Success, null);
    }

    protected void setFailedResult(final CPException exception) {
        setResult(TaskStateDo.CompletionResult.Failed, exception);
    }

    public void setSharesDone(int sharesDone) {
        // Clamps to the total so the remaining count cannot go below zero this way; for example 5
        // shares with sharesDone 8 stores 5 and getSharesLeft returns 0.
        if (sharesDone > mSharesNum) {
            logger.debug("sharesDone is bigger than mSharesNum. Resetting SharesDone " +
                    "to mSharesNum. sharesDone: {} mSharesNum: {}", sharesDone, mSharesNum);
            sharesDone = mSharesNum;
        }
        mSharesDone = sharesDone;
    }


    public int getShares() {
        return mSharesNum;
    }

    /**
     * Reads the field directly, so a subclass that recomputes shares in getShares() must have
     * refreshed mSharesNum before this is called.
     */
    public int getSharesLeft() {
        return mSharesNum - mSharesDone;
    }

    public void cancel() {
        // Bypasses setResult, so this overwrites any result, Success included, and is not subject
        // to the Incomplete assertion.
        mActionResult = TaskStateDo.CompletionResult.Canceled;
        notifyTaskReady();
    }

    /**
     * Notifies the workflow engine that the task is ready.
     */
    protected void notifyTaskReady() {
        // The profile ends before the engine is notified, so the engine's handling is not timed.
        // Notification errors are logged and not rethrown to the caller.
        profile.end();
        if (ProfileEntry.isEnabled() && logger.isDebugEnabled()) {
            logger.debug(profile.getProfile());
        }
        try {
            WorkflowEngine.getInstance().notifyTaskReady(getParentTask());
        } catch (CPException e) {
            logger.error("Error notifying that task is ready for " +
                    getLogString() + ". " + e.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug(e);
            }
        }
    }


    /**
     *  Returns the service end point for the action.
     */
    public ServiceEndPoint getServiceEndPoint() {
        // Set only through the two-argument constructor; the one-argument constructor leaves it
        // null and this assertion fails.
        Assert.notNull(mSrvEndPoint, "Service end point not initialized");
        return mSrvEndPoint;
    }

    /**
     * Gets an instance of the exception that lead to the failure completion of
     * this shared action.
     */
    public CPException getException() {
        return mException;
    }

    @Override
    public ProfileEntry getProfileEntry() {
        return profile;
    }

    /**
     * To support getting effective action when an action inherits off of other action,
     * default implementation will return this.
     * But there are some actions that override this, to provide logic to delegate execution of task to
     * other existing action, if they are same type.
     *
     * @param inheritAction
     * @return
     */
    public Action getEffectiveAction(Action inheritAction) {
        if (inheritAction == null)
            return this;

        // Returns inheritAction when this action's class is the same as, or a subclass of,
        // inheritAction's class; for example inheritAction of class A and this of class B extends
        // A gives inheritAction.
        if (inheritAction.getClass().isAssignableFrom(getClass())) {
            return inheritAction;
        }

        return this;
    }
}
