package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.workflowengine.ComplexAction;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.daas.cloneprep.workflowengine.WorkflowEngine;

/**
 * An action that executes multiple tasks in parallel. It is used for tracking
 * execution of such tasks and responding back to the parent task after all of
 * them are executed.
 * 
 */
public class ExecuteMultipleTasksAction extends ComplexAction {
    /**
     * A MultiTasksActionCompletionEventHandler implementation which is
     * registered with the task and called when it completes.
     * This callback will be called again and again for each child task.
     * After all the children are successfully complete this will notify
     * the parent task.
     * If any of child tasks fails then failed result will be set in parent
     * task.
     */
    public class MultiTasksActionCompletionEventHandler extends Task.TaskCompletionEventHandler {
        /**
         * Constructor for MultiTasksActionCompletionEventHandler
         * 
         * @param task
         *            - The task, which will be associated with this event
         *            handler
         */
        private MultiTasksActionCompletionEventHandler(Task task) {
            super(task);
        }

        /**
         * The main callback that is invoked when the associated task completes
         * its execution. It stops counting progress and notifies the parent
         * task.
         * 
         * @throws CPException
         */
        @Override
        public void invoke() throws CPException {
            try {
            	// The execution of action and the call of this callback take
            	// place in different threads, so we lock to ensure consistency.
            	synchronized (mActionLock) {
            		Assert.that(completedTasksCounter < getTasks().length,
            				"Completed tasks counter is equal or greater to the number of tasks to be executed.");
            		// A completion beyond the task count is rejected before the counter moves.
            		// This keeps the result from being set a second time after the parent was
            		// notified.
            		if (completedTasksCounter >= getTasks().length) {
            			throw new CPException("Number of completed tasks " + 
            					completedTasksCounter + " greater " +
            					"than total tasks: " + getTasks().length);
            		}
            		// Every completion counts here, whether success, cancel or failure. When the
            		// counter reaches the task count, the final result is set exactly once.
            		++completedTasksCounter;
            		Task taskCompleted = (Task) callbackParam;
            		if (TaskStateDo.CompletionResult.Canceled == taskCompleted.getResult()) {
            			++canceledTasksCounter;
            		} else if (TaskStateDo.CompletionResult.Failed == taskCompleted.getResult()) {
            			taskFailedFlag = true;
            			Assert.notNull(taskCompleted.getFault(), "Task failed but Fault Object in task is null");
            			// Only the first failure's fault is kept; faults from later failures are
            			// dropped.
            			if (firstFault == null) {
            				firstFault = taskCompleted.getFault();
            			}
            		}
            		if (completedTasksCounter == getTasks().length) {
            			// Any failure outranks cancels. Canceled is reported only when every task
            			// was canceled, and a mix of success and cancel counts as success.
            			// Example: with 3 tasks, 2 canceled and 1 succeeded, the result is
            			// Success.
            			if (taskFailedFlag) {
            				setResult(TaskStateDo.CompletionResult.Failed, firstFault);
            			} else if (canceledTasksCounter == getTasks().length) {
            				setResult(TaskStateDo.CompletionResult.Canceled, null);
            			} else {
            				setResult(TaskStateDo.CompletionResult.Success, null);
            			}
            			// The parent is notified only on the last completion, under the lock, so
            			// it sees the final counters.
            			notifyTaskReady();
            		}
            	}
            } catch (Exception e) {
                logger.error("Failed invoke() for task ID: " +
                        ((Task) callbackParam).getTaskId() +
                        ", Task class: " + ((Task) callbackParam).getClass().getName() +
                        ". Exception: " + e.getMessage());
                // Any exception, including the CPException thrown above, is logged with the task
                // identity and rethrown wrapped in a new CPException.
                throw new CPException(e);
            }
        }

    }

    /**
     * This class implements the execute parameter for this
     * class.
     * 
     */
    public static class ExecuteParam implements ActionInParam {
        private final SetTasksParams setTasksParams;

        /**
         * This interface provides a delegate that sets meaningful params in
         * the tasks that the action will execute.
         * 
         */
        public interface SetTasksParams {
            /**
             * Invokes the delegate that sets meaningful params in
             * the tasks that the action will execute.
             * 
             * @param tasks
             *            - The tasks for which params will be set
             *            
             * @throws CPException
             */
            public void invoke(Task[] tasks) throws CPException;
        }

        /**
         * Constructor of ExecuteParam
         * 
         * @param setTasksParams
         *            - The SetTasksParams instance to be cached in this
         *            class
         * @throws CPException
         */
        public ExecuteParam(SetTasksParams setTasksParams)
                throws CPException {
            Assert.notNull(setTasksParams, "Delegate is null");

            this.setTasksParams = setTasksParams;
        }

