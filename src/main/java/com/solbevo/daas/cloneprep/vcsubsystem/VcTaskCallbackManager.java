/*
 * Runs task completion callbacks off the caller's thread. performCallback enqueues a result, and a
 * single dispatcher thread takes results in order and hands each one to a five-thread pool, where
 * VcCallbackExecutor invokes the callback and catches any exception. getInstance lazily creates
 * the one shared instance and starts the dispatcher. teardown stops the dispatcher and clears the
 * instance, so the next getInstance builds a fresh one.
 */
package com.solbevo.daas.cloneprep.vcsubsystem;

import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.util.Assert;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.exception.ExceptionUtils;

/*
 * Singleton Class to help asynchronous callbacks from vcTasks
 *
 * As part of the singleton class that supports the asynchronous callbacks
 * this class starts a thread which takes results from the queue
 * and invokes the associated callback on an executor.
 * If any exceptions are seen while invoking it, this class catches the exceptions
 * and logs them when the callback has an action.
 */

public class VcTaskCallbackManager {
   private class VcCallbackExecutor implements Runnable {

      private VcTaskCallbackResult taskCallbackResult;

      private VcCallbackExecutor(VcTaskCallbackResult taskCbResult) {
         taskCallbackResult = taskCbResult;
      }

      @Override
      public void run() {
         VcTaskCompletionCallback vcCb = taskCallbackResult.getVcTaskCb();
         Assert.notNull(vcCb, "VcTaskCompletionCallback is null");

         try {
            vcCb.invoke(taskCallbackResult.taskStatus, taskCallbackResult.result);
         } catch (Exception e) {
            // Exceptions never propagate out of the pool task. They are logged only when the
            // callback has an action and are otherwise dropped.
            String logString = (vcCb.getAction() != null) ? vcCb.getAction().getLogString() : "";
            if (vcCb.getAction() != null) {
               logger.warn("Exception in callback: " + logString + ". Exception: " + e.getMessage() + ". Ignoring");
               if (logger.isDebugEnabled()) {
                  logger.debug("Exception in callback: " + logString + ". Exception Details: " + ExceptionUtils.getStackTrace(e) + ".");
               }
            }
         }
      }
   }

   private static final CPLogger logger = new CPLogger(VcTaskCallbackManager.class);
   /**
    * Up to five callbacks run at once, so they can complete in a different order from the queue.
    */
   private ExecutorService vcCallbackExecutor = Executors.newFixedThreadPool(5);
   
   /**
    * The field is volatile so that the double-checked locking in getInstance lets other threads
    * see a fully built instance.
    */
   private static volatile VcTaskCallbackManager singleton;
   private final LinkedBlockingQueue<VcTaskCallbackResult> queue = new LinkedBlockingQueue<>();
   private volatile boolean shutdown = false;

   private final Thread mainThread = new Thread() {
      @Override
      public void run() {
         while (!shutdown) {
            try {
               VcTaskCallbackResult vcCbResult = queue.take();
               vcCallbackExecutor.execute(
                   new VcCallbackExecutor(vcCbResult));
            } catch (InterruptedException e) {
               logger.info("Interrupted while retrieve from the queue.");
               // teardown sets shutdown before interrupting, so after this catch the while check
               // ends the loop.
               Thread.currentThread().interrupt();
            }

         }
         // Callbacks already handed to the pool are allowed to finish, but results still waiting
         // in the queue are not dispatched.
         vcCallbackExecutor.shutdown();
      }
   };

   private VcTaskCallbackManager() {
      mainThread.start();   
   }

   public final static VcTaskCallbackManager getInstance() {
      if (singleton == null) {
         synchronized (VcTaskCallbackManager.class) {
            if (singleton == null) {
               singleton = new VcTaskCallbackManager();
            }
         }
      }
      return singleton;
   }

   public final static synchronized void teardown() {
      if (singleton != null) {
         singleton.shutdown = true;
         singleton.mainThread.interrupt();
         singleton = null;
      }

   }

   public boolean performCallback(VcTaskCallbackResult vcTaskCbResult) {
      // The queue is unbounded, so offer returns true unless it already holds Integer.MAX_VALUE
      // items. A null result throws NullPointerException.
      return queue.offer(vcTaskCbResult);
   }
}
