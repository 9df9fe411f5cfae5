/*
 * Base for actions that start one asynchronous provider operation and finish when the provider
 * reports back. A subclass's execute passes providerCallback to an IProviderConnection method, and
 * the provider later calls invoke. invoke asks the overridable handleProviderResult whether to
 * retry. A retry bumps currentRetryCount and asks WorkflowEngine to rerun the current action with
 * the same callback still open; otherwise the outcome is set as a success or failed result and the
 * task is notified once.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.ProviderApiProfileEntry;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderTaskCompletionCallback;
import com.vmware.daas.cloneprep.providersubsystem.ProviderTaskResult;
import com.vmware.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Action;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.daas.cloneprep.workflowengine.WorkflowEngine;

public abstract class CpeAction extends Action {

	private static final CPLogger logger = new CPLogger(CpeAction.class);
	protected final IProviderConnection providerConnection;
	/**
	 * Share counts chosen by provider type; each subclass constructor copies one of them into
	 * mSharesNum.
	 */
	protected final CpeActionShares cpeActionShares;
	/**
	 * Lives on the action, so it persists across reruns; with the default maxRetries of 5 the
	 * operation runs at most six times.
	 */
	protected int currentRetryCount;
	protected ProviderCompletionCallback providerCallback;

	public static class RetryOperation {

		public boolean retry = false;

		public boolean hasFixedDelay = false;

		public int maxRetries = 5;

		public int delayInSeconds = 7;
	}
	
	public class ProviderCompletionCallback implements ProviderTaskCompletionCallback {
		
		private final CpeAction cpeAction;
		
		private final String actionName;
		
		private ProviderApiProfileEntry apiProfile;

		/**
		 * Set in the finally of invoke once a result is reported; later calls only log and return,
		 * so duplicate or late provider callbacks cannot report twice.
		 */
		private boolean isActionComplete;
		
		protected ProviderCompletionCallback(CpeAction cpeAction) {
			this.cpeAction = cpeAction;
			this.actionName = cpeAction.getClass().getSimpleName();
			this.isActionComplete = false;
		}

		public String getActionName() {
			return actionName;
		}
		
		/**
		 * Adapts a raw provider result: null becomes an Error naming the action, Success passes
		 * only the data, and any other status is wrapped with the provider's message.
		 */
		@Override
		public void invoke(ProviderTaskResult taskResult) {
			
			if (taskResult == null) {
				onFailure(ProviderTaskStatus.Error, 
				new CPException("Null taskResult from provider for action " + actionName));
				return;
			}
			
			if (taskResult.status.equals(ProviderTaskStatus.Success)) {
				onSuccess(taskResult.data);
				return;
			}
			
			onFailure(taskResult.status, new CPException(taskResult.message));
		}

		public void onSuccess() {
			invoke(ProviderTaskStatus.Success, null, null);
		}

		public void onSuccess(Object data) {
			invoke(ProviderTaskStatus.Success, data, null);
		}
		
		public void onFailure(ProviderTaskStatus taskStatus, CPException cpException) {
			invoke(taskStatus, null, cpException);
		}

		/**
		 * Synchronized so the completion check and the result reporting happen as one step when
		 * callers race.
		 */
		@Override
		public synchronized void invoke(ProviderTaskStatus taskStatus, Object data, CPException cpException) {
			if (isActionComplete) {
				logger.debug("The action {} result is already notified.", actionName);
				return;
			}
			
			Assert.notNull(taskStatus, "Invalid taskStatus: null");

			if (ProfileEntry.isEnabled() && apiProfile != null) {
				apiProfile.end();
				logger.debug(apiProfile.getProfile());
			}

			// When the CallbackTimedOut error status is passed from provider, do not try
			// retrying
			RetryOperation retryOperation = new RetryOperation();
			if (!taskStatus.equals(ProviderTaskStatus.CallbackTimedOut)) {
				try {
					handleProviderResult(taskStatus, data, cpException, retryOperation);
				} catch (CPException e) {
					logger.error("Error occurred in handleProviderResult", e);
					// A failure inside handleProviderResult turns the outcome into Error, keeping
					// the provider's own exception when one was given.
					taskStatus = ProviderTaskStatus.Error;
					if (cpException == null)
						cpException = e;
				}
			}

			// Retry only while the count is below the limit; with maxRetries 5, a result arriving
			// at count 5 falls through to the final result.
			if (retryOperation.retry && currentRetryCount < retryOperation.maxRetries) {
				if (cpException != null) {
					logger.warn("Action {} failed with error: {}. Retrying...", actionName, cpException.getMessage());
				}
				// The completion flag stays unset, so this same callback receives the rerun's
				// result.
				retryAction(retryOperation);
				return;
			}

			try {
				switch (taskStatus) {
				case Success:
					logger.debug("Provider operation completed successfully");
					setSuccessResult();
					break;
				case Error:
					Assert.notNull(cpException, "Provider operation failed but there is no exception object.");
					logger.error("Provider operation failed with error: {}", cpException.getMessage());
					setFailedResult(cpException);
					break;
				case TimedOut:
					logger.error("Provider Operation timed-out");
					Assert.notNull(cpException, "Provider operation timed out but there is no exception object.");
					setFailedResult(cpException);
					break;
				// Statuses not matched above, including CallbackTimedOut, end as a failure with a
				// generated exception.
				default:
					logger.error("Unknown ProviderTaskStatus: {}", taskStatus.name());
					setFailedResult(new CPException("Unknown ProviderTaskStatus: " + taskStatus.name()));
				}
				if (retryOperation.retry && !ProviderTaskStatus.Success.equals(taskStatus)) {
					logger.warn("Action {} failed with maximum {} retries.", actionName, currentRetryCount);
				}

				if (ProfileEntry.isEnabled() && cpeAction.getProfileEntry() != null) {
					cpeAction.getProfileEntry().addProfileDetail(ProfileEntry.ProfileField.RETRY_COUNT,
							"" + currentRetryCount);
				}
			} catch (Exception e) {
				logger.error("Failed completing action {}.", actionName, e);
				setFailedResult(new CPException("Failed completing action " + actionName, e));
			} finally {
				// Runs even when setting the result threw, so the waiting task is still notified
				// and the callback closed.
				notifyTaskReady();
				isActionComplete = true;
			}
		}
		
		/**
		 * Retry running current action
		 */
		private void retryAction(RetryOperation retryOperation) {
			if (ProfileEntry.isEnabled() && cpeAction.getProfileEntry() != null) {
				cpeAction.getProfileEntry().goWait();
			}
			// Incremented before the wait so the wait and the log see this attempt's number, e.g.
			// 1/5 on the first retry.
			currentRetryCount++;
			Util.waitBetweenRetries(currentRetryCount, retryOperation.hasFixedDelay, retryOperation.delayInSeconds);

			logger.info("Retrying action {}. Retry attempt: {}/{}", actionName, currentRetryCount, retryOperation.maxRetries);

			try {
				WorkflowEngine.getInstance().retryCurrentAction(getParentTask());
			} catch (CPException ce) {
				logger.error("Hit unexpected error while retrying action {}.Treat current retry as a failure", actionName, ce);
				// A failed reschedule is reported as an Error through onFailure; the nested invoke
				// works because the same thread already holds the monitor.
				onFailure(ProviderTaskStatus.Error, ce);
			}
		}
		
		@Override
		public ProviderApiProfileEntry getProfileEntry() {
			// Created lazily and reused, tying the provider URL to the action's profile entry;
			// invoke ends it when a result arrives.
			if (apiProfile == null) {
				apiProfile = new ProviderApiProfileEntry(providerConnection.getServiceUrl(), cpeAction.getProfileEntry());
			}
			return apiProfile;
		}

		@Override
		public CpeAction getAction() {
			return cpeAction;
		}

	}

	public CpeAction(Task parentTask, IProviderConnection providerConnection) {

		super(parentTask);

		Assert.notNull(parentTask, "Null param: parentTask");
		Assert.notNull(providerConnection, "Null param: providerConnection");

		// Keep an endpoint the parent constructor already set; build one from the connection spec
		// only when none exists.
		if (super.mSrvEndPoint == null) {
			super.mSrvEndPoint = new ServiceEndPoint(providerConnection.getProviderConnectionSpec());
		}

		this.providerConnection = providerConnection;
		this.cpeActionShares = CpeActionShares.create(providerConnection.getProviderConnectionSpec().providerType);

		this.currentRetryCount = 0;
		this.providerCallback = new ProviderCompletionCallback(this);
	}

	/**
	 * Handle the provider results and decide whether the action is retried.
	 * 
	 * @param status
	 * @param data
	 * @param cpException
	 * @param retryOperation
	 * @throws CPException
	 */
	protected void handleProviderResult(ProviderTaskStatus status, Object data, CPException cpException, RetryOperation retryOperation)
			throws CPException {

		Assert.notNull(retryOperation, "retryAction param is null");

		// Default policy: retry whenever an exception with a retryable fault type is present,
		// whatever the status; subclasses may narrow it.
		if (cpException != null && cpException.getFaultType().isRetryable()) {
			retryOperation.retry = true;
		} else {
			retryOperation.retry = false;
		}
	}
}
