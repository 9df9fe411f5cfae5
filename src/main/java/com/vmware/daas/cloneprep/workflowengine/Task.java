/*
 * Runs a request's work as an ordered list of action links, with a TaskStateDo holding the index
 * of the next action, shares done, result and fault. Once the task state is set, a caller
 * alternates executeNextAction, which cancels, skips or starts the action at that index, with
 * completePrevAction, which reads that action's result, records faults, reports progress, adds its
 * shares and advances the index. When the index reaches the list size, the profile ends, an
 * Incomplete result becomes Success and the registered completion callbacks fire. Inter-task locks
 * are checked against the task class and its actions before being stored. Progress goes to the
 * ProgressReportHandler singleton only for request ids registered there.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.action.LargeSharesVcAction;
import com.vmware.daas.cloneprep.action.cpe.LargeSharesCpeAction;
import com.vmware.daas.cloneprep.common.CPCheckedRuntimeException;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPRuntimeException;
import com.vmware.daas.cloneprep.common.callbacks.CallbackWithParam;
import com.vmware.daas.cloneprep.common.callbacks.EventNotification;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry.ProfileBehavior;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry.ProfileField;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry.ProfileLevel;
import com.vmware.daas.cloneprep.common.profiling.Profileable;
import com.vmware.daas.cloneprep.common.progress.CloneProgressUpdateable;
import com.vmware.daas.cloneprep.common.progress.PrimeResourceProgressUpdateable;
import com.vmware.daas.cloneprep.common.progress.ProgressReportHandler;
import com.vmware.daas.cloneprep.common.progress.ProgressReportHandler.CloneStatus;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo.CompletionResult;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionSpec;
import com.vmware.daas.cloneprep.service.PrimeResourcesProgress.ResourceProgressState;
import com.vmware.daas.cloneprep.workflowengine.LockManager.InterTaskLock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements Profileable with one task-level profile entry, created in the constructor and ended
 * once every action has been completed.
 */
public abstract class Task implements Profileable {
	/**
	 * Completion callback that carries the task it belongs to; it is added through
	 * registerCompletionCallback and fired by notifyCompletion.
	 */
	public abstract static class TaskCompletionEventHandler extends
			CallbackWithParam<Task> {
		public TaskCompletionEventHandler(Task param) {
			super(param);
		}
	}

	/**
	 * Holds the completion callbacks; it has package access, so other classes in the workflow
	 * engine package can reach it directly.
	 */
	EventNotification taskCompleteEventNotification = new EventNotification();
	/**
	 * Ordered actions of the task; the state's next action index points into this list, and an
	 * index equal to its size means every action has been completed.
	 */
	private final List<ActionLink> actionLinks = new ArrayList<ActionLink>();
	/**
	 * Set through setTaskState; most accessors assert that it is non-null, so it must be set
	 * before the task is executed or queried.
	 */
	protected TaskStateDo taskState;
	/**
	 * Monitor that guards mCancelPending and the overall progress updates in
	 * updateIncrementalProgress and updateProgress.
	 */
	protected Object mTaskLock = new Object();
	protected boolean mCancelPending;
	protected final String requestId;
	protected final Request request;
	protected final ProfileEntry profile;
	private static final CPLogger logger = new CPLogger(Task.class);
	/**
	 * Null means no locking is required; once it is set, addActionLink refuses links whose action
	 * is a ComplexAction.
	 */
	private InterTaskLock interTaskLock;
	private boolean isInheritingResults = false;
	private boolean failedDueToLocking = false;
	/**
	 * Declared volatile so that a change made on one thread is seen by readers on other threads
	 * without synchronization.
	 */
	private volatile boolean lockOwner = false;
	/**
	 * -1 means not yet assigned; setPriority fills it once from the engine's sequence counter.
	 */
	private long priority = -1;
	/**
	 * Set after the first run of checkAndAddAdditionalLockCombinations so that the hook runs only
	 * once.
	 */
	boolean additionalLocksAdded = false;
	/**
	 * Built lazily and cached by getLogString.
	 */
	private String logString;
	// Store adSpec of job against machineName as key
	private static Map<String, AdConnectionSpec> cachedAdSpec = new ConcurrentHashMap<String, AdConnectionSpec>();

	/**
	 * Stores the request and its id and builds the profile entry. The profile can only carry the
	 * request id at this point, because the task id arrives later with setTaskState. The request
	 * id is also passed to RequestId.set, as executeNextAction does before it runs each action.
	 */
	protected Task(final Request request) {
		Assert.notNull(request, "Request cannot be null");
		this.request = request;
		this.requestId = request.getRequestId();
		// This must follow the requestId assignment, because createProfileEntry reads that field.
		profile = createProfileEntry();

		if (logger.isDebugEnabled()) {
			logger.debug("Profile Entry created for task: "
					+ getClass().getSimpleName() + "  Request id = "
					+ request.getRequestId());
		}

		RequestId.set(getRequestId());
	}

