package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.CanActionBeExecuted;
import com.vmware.daas.cloneprep.common.callbacks.FaultBuilder;
import com.vmware.daas.cloneprep.common.callbacks.InterpretActionResult;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;

/**
 * Pairs an action with optional pre/post delegates and the can-execute and result delegates
 * consulted before and after running it.
 */
public class ActionLink {

    private final PreActionExecute preAction;
    private final PostActionExecute postAction;
    private CanActionBeExecuted canExecuteAction;
    private InterpretActionResult interpretActionResult;
    private final Action action;
    private ActionInParam actionParams;


    /**
     * Constructs an action link without an action, on which the
     * can-execute and result-interpreter delegates are 'null'.
     * Setting these delegates is a responsibility of the caller.
     */
    public ActionLink(PreActionExecute preAction,
                      PostActionExecute postAction,
                      FaultBuilder faultBuilder)
    {
        // Without an action, execute, cancel, notifyTaskReady and getLogString throw
        // NullPointerException, and canExecuteAction and getActionResult fail their assertions
        // until both delegates are set.
        action = null;
        canExecuteAction = null;
        interpretActionResult = null;

        this.preAction = preAction;
        this.postAction = postAction;
    }


    /**
     * Constructs an action link with default can-execute and
     * result-interpreter delegates based on the given action.
     * @param action The action that the action link contains.
     */
    public ActionLink(Action action, PreActionExecute preAction,
                      PostActionExecute postAction,
                      FaultBuilder faultBuilder)
    {
        Assert.notNull(action, "Action cannot be null");

        this.action = action;
        this.preAction = preAction;
        this.postAction = postAction;

        // Because action is guaranteed not-'null' any invocation on the delegates,
        // created here, is valid.
        canExecuteAction = new CanActionBeExecuted() {
            @Override
            public boolean invoke() {
                // Returns false once the parent task has any result other than Incomplete.
                return action.getTaskResult() ==
                        TaskStateDo.CompletionResult.Incomplete;
            }
        };

        interpretActionResult = new InterpretActionResult() {
            @Override
            public TaskStateDo.CompletionResult invoke() {
                // The default interpreter reports the action's own result unchanged.
                return action.getResult();
            }
        };
    }



    /**
     * Retrieves the action that this link contains.
     * @return The action that this link contains.
     */
    public Action getAction()
    {
        Assert.notNull(action, "Action cannot be null.");
        return action;
    }



    /**
     * Sets the delegate used to check 'Can this action be executed?' logic.
     * @param callback The delegate used to check 'Can this action be executed?'
     * logic. Cannot be 'null'.
     */
    public void setCanExecuteActionDelegate(final CanActionBeExecuted callback)
    {
        Assert.notNull(callback, "CanExecuteAction delegate is null.");
        canExecuteAction = callback;
    }



    /**
     * Retrieves the delegate invoked <ADV>before</ADV> action is executed.
     * @return The delegate invoked <ADV>before</ADV> action is executed.
     */
    public PreActionExecute getPreActionDelegate()
    {
        return preAction;
    }



    /**
     * Retrieves the delegate invoked <ADV>after</ADV> action is executed.
     * @return The delegate invoked <ADV>after</ADV> action is executed.
     */
    public PostActionExecute getPostActionDelegate()
    {
        return postAction;
    }



    /**
     * Checks 'Can this action be executed?'.
     * @return A value indicating whether given action can be executed.
     */
    public boolean canExecuteAction()
    {
        Assert.notNull(canExecuteAction, "CanExecuteAction delegate is null.");
        return canExecuteAction.invoke();
    }



    /**
     * Sets the delegate used to check and interpret the action result.
     * @param callback The delegate used to check and interpret the action
     * result. Cannot be 'null'.
     */
    public void setActionResultInterpreter(final InterpretActionResult callback)
    {
        Assert.notNull(callback, "InterpretActionResult delegate is null.");
        interpretActionResult = callback;
    }



    /**
     * Checks the action result and interprets it.
     * @return Interpreted action result.
     */
    public TaskStateDo.CompletionResult getActionResult()
    {
        Assert.notNull(interpretActionResult, "No delegate to interpret result.");
        return interpretActionResult.invoke();
    }

    /**
     * Execute before-method logic. This is step 0 of invocation.
     * @throws CPException
     */
    public void executePreAction() throws CPException {

        if (preAction != null) {
            // The returned parameters are kept for execute(); with no pre-action they are never
            // assigned and execute passes null.
            actionParams = preAction.invoke();
        }
    }

    public void executePostAction(Action inheritAction)
            throws CPException {

        // Checked only when an action is present; an action-less link runs its post delegate
        // without a result check.
        if (action != null) {
            // Only in OK case we invoke post-processing. This method
            // does not handle the failedState!
            Assert.that(getActionResult() == TaskStateDo.CompletionResult.Success,
                    "This method does not handle failed state.");
        }
        if (postAction != null) {
            postAction.invoke(inheritAction);
        }
    }

    /**
     * Executes the action with the parameters produced by the pre-action
     * delegate.
     * @throws CPException
     */
    public void execute() throws CPException {
        // The profile enters its running state before the body runs, so the timing covers
        // execute().
        action.getProfileEntry().goRun();
        action.execute(actionParams);
    }


    /**
     * Cancels the action.
     */
    public void cancel()
    {
        // Ends the profile before cancelling the action.
        action.getProfileEntry().end();
        action.cancel();
    }


    /**
     * Notifies that the task is ready with this action.
     */
    public void notifyTaskReady()
    {
        action.notifyTaskReady();
    }


    /**
     * @return returns log string of this action.
     */
    public String getLogString() {
        return action.getLogString();
    }
}
