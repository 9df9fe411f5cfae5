package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an action that executes a set of tasks.
 *
 */
public abstract class ComplexAction extends Action {

   /**
    * Tasks list to execute.
    */
   protected final List<Task> mTasksToExecute = new ArrayList<>();

   protected boolean mCancelPending;

   private static final CPLogger mLog = new CPLogger(ComplexAction.class);

   /**
    * Protects against multiple threads adding or removing tasks from
    * mTasksToExecute.
    */
   private Object mTaskListLock;

   /**
    * Initialize Complex Action
    *
    * @param parentTask
    * @param tasksToExecute
    */
   protected ComplexAction(Task parentTask, Task[] tasksToExecute) {
      super(parentTask);
      Assert.notNull(tasksToExecute, "Invalid tasks to execute array: null");
      for (Task task : tasksToExecute) {

         // Null elements are not rejected.
         mTasksToExecute.add(task);
      }
      // Assigned after the list is filled, so the constructor fills it without the lock.
      mTaskListLock = new Object();
   }

   protected Task[] getTasks() {
      return mTasksToExecute.toArray(new Task[mTasksToExecute.size()]);
   }

   /**
    * Refreshes mSharesNum after each add so setSharesDone checks against the new total.
    */
   public void addTask(Task task) {
      synchronized (mTaskListLock) {
         mTasksToExecute.add(task);
      }
      mSharesNum = getShares();
   }

   /**
    * Gets the aggregated size of work in in the ComplexAction.
    * @return The size of the work (aggregated).
    */
   @Override
   public int getShares() {
      int shares = 0;

      // Sums each task's total shares, e.g. tasks with 3 and 5 give 8, and stores the sum in
      // mSharesNum.
      synchronized(mTaskListLock){
         for (Task task : mTasksToExecute) {
            shares += task.getTotalShares();
         }
      }
      mSharesNum = shares;
      return mSharesNum;
   }

   public boolean getIsCancelPending() {
      synchronized (mActionLock) {
         return mCancelPending;
      }
   }

   /**
    * Cancel all managed tasks
    *
    * @return the previous cancel pending state
    */
   public boolean requestCancel(){
      boolean prev;
      // Returns the earlier flag so callers can tell a first cancel from a repeat; every task is
      // asked to cancel again on each call.
      synchronized(mActionLock) {
         prev = mCancelPending;
         mCancelPending = true;
         Assert.that(null != mTasksToExecute && mTasksToExecute.size() > 0,
               "Invalid tasksToExecute when Cancel was called.");

         for (Task task : mTasksToExecute) {
            task.requestCancel();
         }
      }
      return prev;
   }
}