	/**
	 * Profile entry at TASK level with WAIT_ON_CREATE behaviour, tagged with the request id.
	 */
	private ProfileEntry createProfileEntry() {
		ProfileEntry pe = new ProfileEntry(ProfileLevel.TASK,
				ProfileBehavior.WAIT_ON_CREATE);
		pe.addProfileDetail(ProfileField.REQUEST_ID, requestId);
		// Task id will be added later when we know it
		return pe;
	}

	@Override
	public ProfileEntry getProfileEntry() {
		return profile;
	}

	/**
	 * Appends a single link; a null link is logged and dropped. If a lock is already set, a
	 * ComplexAction link makes Assert.fail fire before the add, which matches the check
	 * setInterTaskLock runs on links added earlier.
	 */
	protected void addActionLink(final ActionLink link) {
		if (interTaskLock != null && link != null) {
			if (link.getAction() instanceof ComplexAction) {
				Assert.fail("InterTaskLock can only be set for simple action types."
						+ "Failed while setting lock on task: "
						+ getClass()
						+ " because of action: "
						+ link.getAction().getClass());
			}
		}
		if (link != null) {
			actionLinks.add(link);
		} else {
			logger.info("No action link added as it is null");
		}
	}

	/**
	 * A null list fails the assertion. Null entries are skipped and the rest are appended in
	 * order. Unlike addActionLink, this path does not check ComplexAction links against an
	 * inter-task lock.
	 */
	protected void addActionLinks(final List<ActionLink> links) {
		Assert.notNull(links, "ActionLink list is null");

		// The list may contain null action links; skip those entries
		List<ActionLink> filteredLinks = new ArrayList<ActionLink>();
		for (ActionLink link : links) {
			if (link == null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Detect a null ActionLink in task: "
							+ getClass().getName() + ". Skipping it.");
				}
				continue;
			}
			filteredLinks.add(link);
		}

		actionLinks.addAll(filteredLinks);
	}

	/**
	 * Returns the link at the state's next action index. The assertion rejects an index at or past
	 * the end, for example 3 with three links, so it cannot be called once every action has been
	 * completed.
	 */
	protected ActionLink getNextActionLink() {
		Assert.notNull(taskState, "TaskState is not set yet");
		Assert.that(taskState.getNextActionIndex() < actionLinks.size(),
				"Next Action Index : " + taskState.getNextActionIndex()
						+ " is bigger then the size of action link");
		return actionLinks.get(taskState.getNextActionIndex());
	}

	/**
	 * Copy of the actions in link order; getTotalShares sums these.
	 */
	protected Action[] getActions() {
		final Action[] actions = new Action[actionLinks.size()];
		int i = 0;
		for (final ActionLink link : actionLinks) {
			actions[i++] = link.getAction();
		}
		return actions;
	}

	/**
	 * Records the task id, and the task name when one is set, on the profile; getLogString and
	 * executeNextAction later read the task id through the state.
	 */
	protected void setTaskState(final TaskStateDo taskState) {
		Assert.notNull(taskState, "Cannot set a null taskState");
		this.taskState = taskState;
		profile.addProfileDetail(ProfileField.TASK_ID, this.taskState.getTaskId());
		if (taskState.getTaskName() != null) {
			profile.addProfileDetail(ProfileField.TASK_NAME, taskState.getTaskName());
		}
	}

	/**
	 * Reports RUNNING with zero shares for clone or resource-priming tasks, but only while the
	 * next index is 0 and the request is registered for progress. Other task types report nothing
	 * here.
	 */
	private void registerProgressUpdateableTasks() throws CPException {
		// This method should only be called at the start of a task
		if (taskState.getNextActionIndex() != 0) {
			return;
		}

		// Progress reporting is not necessary for this request
		if (!ProgressReportHandler.getInstance().isRegistered(getRequestId())) {
			return;
		}

		if (this instanceof CloneProgressUpdateable) {
			CloneProgressUpdateable cpu = (CloneProgressUpdateable) this;
			ProgressReportHandler.getInstance().updateCloneProgress(
					getRequestId(), cpu.getCloneUUID(), cpu.getCloneContext(),
					0 /* dummy number of shares */,
					CloneStatus.RUNNING, null);
		} else if (this instanceof PrimeResourceProgressUpdateable) {
			PrimeResourceProgressUpdateable prpu = (PrimeResourceProgressUpdateable) this;

			ProgressReportHandler.getInstance().updateResourcePrimingProgress(
					getRequestId(),
					prpu.getResourceContext(),
					ResourceProgressState.RUNNING,
					0 /* dummy number of shares */, null);
		}
	}

	/**
	 * Maps an action result onto a clone status. A Success result becomes SUCCEEDED only for the
	 * last action; otherwise the clone's current status is kept, so Success on action 1 of 3
	 * leaves the status unchanged.
	 */
	private  CloneStatus toProgressStatus(
			CloneStatus currentProgressState,
			TaskStateDo.CompletionResult actionResult, boolean lastAction)
			throws CPException {
		CloneStatus status;
		switch (actionResult) {
		case Incomplete:
			status = CloneStatus.RUNNING;
			break;
		case Canceled:
			status = CloneStatus.CANCELLED;
			break;
		case Failed:
			status = CloneStatus.FAILED;
			break;
		case Success:
			if (lastAction) {
				status = CloneStatus.SUCCEEDED;
			} else {
				status = currentProgressState; // no change
			}
			break;
		default:
			throw new CPException("Invalid Result: " + actionResult);
		}

		return status;
	}

	/**
	 * The same mapping for resource priming, except that the last-action check calls
	 * isCurrentActionLast directly.
	 */
	private ResourceProgressState toResourceProgressStatus(
			ResourceProgressState currentProgressState,
			TaskStateDo.CompletionResult actionResult) throws CPException {
		ResourceProgressState status;
		switch (actionResult) {
		case Incomplete:
			status = ResourceProgressState.RUNNING;
			break;
		case Canceled:
			status = ResourceProgressState.CANCELLED;
			break;
		case Failed:
			status = ResourceProgressState.FAILED;
			break;
		case Success:
			// This runs before completePrevAction advances the index, so the current action is the
			// one that has just finished.
			if (isCurrentActionLast()) {
				status = ResourceProgressState.SUCCESS;
			} else {
				status = currentProgressState; // no change
			}
			break;
		default:
			throw new CPException("Invalid Result: " + actionResult);
		}

		return status;
	}

	/**
	 * A failure here is logged as a warning and swallowed, so a state progress error does not stop
	 * the caller.
	 */
	public void updateStateProgress() {
		try {
			ProgressReportHandler.getInstance().updateStateProgress(
					getRequestId());
		} catch (CPException e) {
			logger.warn("Failed while updating the state progress for "
					+ getLogString() + ":" + e.getMessage());
		}
	}

	/**
	 * Finds the action now running and returns null when every link has been completed. For an
	 * ExecuteMultipleTasksAction it recurses into the first child task whose shares are not all
	 * completed, and it returns null if every child is done.
	 */
	private Action getActiveAction() {
		int nextActionIndex = taskState.getNextActionIndex();
		if (nextActionIndex == actionLinks.size()) {
			return null;
		}
		Action action = actionLinks.get(nextActionIndex).getAction();
		if(action instanceof ExecuteMultipleTasksAction) {
			ExecuteMultipleTasksAction emta = (ExecuteMultipleTasksAction)action;
			for(Task task:emta.getTasks()) {
				TaskStateDo tsd = task.getTaskState();
				if(!tsd.getAllSharesCompleted()) {
					return task.getActiveAction();
				}
			}
			return null;
		}
		return action;
	}

	/**
	 * Adds the given shares to the overall progress, but only for registered requests whose task
	 * is ProgressUpdateable and not a clone task.
	 */
	public void updateIncrementalProgress(int incrementalSharesDone)
			throws CPException {
		// Progress reporting is not necessary for this request
		if (!ProgressReportHandler.getInstance().isRegistered(getRequestId())) {
			return;
		}

		if (!(this instanceof ProgressUpdateable)) {
			return;
		}
		if (this instanceof CloneProgressUpdateable) {
			// Incremental update is not supported for clone
			return;
		}

		// Serialized on mTaskLock together with the same call in updateProgress.
		synchronized (mTaskLock) {
			ProgressReportHandler.getInstance().updateOverallProgress(
					getRequestId(), incrementalSharesDone);
		}
	}

	/**
	 * Asks the running action, if it is a large-shares VC or CPE action, to advance its own
	 * progress; other action types are left alone.
	 */
	public void requestIncrementalProgress() throws CPException {
		// Progress reporting is not necessary for this request
		if (!ProgressReportHandler.getInstance().isRegistered(getRequestId())) {
			return;
		}

		Action action = getActiveAction();
		if (action != null) {
			if (action instanceof LargeSharesVcAction) {
				LargeSharesVcAction largeSharesVcAction = (LargeSharesVcAction) action;
				largeSharesVcAction.advanceActionProgressIncrementally();
			}
			if (action instanceof LargeSharesCpeAction) {
				LargeSharesCpeAction largeSharesCpeAction = (LargeSharesCpeAction) action;
				largeSharesCpeAction.advanceActionProgressIncrementally();
			}
		}
	}

	/**
	 * Called from completePrevAction before the index moves, so the next link is the action that
	 * has just finished. Tasks that are not ProgressUpdateable update only the state progress.
	 * Plain ProgressUpdateable tasks add to the overall count. Clone and priming tasks report a
	 * status mapped from the action result, together with the action's exception.
	 */
	private void updateProgress() throws CPException {
		// Progress reporting is not necessary for this request
		if (!ProgressReportHandler.getInstance().isRegistered(getRequestId())) {
			return;
		}
		// A State Task only updates the state progress
		if (!(this instanceof ProgressUpdateable)) {
			updateStateProgress();
			return;
		}

		// The amount reported as done is whatever getSharesLeft returns for the finished action.
		int sharesDone = getNextActionLink().getAction().getSharesLeft();

		if (!(this instanceof CloneProgressUpdateable)
				&& !(this instanceof PrimeResourceProgressUpdateable)) {
			synchronized (mTaskLock) {
				ProgressReportHandler.getInstance().updateOverallProgress(
						getRequestId(), sharesDone);
			}
			return;
		}

		Task task = this;
		if (task instanceof CloneProgressUpdateable) {
			CloneProgressUpdateable cloneProgress = (CloneProgressUpdateable) task;
			CloneStatus status = toProgressStatus(
					cloneProgress.getProgressState(),
					getNextActionLink().getActionResult(), isCurrentActionLast());
			ProgressReportHandler.getInstance().updateCloneProgress(
					getRequestId(), cloneProgress.getCloneUUID(),
					cloneProgress.getCloneContext(), sharesDone, status,
					getNextActionLink().getAction().getException());
		}

		// This is a separate if rather than an else, so a task that implements both interfaces
		// reports through both branches.
		if (this instanceof PrimeResourceProgressUpdateable) {
			PrimeResourceProgressUpdateable primeProgress = (PrimeResourceProgressUpdateable) this;
			ResourceProgressState status = toResourceProgressStatus(
					primeProgress.getProgressState(),
					getNextActionLink().getActionResult());
			ProgressReportHandler.getInstance().updateResourcePrimingProgress(
					getRequestId(), primeProgress.getResourceContext(), status,
					sharesDone, getNextActionLink().getAction().getException());
		}
	}

	/**
	 * Runs one step for the action at the next index without advancing the index. A pending or
	 * stored cancel marks the task Canceled and cancels the link. A failed task skips the action.
	 * Otherwise the action runs only if canExecuteAction allows it, with its pre-action run first.
	 */
	public void executeNextAction() {
		RequestId.set(getRequestId());
		ActionLink actionLink = getNextActionLink();
		try {
			// Tags the action's profile with this task's id only if it has no task id yet, so a
			// repeated call keeps the first value.
			if (actionLink.getAction().getProfileEntry()
					.getProfileDetail(ProfileField.TASK_ID) == null) {
				actionLink.getAction().getProfileEntry()
						.addProfileDetail(ProfileField.TASK_ID, getTaskId());
			}
			if (getIsCancelPending() || getTaskState().getCanceled()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Cancelling " + actionLink.getLogString());
				}
				// An already stored Canceled result is left alone; only a pending request is
				// turned into a result here.
				if (!getTaskState().getCanceled()) {
					taskState.setResult(CompletionResult.Canceled);
				}
				actionLink.cancel();
			} else if (getTaskState().getFailed()) {
				// if task is failed, there is no use running it.
				// we can skip execution of the action and mark it as done.
				if (logger.isDebugEnabled()) {
					logger.debug("Skipping "
							+ actionLink.getAction().getClass()
									.getSimpleName() + " as "
							+ getLogString() + " has failed.");
				}
				// The action gets neither its pre-action nor execute; only the ready notification
				// is sent for the link.
				actionLink.notifyTaskReady();
			} else if (actionLink.canExecuteAction()) {
				if (logger.isDebugEnabled()) {
					logger.debug(actionLink.getLogString()
							+ " is being executed.");
				}
				actionLink.executePreAction();
				actionLink.execute();

			}

			try {
				// This runs after whichever branch was taken, and a failure in it is only logged.
				registerProgressUpdateableTasks();
			} catch (CPException e) {
				logger.warn("Unable to register progress updateable tasks "
						+ actionLink.getLogString() + ":" + e.getMessage());
			}

		} catch (final Exception ex) {
			CPException cpEx = null;
			// Runtime errors of type CPRuntimeException are wrapped in a checked
			// CPCheckedRuntimeException, CPExceptions are kept as they are, and anything else is
			// wrapped as an unknown error, so the action always receives a CPException.
			if (ex instanceof CPRuntimeException) {
				cpEx = new CPCheckedRuntimeException("Runtime error: "
						+ ex.getMessage(), (CPRuntimeException) ex);
			} else if (ex instanceof CPException) {
				cpEx = (CPException) ex;
			} else {
				cpEx = new CPException("Unknown error", ex);
			}
			logger.error("Unexpected error executing "
					+ actionLink.getLogString() + ": " + ex.getMessage());
			if (logger.isDebugEnabled()) {
				logger.debug("Unexpected error executing "
						+ actionLink.getLogString(), ex);
			}
			// The Failed result lets completePrevAction record the exception as the task fault.
			actionLink.getAction().setResult(CompletionResult.Failed, cpEx);
			actionLink.notifyTaskReady();
		}
		RequestId.set(null);
	}

	/**
	 * Consumes the result of the action at the next index and moves past it. Failed stores the
	 * action's exception as the task fault, Success runs the post action with the given action to
	 * inherit from, and Incomplete or Canceled are only logged. If anything throws, the task
	 * records a fault, jumps to the end and still fires completion.
	 */
	public void completePrevAction(Action inheritAction) {
		ActionLink actionLink = getNextActionLink();
		try {
			Action action = actionLink.getAction();
			CompletionResult result = actionLink.getActionResult();
			switch (result) {
			case Incomplete:
				if (logger.isDebugEnabled()) {
					logger.debug("Skipped incomplete " + action.getLogString());
				}
				break;
			case Canceled:
				if (logger.isDebugEnabled()) {
					logger.debug(action.getLogString() + " cancelled.");
				}
				break;
			case Failed:
				// Makes sure setFault and the log line below receive a non-null exception.
				if (action.getException() == null) {
					logger.error("Missing exception object for: "
							+ action.getLogString());
					action.setResult(result, new CPException(
							"Action failed but exception is null."));
				}
				setFault(action.getException());
				logger.error(action.getLogString()
						+ " failed at index="
						+ getTaskState().getFailedActionIndex() + " with "
						+ action.getException().toString());
				break;
			case Success:
				if (logger.isDebugEnabled()) {
					logger.debug(action.getLogString() + " succeeded.");
				}
				// A post-action failure becomes the task fault, but shares and index are still
				// advanced below.
				try {
					actionLink.executePostAction(inheritAction);
				} catch (CPException e) {
					setFault(e);
					logger.error("Failed while executing the post action for "
							+ action.getLogString() + " at index="
							+ getTaskState().getFailedActionIndex() + " with "
							+ e.toString());
				}
				break;
			default:
				setFault(new CPException("Unexpected action result: " + result
						+ " for " + action.getClass().getSimpleName()));
				logger.error("Got unexpected action result: " + result
						+ " for " + action.getLogString() + " at index="
						+ getTaskState().getFailedActionIndex());
				break;
			}
			try {
				updateProgress();
			} catch (CPException e) {
				logger.warn("Failed while updating the progress for "
						+ action.getLogString() + ":" + e.getMessage());
			}

			// Shares done grows by the action's full share count whatever the result; for example,
			// 10 done plus an action of 5 shares gives 15.
			taskState.setSharesDone(taskState.getSharesDone()
					+ actionLink.getAction().getShares());
			taskState.incrementActionIndex();

			// Checked after the increment, so this is true right after the last link is completed.
			if (getAllActionsExecuted()) {
				profile.end();
				if (ProfileEntry.isEnabled() && logger.isDebugEnabled()) {
					logger.debug(profile.getProfile());
				}
				// Incomplete is the default result; a result already stored, such as the Canceled
				// one that executeNextAction sets, is kept.
				if (taskState.getResult() == CompletionResult.Incomplete) { // default
					taskState.setResult(CompletionResult.Success);
					updateStateProgress();
				}
				notifyCompletion();
			}
		} catch (final Exception ex) {
			CPException cpEx = null;
			if (ex instanceof CPRuntimeException) {
				cpEx = new CPCheckedRuntimeException(
						"Runtime error in completePrevAction:" + ex.getMessage(),
						(CPRuntimeException) ex);
			} else if (ex instanceof CPException) {
				cpEx = (CPException) ex;
			} else {
				cpEx = new CPException("Unknown error in completePrevAction",
						ex);
			}
			setFault(cpEx);
			// Try marking current state of the task
			updateStateProgress();
			logger.error("Unexpected error in completePrevAction "
					+ actionLink.getLogString() + " at index="
					+ getTaskState().getFailedActionIndex() + " : "
					+ ex.getMessage());
			if (logger.isDebugEnabled()) {
				logger.debug("Unexpected error in completePrevAction "
						+ actionLink.getLogString(), ex);
			}
			logger.warn("Marking all action for " + getLogString()
					+ " as executed.");
			// Moving the index to the end makes getAllActionsExecuted true, so the task counts as
			// finished even though later actions never ran.
			markAllActionsExecuted();

			notifyCompletion();
		}
	}

	/**
	 * Replays a finished task's results into this one. For each link of the completed task, in
	 * order, it copies the action result and exception onto this task's next action and completes
	 * that action, passing the completed action on to the post action. getNextActionLink asserts
	 * if this task has fewer links.
	 */
	public void inheritResults(Task completedTask) {
		for (ActionLink completedLink : completedTask.actionLinks) {
			ActionLink currentLink = getNextActionLink();
			currentLink.getAction()
					.setResult(completedLink.getAction().getResult(),
							completedLink.getAction().getException());
			completePrevAction(completedLink.getAction());
			// hasNextAction returns null once the index reaches the end.
			if (hasNextAction() == null) {
				logger.info("Finished " + getLogString() + ". Task state: "
						+ getResult());
				getProfileEntry().end();
			}
		}
	}

	public void registerCompletionCallback(
			final TaskCompletionEventHandler callback) {
		taskCompleteEventNotification.addNotification(callback);
	}

	protected void notifyCompletion() {
		taskCompleteEventNotification.onEvent();
	}

	/**
	 * Asserting accessor that the public getters use for the task state.
	 */
	public TaskStateDo checkTaskState() {
		TaskStateDo taskState = getTaskState();
		Assert.notNull(taskState, "Task state is null");
		return taskState;
	}

	/**
	 * Returns the service end point of the next action, or null once every action has been
	 * completed; inheritResults treats null as finished.
	 */
	public ServiceEndPoint hasNextAction() {
		checkTaskInit();
		ServiceEndPoint srvEndPoint = null;
		TaskStateDo taskState = checkTaskState();
		if (taskState != null
				&& taskState.getNextActionIndex() < actionLinks.size()) {
			srvEndPoint = actionLinks
					.get(taskState.getNextActionIndex()).getAction()
					.getServiceEndPoint();
		}
		return srvEndPoint;
	}

	/**
	 * Sets the pending flag that executeNextAction checks before each action, and tells each
	 * ComplexAction to cancel at once. A repeated call only logs a warning, and the flag stays
	 * set.
	 */
	public void requestCancel() {
		checkTaskInit();
		synchronized (mTaskLock) {
			if (mCancelPending) {
				logger.warn("Task has already been canceled.");
			}
			mCancelPending = true;

			for (int index = 0; index < actionLinks.size(); index++) {
				Action action = actionLinks.get(index).getAction();
				if (action instanceof ComplexAction) {
					ComplexAction complexAction = (ComplexAction) action;
					// Complex Action can take longer to complete without
					// reaching the next
					// action; therefore it should be notified to abort
					// right away.
					complexAction.requestCancel();
				}
			}
		}
	}

	/**
	 * Reads the flag under mTaskLock so that a cancel made on another thread is seen.
	 */
	protected boolean getIsCancelPending() {
		boolean mCancelPending;
		synchronized (mTaskLock) {
			mCancelPending = this.mCancelPending;
		}
		return mCancelPending;
	}

	protected void checkTaskInit() {
		Assert.that(actionLinks != null
				&& getTaskState() != null
				&& getTaskState().getNextActionIndex() < Integer.MAX_VALUE,
				"Task has not been initialized.");
	}

	/**
	 * The assertion passes when the task id is set, or when the task id and the request id are
	 * both null.
	 */
	public String getTaskId() {
		checkTaskInit();
		TaskStateDo taskState = checkTaskState();
		Assert.that(
						null != taskState.getTaskId()
								|| (null == getRequestId() && null == taskState
										.getTaskId()),
						"Task id is null although the request has been persisted, or vice versa.");
		return taskState.getTaskId();
	}

	public String getRequestId() {
		return requestId;
	}

	public Request getRequest() {
		return request;
	}

	/**
	 * Recomputes the total from the current actions with Util.getTotalShares and raises the stored
	 * total when the sum is larger: stored 10 and summed 12 stores 12. A smaller sum is returned
	 * but not stored. The stored total must already be non-zero.
	 */
	public int getTotalShares() {
		checkTaskInit();
		TaskStateDo taskState = checkTaskState();
		Assert.that(0 != taskState.getTotalShares(),
				"Total number of shares has not been initialized");

		// To get the most precise value of total shares,
		// calculate them from sum of actions
		int totalShares = Util.getTotalShares(getActions());
		if (totalShares > taskState.getTotalShares()) {
			// Keep the stored total in line with the bigger, more
			// up-to-date value
			taskState.setTotalShares(totalShares);
		}

		return totalShares;
	}

	public int getSharesDone() {
		checkTaskInit();
		TaskStateDo taskState = checkTaskState();
		return taskState.getSharesDone();
	}

	public TaskStateDo.CompletionResult getResult() {
		checkTaskInit();
		TaskStateDo taskState = checkTaskState();
		return taskState.getResult();
	}

	public TaskStateDo getTaskState() {
		return taskState;
	}

	/**
	 * True when the index equals the link count; an index past the end fails the assertion.
	 */
	public boolean getAllActionsExecuted() {
		TaskStateDo taskState = checkTaskState();
		Assert.that(taskState.getNextActionIndex() <= actionLinks.size(),
				"Invalid Action index");
		return taskState.getNextActionIndex() == actionLinks.size();
	}

	/**
	 * completePrevAction uses this after an unexpected error to end the task early.
	 */
	public void markAllActionsExecuted() {
		TaskStateDo taskState = checkTaskState();
		taskState.setNextActionIndex(actionLinks.size());
	}

	public boolean isCurrentActionFirst() {
		return taskState.getNextActionIndex() == 0;
	}

	/**
	 * Called before completePrevAction advances the index, so it is true while the last action is
	 * being completed.
	 */
	public boolean isCurrentActionLast() {
		return taskState.getNextActionIndex() == actionLinks.size() - 1;
	}

	public com.vmware.daas.cloneprep.common.CPException getFault() {
		TaskStateDo taskState = checkTaskState();
		return taskState.getFault();
	}

	public void setFault(final CPException value) {
		TaskStateDo taskState = checkTaskState();
		taskState.setFault(value);
	}

	/**
	 * Tasks are not throttleable unless a subclass overrides this.
	 */
	public boolean isThrottleable() {
		return false;
	}

	/*
	 * The following methods perform locking
	 */
	protected boolean isLockingRequired() {
		// A task needs locking exactly when an inter-task lock has been set on it.
		return interTaskLock != null;
	}

	public InterTaskLock getInterTaskLock() {
		return interTaskLock;
	}

	/**
	 * Stores a non-CPE lock after checks. The lock must belong to exactly this task class. Image
	 * link locks are accepted only for the listed tasks, and for those they are stored at once
	 * without checking actions. Any other lock is refused on listed tasks, and on other tasks it
	 * is refused if any current link holds a ComplexAction.
	 */
	final public void setInterTaskLock(final InterTaskLock interTaskLock) {
		Assert.that(!interTaskLock.isCpeLock(),
				"setInterTaskLock cannot be used to set CPE locks");

		// The comparison is of exact classes, so a subclass of the lock's task class is refused.
		if (this.getClass() != interTaskLock.taskClz) {
			Assert.fail("InterTaskLock " + interTaskLock
					+ " cannot be set on task: " + getClass());
		}

		if (this.getClass() == PrimeInternalVmsWrapperTask.class
				|| this.getClass() == UnprimeInternalVmsTask.class
				|| this.getClass() == SweepReplicaVmTask.class
				|| this.getClass() == SweepParentVmTask.class
				|| this.getClass() == SweepInternalTemplateVmTask.class
				|| this.getClass() == ForceSweepParentVmTask.class
				|| this.getClass() == RecoverParentTemplateTask.class
				|| this.getClass() == ForceRecoverParentTemplateTask.class
				|| this.getClass() == InternalVmLookupTask.class
				|| this.getClass() == CreateSingleCloneWrapperTask.class
				|| this.getClass() == ResyncSingleCloneWrapperTask.class
				|| this.getClass() == FinalizeClonesTask.class) {
			if (interTaskLock.isImageLinkLock()) {
				this.interTaskLock = interTaskLock;
				return;
			} else {
				Assert.fail("InterTaskLock should only be set for simple action types."
						+ "Failed while setting lock" + interTaskLock
						+ " on task: " + getClass());
			}
		} else if (interTaskLock.isImageLinkLock()) {
			// Image Link locks are only allowed on the tasks listed above
			Assert.fail(interTaskLock + " cannot be set for " + getClass());
		}

		for (ActionLink aLink : actionLinks) {
			if (aLink.getAction() instanceof ComplexAction) {
				Assert.fail("InterTaskLock can only be set for simple action types."
						+ "Failed while setting lock on task: "
						+ getClass()
						+ " because of action: "
						+ aLink.getAction().getClass());
			}
		}

		this.interTaskLock = interTaskLock;
	}

	/**
	 * Stores a CPE lock only if it is an IT lock and LockManager counts this class as an IT lock
	 * contender, or if it is a clone lock and the class is a clone lock contender. Unlike
	 * setInterTaskLock, this does not check the actions.
	 */
	final public void setCpeInterTaskLock(final InterTaskLock interTaskLock) {
		Assert.that(interTaskLock.isCpeLock(),
				"setCpeInterTaskLock is used to set only CPE locks");

		if (this.getClass() != interTaskLock.taskClz) {
			Assert.fail("InterTaskLock " + interTaskLock
					+ " cannot be set on task: " + getClass());
		}

		if ((interTaskLock.isCpeItLock() && LockManager.isCpeItLockContender(this
				.getClass()))
				|| (interTaskLock.isCpeCloneLock() && LockManager.isCpeCloneLockContender(this
						.getClass()))) {
			this.interTaskLock = interTaskLock;
		} else {
			Assert.fail("The task " + getClass()
					+ " is not eligible for the CPE lock " + interTaskLock);
		}
	}

	public boolean isInheritingResults() {
		return isInheritingResults;
	}

	/**
	 * One-way flag; this class offers no way to clear it.
	 */
	public void setInheritResults() {
		isInheritingResults = true;
	}

	/**
	 * Returns if the task possesses lock or not
	 */
	public boolean isLockOwner() {
		return lockOwner;
	}

	/**
	 * Sets the task as lock owner status
	 * @param lockOwner - true if task owns a lock
	 */
	public void setLockOwner(boolean lockOwner) {
		this.lockOwner = lockOwner;
	}

	public boolean isFailedDueToLocking() {
		return failedDueToLocking;
	}

	/**
	 * One-way flag, like setInheritResults.
	 */
	public void setFailedDueToLocking() {
		failedDueToLocking = true;
	}

	/**
	 * Adds the additional lock combinations once, unless the task is canceled or has failed
	 */
	protected void checkAndAddAdditionalLockCombinations() {
		if (getIsCancelPending() || getTaskState().getCanceled()
				|| getTaskState().getFailed()) {
			logger.info("Task: " + getTaskId()
					+ " is cancelled or has failed."
					+ "No additional lock combo will be added.");
		} else if (!additionalLocksAdded) {
			// Add the additional locks only once, so that a retry does not
			// add them again.
			addAdditionalLockCombinations();
			additionalLocksAdded = true;
		}
	}

	/**
	 * This method can be used for tasks where we want to add any additional
	 * lock combination to ensure locking.
	 */
	protected void addAdditionalLockCombinations() {
	};

	/**
	 * Assigns the priority only once; later calls keep the first sequence number.
	 */
	final void setPriority() throws CPException {
		if (priority == -1) {
			priority = WorkflowEngine.getInstance().getNextSequenceNumber();
		}
	}

	public final long getPriority() {
		// Returns -1 until setPriority has run.
		return priority;
	}
	
	public String getLogString() {
		// Built once and cached, so the task id and priority shown are those at the first call. A
		// call before setTaskState fails the assertion in getTaskId.
		if (logString == null) {
			StringBuilder msg = new StringBuilder();
			msg.append("Task=[");
			msg.append(getClass().getSimpleName()).append(":")
					.append(getTaskId()).append(":").append(getPriority())
					.append("]");

			msg.append(", requestId=").append(getRequestId());
			logString = msg.toString();
		}

		return logString;
	}
	
	public static void addAdConnectionSpec(String machineName,
			AdConnectionSpec adSpec) {
		// Null names or specs are ignored; ConcurrentHashMap would reject a null key or value.
		if (machineName != null && adSpec != null) {
			cachedAdSpec.put(machineName, adSpec);
		}
	}

	/**
	 * Returns null for a null name or a machine with no cached spec.
	 */
	public static AdConnectionSpec getAdConnectionSpecforIT(String machineName) {
		if (machineName != null) {
			return cachedAdSpec.get(machineName);

		}
		return null;
	}
	
	public static void removeAdConnectionSpec(String machineName) {
		// Null names are ignored, for the same ConcurrentHashMap reason as in addAdConnectionSpec.
		if (machineName != null) {
			cachedAdSpec.remove(machineName);
		}
	}
}