        /**
         * Gets the SetTasksParams instance cached in this class
         * 
         * @return The SetTasksParams instance cached in this class
         * 
         * @throws CPException
         */
        public SetTasksParams getTasksParamsDelegate() throws CPException {
            Assert.notNull(setTasksParams, "Task params delegate is null.");
            return setTasksParams;
        }
    }

    /**
     * Declare logger
     */
    private static final CPLogger logger = new CPLogger(ExecuteMultipleTasksAction.class);

    /**
     * Counter of tasks that are complete
     */
    private int completedTasksCounter;

    /**
     * Counter of tasks that are canceled
     */
    private int canceledTasksCounter;

    /**
     * Flag indicating whether any of the tasks was failed.
     */
    private boolean taskFailedFlag;

    /**
     * Indicates whether all tasks were queued for execution
     */
    private boolean tasksQueued;
    
    /**
     * The first fault occurred during execution of the action.
     */
    private CPException firstFault;

    /**
     * Constructor of ExecuteMultipleTasksAction
     * 
     * @param parentTask
     *            - The parent of this action
     * @param tasksToExecute
     *            - The Tasks to be executed by this ComplexAction
     * @param srvEndPoint
     *            - The end point of the service that will carry out the
     *            execution.
     */
    public ExecuteMultipleTasksAction(Task parentTask,
            Task[] tasksToExecute, ServiceEndPoint srvEndPoint)
            throws CPException {
        super(parentTask, tasksToExecute);
        Assert.notNull(srvEndPoint, "Service endpoint is null.");
        if (logger.isDebugEnabled()) {
            logger.debug("ExecuteMultipleTasksAction - called to execute "
                    + tasksToExecute.length + " tasks. ");
        }

        // sum the shares of all tasks
        mSharesNum = Util.getTotalShares(tasksToExecute);

        // Copy the service endpoint to ensure that changes made to it by the
        // caller do not affect the object maintained in this action.
        mSrvEndPoint = new ServiceEndPoint(srvEndPoint.getType(), srvEndPoint.getUrl());
    }

    /**
     * Called to execute multiple tasks
     * 
     * @param actionParams
     *            - The params with which the action will be started. This should be an
     *            instance of ExecuteParam or descendant class to be valid.
     */
    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        // With no tasks, no completion handler would ever run and the parent would never be
        // notified.
        Assert.that(getTasks().length > 0, "Invalid tasks array.");
        Assert.that(!getIsCancelPending(),
                "Execute is called but action has been canceled.");

        // A null parameter skips the delegate, and the tasks start with the params they already
        // hold. The delegate runs before any task is queued. A parameter of another type throws
        // ClassCastException.
        if (null != actionParams) {
            ExecuteParam emtaParams = (ExecuteParam) actionParams;
            emtaParams.getTasksParamsDelegate().invoke(getTasks());
        }

        // Now queue the tasks in workflow engine. Lock this block of code,
        // so that we do not queue the same tasks multiple times.
        synchronized (mActionLock) {
            // The flag is shared with cancel(), so tasks are started at most once, whichever of
            // the two runs first.
            if (tasksQueued == false) {
                for (Task task : getTasks()) {
                    // The handler is registered before the task starts, so it is in place when the
                    // task begins.
                    task.registerCompletionCallback(
                            new MultiTasksActionCompletionEventHandler(task));
                    WorkflowEngine.getInstance().startNewTask(task);
                }

                tasksQueued = true;
            }
        }
    }

    /**
     * Called to cancel the multiple tasks this class represents
     */
    @Override
    public void cancel() {
        Task[] tasks = getTasks();
        Assert.notNull(tasks, "Tasks are null.");
        if (logger.isDebugEnabled()) {
            logger.debug("ExecuteMultipleTasksAction - called to cancel "
                    + tasks.length + " tasks. ");
        }
        // we try to cancel all the tasks even if some fail to start,
        // so that one bad task won't hurt others
        synchronized (mActionLock) {
            // Each task is asked to cancel. If the tasks were never queued, they are started
            // anyway, so they can run to a canceled end and report through the handler. That lets
            // the counter reach the total and the parent be notified.
            for (Task task : tasks) {
                task.requestCancel();
                if (tasksQueued == false) {
                    task.registerCompletionCallback(new MultiTasksActionCompletionEventHandler(
                            task));
                    // A failed start is logged and skipped, so the remaining tasks still get their
                    // cancel request.
                    try {
                        WorkflowEngine.getInstance().startNewTask(task);
                    } catch (CPException e) {
                        logger.error("Error starting new " + getLogString() + ". "
                                + e.getMessage());
                        if (logger.isDebugEnabled()) {
                            logger.debug(e);
                        }
                    }
                }
            }
            // Set after the loop, so a later execute() does not start these tasks again.
            tasksQueued = true;
        }
    }
}
