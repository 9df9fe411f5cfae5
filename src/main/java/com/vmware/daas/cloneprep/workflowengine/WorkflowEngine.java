/*
 * Runs tasks on a fixed pool of worker threads, one step at a time per task. startNewTask first
 * takes any lock the task needs. submit wraps each step so that it runs synchronized on its task.
 * notifyTaskReady completes the current action, then runs the next one or ends the task. Steps
 * submitted from inside a running step wait in that thread's QUEUED list and go to the pool only
 * when the step finishes. taskEnded then releases the lock and either passes results to the
 * waiting tasks or restarts them.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.CPNamedThreadFactory;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.workflowengine.LockManager.InterTaskLock.LOCKING_RESULT;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs tasks: each step of a task (one action) runs on a worker thread; when the action reports
 * that its task is ready, the engine completes it and queues the next one. The steps of one task
 * run one at a time, since an action may report before its execute returns. A task that needs an
 * inter-task lock starts once it holds the lock, and hands the lock on when it ends.
 */
public class WorkflowEngine {
   private static final CPLogger logger = new CPLogger(WorkflowEngine.class);

   /**
    * Created by init and cleared by shutdown, always under the class lock.
    */
   private static WorkflowEngine instance;

   private final ExecutorService workers;
   private final AtomicLong sequence = new AtomicLong();
   /**
    * Per-thread list of steps submitted while a step runs on that thread. It is null outside a
    * step, which is how submit tells the two cases apart.
    */
   private static final ThreadLocal<List<Runnable>> QUEUED = new ThreadLocal<>();

   private WorkflowEngine(final int threadCount) {
      this.workers = Executors.newFixedThreadPool(threadCount, new CPNamedThreadFactory("WorkflowEngine"));
   }

   /**
    * A second call keeps the existing engine. A count that is missing or below 1 gives one thread:
    * 0 gives 1, and 8 gives 8.
    */
   public static synchronized void init() {
      if (instance == null) {
         Integer threads = (Integer) ConfigManager.getProperty(NamedConfigKey.WFE_WORK_THREAD_COUNT);
         instance = new WorkflowEngine(threads == null || threads < 1 ? 1 : threads);
      }
   }

   public static synchronized WorkflowEngine getInstance() {
      if (instance == null) {
         throw new IllegalStateException("The workflow engine is not initialized.");
      }
      return instance;
   }

   /**
    * How many tasks may work on one cluster at once: two per host.
    */
   public static int getConcurrencyForClusterSize(final int clusterSize) {
      // Sizes of zero or less count as one host, so 0 gives 2 and 3 gives 6.
      return Math.max(1, clusterSize) * 2;
   }

   public long getNextSequenceNumber() throws CPException {
      // Numbers start at 1 and are unique across all threads using this engine.
      return sequence.incrementAndGet();
   }

   public void startNewTask(final Task task) throws CPException {
      task.setPriority();
      if (task.isLockingRequired()) {
         task.checkAndAddAdditionalLockCombinations();
         LOCKING_RESULT result = LockManager.acquireLock(task);
         // A blocked task stays parked in the lock manager; when the owner ends, taskEnded
         // restarts it through startNewTask.
         if (result == LOCKING_RESULT.BLOCK) {
            logger.debug("{} waits for its lock.", task.getLogString());
            return;
         }
         // The task fails here without running any action.
         if (result == LOCKING_RESULT.FAIL_TASK) {
            failTask(task, new CPException("Task " + task.getLogString()
                  + " failed: the lock it needs is held by another task."));
            return;
         }
      }
      runNextAction(task);
   }

   /**
    * The current action of the task finished: complete it, then run the next one or end the task.
    */
   public void notifyTaskReady(final Task task) throws CPException {
      // Completing the previous action and choosing the next step both happen inside submit, so
      // they hold the task's monitor like any other step.
      submit(task, () -> {
         task.completePrevAction(null);
         if (task.getAllActionsExecuted()) {
            taskEnded(task);
         } else {
            task.executeNextAction();
         }
      });
   }

