package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.Profileable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;

/**
 * Represents base class for an action and an action itself.
 */
public abstract class Action implements Profileable {

   private static final CPLogger logger = new CPLogger(Action.class);

   private final Task mParentTask;
   protected int mSharesNum;
   private int mSharesDone = 0;
   private TaskStateDo.CompletionResult mActionResult = TaskStateDo.CompletionResult.Incomplete;
   /**
    * Lock of the action
    */
   protected Object mActionLock;
   protected ServiceEndPoint mSrvEndPoint;
   private CPException mException;

   private final ProfileEntry profile;
   private String logString;

   /**
    * Initialize action object with basic information.
    *
    * @param parentTask
    */
   protected Action(Task parentTask) {
      Assert.notNull(parentTask, "ParentTask is null");
      mParentTask = parentTask;
      mSharesNum = 0;

      mActionLock = new Object();
      mSrvEndPoint = null;
      mActionResult = TaskStateDo.CompletionResult.Incomplete;
      // Must stay after mParentTask is assigned: createProfileEntry reads the request and task ids
      // from the parent task's profile entry.
      this.profile = createProfileEntry();
   }

   /**
    * Initialize action object with basic information.
    *
    * @param parentTask
    * @param srvEndPoint
    *           - service side end point
    */
   protected Action(Task parentTask, ServiceEndPoint srvEndPoint) {
      this(parentTask);
      mSrvEndPoint = srvEndPoint;
   }

   /**
    * Builds an ACTION level profile entry that carries the parent's request id and task id and
    * this concrete class's simple name.
    */
   private ProfileEntry createProfileEntry() {
      ProfileEntry pe = new ProfileEntry(ProfileEntry.ProfileLevel.ACTION,
            ProfileEntry.ProfileBehavior.NO_OP_ON_CREATE);
      pe.addProfileDetail(ProfileEntry.ProfileField.REQUEST_ID,
            getParentTask().getProfileEntry().getProfileDetail(ProfileEntry.ProfileField.REQUEST_ID));
      pe.addProfileDetail(ProfileEntry.ProfileField.TASK_ID,
            getParentTask().getProfileEntry().getProfileDetail(ProfileEntry.ProfileField.TASK_ID));
      pe.addProfileDetail(ProfileEntry.ProfileField.ACTION_NAME, getClass().getSimpleName());
      return pe;
   }

   /**
    * @return parent task.
    */
   protected Task getParentTask() {
      return mParentTask;
   }

   /**
    * Executes the action synchronously or asynchronously. Implemented only in
    * concrete classes.
    */
   public abstract void execute(ActionInParam input) throws CPException;

   /**
    * @return The action result, Incomplete while it is still running.
    */
   public TaskStateDo.CompletionResult getResult() {
      return mActionResult;
   }

   /**
    * @return parent task result.
    */
   public TaskStateDo.CompletionResult getTaskResult() {
      Assert.notNull(mParentTask, "Parent task is null.");
      return mParentTask.getResult();
   }

   /**
    * @return the log string
    */
   public String getLogString() {
      // Built once on first call and cached, so later changes to the parent task's log string do
      // not show up here.
      if (logString == null) {
         StringBuilder msg = new StringBuilder();
         msg.append(getClass().getSimpleName()).append(" of ")
               .append(mParentTask.getLogString());
         logString = msg.toString();
      }
      return logString;
   }

   /**
    * Creates and returns error message to describe failed action in cleanup
    * mode.<br>
    * Override to provide error message according to action failure. Default
    * implementation is to return the action exception.
    *
    * @param vmName
    *           to be used inside error messages, can be null.
    * @return error message
    */
   public String getCleanupFailureMessage(String vmName) {
      // The exception can be null, for example after cancel(), which stores no exception; the
      // message then ends in "null".
      if (logger.isDebugEnabled() && getException() == null) {
         logger.debug("Failed action doesn't have an exception details.");
      }
      return "Action failed with exception: " + getException();
   }

