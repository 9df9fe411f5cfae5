/*
 * Tracks one task's progress and outcome: a cursor to the next action, a count of finished shares
 * out of a total, a completion result and an optional fault. The setters check their rules with
 * Assert. Shares done may only grow and must stay within zero and the total. The result may leave
 * Incomplete once, and after that only Failed or CleanupFailed may move on to a cleanup result.
 * Marking the task Failed, directly or through setFault, copies the current next action index into
 * failedActionIndex. Subclasses supply clone, and getLockOrdinal places these objects in the
 * DataObject lock order.
 */
package com.solbevo.daas.cloneprep.dataobject;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.util.Assert;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class TaskStateDo extends DataObject implements Cloneable{
	/**
	 * Incomplete is the starting state, and setResult lets a Failed task move on only to
	 * CleanupFailed or CleanupSucceeded.
	 */
	public enum CompletionResult {
		Incomplete,
		Success,
		Canceled,
		Failed,
		CleanupFailed,
		CleanupSucceeded;
	}

	// maximum size of the fault message
	private static final int MAX_FAULT_MESSAGE_LENGTH = 2048;
	
	private static final CPLogger logger = new CPLogger(TaskStateDo.class);

	public final static int MAX_ACTION_INDEX = Integer.MAX_VALUE;
	/*
	 * Same as MAX_ACTION_INDEX.
	 */
	public final static int MAX_SHARES = Integer.MAX_VALUE;
	public final static int MIN_SHARES = 0;

	private final String taskId;
	private String taskName;
	/**
	 * Read by setResult: its value at the moment the result becomes Failed is kept as the failed
	 * action index.
	 */
	private int nextActionIndex;
	private volatile int totalShares;
	private int mSharesDone;
	private CompletionResult completionResult;
	private Date lastUpdateTime;
	/*
	 * If any action fails when the method is executed, this field should store the
	 * index of that action.
	 */
	protected int failedActionIndex;
	private CPException fault;

	/**
	 * The fields are set before setSharesDone runs because that setter checks against both
	 * mSharesDone and totalShares; with both at zero, setSharesDone(0) passes all four asserts.
	 */
	protected TaskStateDo(String taskId) {
		completionResult = CompletionResult.Incomplete;
		nextActionIndex = 0;
		totalShares = MIN_SHARES;
		// A Date holds an instant, so asking a UTC calendar gives the same value as a default-zone
		// calendar would.
		lastUpdateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
		this.taskId = taskId;
		setSharesDone(MIN_SHARES);
	}

	protected TaskStateDo(String taskId, String taskName) {
		completionResult = CompletionResult.Incomplete;
		nextActionIndex = 0;
		totalShares = MIN_SHARES;
		lastUpdateTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
		this.taskId = taskId;
		this.taskName = taskName;
		setSharesDone(MIN_SHARES);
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
		this.nextActionIndex = index;
	}

	public void incrementActionIndex() {
		this.nextActionIndex++;
	}

	public int getTotalShares() {
		return totalShares;
	}

	public void setTotalShares(int value) {
		Assert.that(value >= MIN_SHARES, "Invalid shares specified.");
		Assert.that(value <= MAX_SHARES, "Invalid total shares value.");

		this.totalShares = value;
	}

	public int getSharesDone() {
		return mSharesDone;
	}

	/**
	 * With a total of 10 and 4 done, a value of 7 logs "Completed 3 shares", a value of 3 fails
	 * the first assert and a value of 11 fails the second, so the total must be raised before the
	 * count can go past it.
	 */
	public void setSharesDone(int value) {
		Assert.that(value >= mSharesDone, "Invalid shares specified.");
		Assert.that(value <= getTotalShares(), "SharesDone cannot be more than the TotalShares");
		Assert.that(value >= MIN_SHARES, "Invalid shares specified.");
		Assert.that(value <= MAX_SHARES, "Invalid shares specified.");

		if (logger.isDebugEnabled()) {
			String msg = String.format("Completed %d shares for task %s. Total completed: %d, Total Shares: %d",
					value - mSharesDone, this.taskId, value, this.totalShares);
			logger.debug(msg);
		}
		this.mSharesDone = value;
	}

	/**
	 * A new object has zero of zero shares, so this is already true before any total is set.
	 */
	public boolean getAllSharesCompleted() {

		return getSharesDone() == getTotalShares();
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date value) {
		this.lastUpdateTime = value;
	}

	public CompletionResult getResult() {
		return completionResult;
	}

	/**
	 * Allowed moves include Incomplete to any value (Incomplete again too), Failed to either
	 * cleanup result, and CleanupFailed to either cleanup result; Success, Canceled and
	 * CleanupSucceeded accept no further change.
	 */
	public void setResult(CompletionResult value) {
		Assert.that(getIncomplete()
				|| (getFailed() && (value == CompletionResult.CleanupFailed
				|| value == CompletionResult.CleanupSucceeded))
				|| (getCleanupFailed() && value == CompletionResult.CleanupSucceeded)
				|| (getCleanupFailed() && value == CompletionResult.CleanupFailed),
				"Invalid task state change attempted.");

		this.completionResult = value;
		// This runs after the assignment, so it records the cursor position at the moment of
		// failure and also fires when a task is set to Failed again.
		if (getFailed()) {
			setFailedActionIndex(this.getNextActionIndex());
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

	public int getFailedActionIndex() {
		return this.failedActionIndex;
	}

	public void setFailedActionIndex(int value) {
		this.failedActionIndex = value;
	}

	@Override
    public abstract TaskStateDo clone();

	public CPException getFault() {
		return fault;
	}

	/**
	 * setResult(Failed) runs before the fault is stored, so the same transition check applies: the
	 * fault is only accepted while the task is still Incomplete.
	 */
	public void setFault(CPException fault) {
		setResult(CompletionResult.Failed);
		this.fault = fault;
	}

}