   /**
    * Runs the task's current action again.
    */
   public void retryCurrentAction(final Task task) throws CPException {
      // If every action has already run, this ends the task instead of running anything.
      runNextAction(task);
   }

   /**
    * Clears the singleton only if it still points at this engine, then waits up to 30 seconds for
    * running steps. After this, submit turns any new step into a CPException.
    */
   public void shutdown() {
      synchronized (WorkflowEngine.class) {
         if (instance == this) {
            instance = null;
         }
      }
      workers.shutdown();
      try {
         workers.awaitTermination(30, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }

   private void runNextAction(final Task task) throws CPException {
      if (task.getAllActionsExecuted()) {
         taskEnded(task);
         return;
      }
      submit(task, task::executeNextAction);
   }

   /**
    * Steps queued while a step runs start once it has ended, so that a task which ends hands its
    * lock on before the parent it notified completes.
    */
   private void submit(final Task task, final Runnable step) throws CPException {
      // Read on the calling thread: a non-null list means the caller is itself a step running on a
      // worker.
      List<Runnable> queued = QUEUED.get();
      Runnable run = () -> {
         // Each step gets a fresh list, so the steps it submits are collected for dispatch after
         // it ends.
         QUEUED.set(new ArrayList<>());
         try {
            // Holding the task's monitor keeps two steps of the same task from overlapping when
            // they run on different workers.
            synchronized (task) {
               step.run();
            }
         } catch (RuntimeException e) {
            logger.error("Unexpected error in a workflow step", e);
            failTask(task, new CPException("Task " + task.getLogString() + " failed: unexpected error.", e));
            taskEnded(task);
         } finally {
            // Queued steps are dispatched after the monitor is released. If the pool has shut
            // down, forEach stops at the first rejected step and the rest are dropped with a log
            // line.
            List<Runnable> next = QUEUED.get();
            QUEUED.remove();
            try {
               next.forEach(workers::execute);
            } catch (java.util.concurrent.RejectedExecutionException e) {
               logger.error("The workflow engine is shut down.", e);
            }
         }
      };
      try {
         if (queued != null) {
            queued.add(run);
         } else {
            workers.execute(run);
         }
      } catch (java.util.concurrent.RejectedExecutionException e) {
         throw new CPException("The workflow engine is shut down.", e);
      }
   }

   /**
    * Marks the task as failed and every action as executed before notifying completion, so a later
    * runNextAction ends the task instead of running more.
    */
   private void failTask(final Task task, final CPException fault) {
      task.getTaskState().setResult(TaskStateDo.CompletionResult.Failed);
      task.setFault(fault);
      task.markAllActionsExecuted();
      task.updateStateProgress();
      task.notifyCompletion();
   }

   /**
    * Hands the ended task's lock on: a waiter either takes the ended task's results or tries for
    * the lock again.
    */
   private void taskEnded(final Task task) {
      // A task that needs no lock, or does not own one, has nothing to hand on.
      if (!task.isLockingRequired() || !task.isLockOwner()) {
         return;
      }
      LockManager.UnblockedTasks unblocked = LockManager.releaseLock(task);
      task.setLockOwner(false);
      // the progress handler reads a task's final state only once the task owns no lock
      task.updateStateProgress();
      // Each waiter inherits results as its own step. Like the restarts below, these steps are
      // queued when taskEnded runs inside a step.
      for (Task waiter : unblocked.getInheritResultTasks()) {
         try {
            submit(waiter, () -> waiter.inheritResults(task));
         } catch (CPException e) {
            logger.error("Could not pass results to " + waiter.getLogString(), e);
         }
      }
      for (Task waiter : unblocked.getResumeTasks()) {
         try {
            startNewTask(waiter);
         } catch (CPException e) {
            logger.error("Could not resume " + waiter.getLogString(), e);
         }
      }
   }
}