   /**
    * Called when the action's execution has completed, i.e. either succeeded or
    * failed.
    *
    * @param result
    *           - Completion result code.
    * @param exc
    *           - Exception if action failed, null if action succeeded.
    */
   protected void setResult(TaskStateDo.CompletionResult result, CPException exc) {
      // These checks run only with assertions enabled. The result is set once, from Incomplete
      // only, and Failed requires a non-null exception.
      assert TaskStateDo.CompletionResult.Incomplete == mActionResult
            : "Result can only be set on a not completed action.";
      assert result != TaskStateDo.CompletionResult.Failed || exc != null
            : "Action failed, but didn't provide an exception.";
      mActionResult = result;
      mException = exc;
   }

   protected void setSuccessResult() {
      setResult(TaskStateDo.CompletionResult.Success, null);
   }

   protected void setFailedResult(CPException exception){
      setResult(TaskStateDo.CompletionResult.Failed, exception);
   }

   /**
    * Called by derived classes to say that this amount of work has been done.
    *
    * @param sharesDone
    */
   public void setSharesDone(int sharesDone) {
      // Only the upper bound is checked, against the current mSharesNum. A negative value or a
      // smaller one than before is accepted.
      Assert.that(sharesDone <= mSharesNum,
            "sharesDone is bigger than mSharesNum!");
      mSharesDone = sharesDone;
   }

   /**
    * Gets the size of work to do, expressed in a relative constant.
    *
    * @return The size of the work to do.
    */
   public int getShares() {
      return mSharesNum;
   }

   /**
    * Gets the size of the work left to do, expressed in shares.
    *
    * @return How much shares are left.
    */
   public int getSharesLeft() {
      // For example, 10 shares with 4 done leaves 6.
      return mSharesNum - mSharesDone;
   }

   /**
    * Marks the action as canceled and notifies that the parent task is ready.
    */
   public void cancel() {
      // Sets the result directly rather than through setResult, so it is allowed after completion
      // and leaves mException as it was.
      mActionResult = TaskStateDo.CompletionResult.Canceled;
      notifyTaskReady();
   }

   protected void notifyTaskReady() {
      // The profile is ended before it is logged, so the logged entry covers the action's full
      // time.
      profile.end();

      if (ProfileEntry.isEnabled() && logger.isDebugEnabled()) {
         logger.debug(profile.getProfile());
      }
      // A failed notification is logged and swallowed, so cancel() and subclass callers never see
      // it.
      try {
         WorkflowEngine.getInstance().notifyTaskReady(getParentTask());
      } catch (CPException e) {
         logger.error("Error notifying that task is ready for " + getLogString()
               + ". " + e.getMessage());
         if (logger.isDebugEnabled()) {
            logger.debug(e);
         }
      }
   }

   /**
    * Gets the service side end point.
    *
    * @return the service side end point
    */
   public ServiceEndPoint getServiceEndPoint() {
      // Fails when the one-argument constructor was used and no end point was set afterwards.
      Assert.notNull(mSrvEndPoint, "Service end point not initialized");
      return mSrvEndPoint;
   }

   /**
    * @return the exception
    */
   public CPException getException() {
      return mException;
   }

   @Override
   public ProfileEntry getProfileEntry() {
      return this.profile;
   }

   /**
    * Returns the effective action that will actually execute. Used when a
    * lower level action with base class type will replace a previous action
    * with the derived class type.
    *
    * @param inheritAction
    *           - Inheriting action performing the same operation.
    * @return effective Action.
    */
   public Action getEffectiveAction(Action inheritAction) {
      if (inheritAction == null) {
         return this;
      }

      // The inheriting action wins when its class is this class or a superclass of it. For
      // example, with this of class B extending A, an A argument is returned; an unrelated class
      // leaves this.
      if (inheritAction.getClass().isAssignableFrom(this.getClass())) {
         return inheritAction;
      } else {
         return this;
      }
   }
}
