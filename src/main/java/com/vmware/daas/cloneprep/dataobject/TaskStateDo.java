package com.vmware.daas.cloneprep.dataobject;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This represents the state of a task. A generic state is defined here but each
 * different task can have its own state object derived from this.
 */
public abstract class TaskStateDo extends DataObject implements Cloneable {
	private static final CPLogger logger = new CPLogger(TaskStateDo.class);

	public enum CompletionResult {
		Incomplete, Success, Canceled, Failed, CleanupFailed, CleanupSucceeded,
	}

	private static final int MAX_FAULT_MESSAGE_LENGTH = 2048;

	/**
	 * Maximum value for TaskStateDo::nextActionIndex.
	 */
	public static final int MAX_ACTION_INDEX = Integer.MAX_VALUE;

	/**
	 * Maximum value for shares.
	 */
	public static final int MAX_SHARES = Integer.MAX_VALUE;

	/**
	 * Minimum value for shares.
	 */
	public static final int MIN_SHARES = 0;

	/**
	 * The ID for the execution instance of the task.
	 */
	private final String taskId;

	/**
	 * A name for the task.
	 */
	private String taskName;

	/**
	 * The next action index.
	 */
	private int nextActionIndex = 0;

	/**
	 * Total number of shares required for the entire task. This allows callers to
	 * monitor progress on a share basis, rather than just an action index basis.
	 */
	private volatile int totalShares = MIN_SHARES;

	/**
	 * Total number of shares that have completed. See TotalShares.
	 */
	private int mSharesDone = MIN_SHARES;

	/**
	 * The completion result. While in progress, this is Incomplete.
	 */
	private CompletionResult completionResult = CompletionResult.Incomplete;

	/**
	 * The last time this task was updated (UTC).
	 */
	private Date lastUpdateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();

	/**
	 * The action index that caused failure of this task if one exists.
	 */
	protected int failedActionIndex;

	/**
	 * The failure fault.
	 */
	private CPException fault;

	/**
	 * setSharesDone(0) passes its checks because shares done and total shares both start at
	 * MIN_SHARES (0).
	 */
	protected TaskStateDo(String taskId) {
		this.taskId = taskId;
		setSharesDone(0);
	}

	protected TaskStateDo(String taskId, String taskName) {
		this.taskId = taskId;
		this.taskName = taskName;
		setSharesDone(0);
	}

	@Override
	public DataObjectLockOrdinal getLockOrdinal() {
		return DataObjectLockOrdinal.TaskStateDo;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public int getNextActionIndex() {
		return nextActionIndex;
	}

	public void setNextActionIndex(int index) {
		nextActionIndex = index;
	}

	/**
	 * There is no bound check; past MAX_ACTION_INDEX the int wraps to Integer.MIN_VALUE.
	 */
	public void incrementActionIndex() {
		nextActionIndex++;
	}

	public int getTotalShares() {
		return totalShares;
	}

	/**
	 * Only the range is checked here; the bound between shares done and the total is enforced in
	 * setSharesDone.
	 */
	public void setTotalShares(int value) {
		Assert.that(value >= MIN_SHARES, "Invalid shares specified.");
		Assert.that(value <= MAX_SHARES, "Invalid total shares value.");

		totalShares = value;
	}

	public int getSharesDone() {
		return mSharesDone;
	}

	/**
	 * Shares done may only grow and never exceed the total, so setTotalShares must come before any
	 * progress. Example: total 10, done 4, setSharesDone(7) logs "Completed 3 shares".
	 */
	public void setSharesDone(int value) {
		Assert.that(value >= mSharesDone, "Invalid shares specified.");
		Assert.that(value <= getTotalShares(), "SharesDone cannot be more than the TotalShares");
		Assert.that(value >= MIN_SHARES, "Invalid shares specified.");
		Assert.that(value <= MAX_SHARES, "Invalid shares specified.");

		// The guard skips the String.format cost when debug logging is off.
		if (logger.isDebugEnabled()) {
			String msg = String.format("Completed %d shares for task %s. Total completed: %d, " + "Total Shares: %d",
					(value - mSharesDone), taskId, value, totalShares);
			logger.debug(msg);
		}
		mSharesDone = value;
	}

	/**
	 * This is also true while both counts are still 0, before any total has been set.
	 */
	public boolean getAllSharesCompleted() {
		return getSharesDone() == getTotalShares();
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date value) {
		lastUpdateTime = value;
	}

	/**
	 * The completion result for the task.
	 */
	public CompletionResult getResult() {
		return completionResult;
	}

	/**
	 * Sets the result for the task.
	 */
	public void setResult(CompletionResult value) {
		// Once a result is set, the only transitions allowed are
		// Failed -> CleanupFailed / CleanupSucceeded
		// CleanupFailed -> CleanupFailed / CleanupSucceeded
		Assert.that(getIncomplete() || ((getFailed())
				&& (value == CompletionResult.CleanupFailed || value == CompletionResult.CleanupSucceeded))
				|| ((getCleanupFailed()) && value == CompletionResult.CleanupSucceeded)
				|| ((getCleanupFailed()) && value == CompletionResult.CleanupFailed), "Invalid task state change attempted.");
		// Incomplete may move to any result, including Incomplete again. Success, Canceled and
		// CleanupSucceeded accept no further change.
		completionResult = value;
		// The failed index is whatever nextActionIndex holds when Failed is set, so the action
		// index must not be advanced before the failure is recorded.
		if (getFailed()) {
			// If task fails, we set the failure action index
			setFailedActionIndex(getNextActionIndex());
		}
	}

	public boolean getFailed() {
		return getResult() == CompletionResult.Failed;
	}

	public boolean getCanceled() {
		return getResult() == CompletionResult.Canceled;
	}

	public boolean getCompleted() {
		return getResult() == CompletionResult.Success;
	}

	public boolean getCleanupFailed() {
		return getResult() == CompletionResult.CleanupFailed;
	}

	public boolean getIncomplete() {
		return getResult() == CompletionResult.Incomplete;
	}

	/**
	 * The failed action index.
	 */
	public int getFailedActionIndex() {
		return this.failedActionIndex;
	}

	/**
	 * Sets the failed action index, this is set when the task fails.
	 */
	public void setFailedActionIndex(int value) {
		failedActionIndex = value;
	}

	@Override
	public abstract TaskStateDo clone();

	public CPException getFault() {
		return fault;
	}

	/**
	 * Marks the task as failed and stores the fault for the last encountered error.
	 */
	public void setFault(CPException fault) {
		// The result is set before the fault is stored. Because Failed to Failed is not an allowed
		// transition, a second setFault call fails the assertion.
		setResult(CompletionResult.Failed);
		this.fault = fault;
	}

}
