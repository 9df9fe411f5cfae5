package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.exception.ExceptionUtils;

/*
 * This class implements a multi producer and single consumer queue. VC task callback results
 * are placed in a queue that is served by a main thread, which hands each callback to an
 * executor for invocation.
 * Client has to implement the VcTaskCompletionCallback interface that is invoked with the
 * VC task result.
 */
public class VcTaskCallbackManager {

   private static final CPLogger logger = new CPLogger(VcTaskCallbackManager.class);
   /**
    * At most five callbacks run at once, so callbacks may finish in a different order than they
    * were queued.
    */
   private ExecutorService vcCallbackExecutor = Executors.newFixedThreadPool(5);
   private static volatile VcTaskCallbackManager singleton;

   private final LinkedBlockingQueue<VcTaskCallbackResult> queue =
      new LinkedBlockingQueue<VcTaskCallbackResult>();
   private volatile boolean shutdown = false;
   /**
    * Single consumer: takes results in queue order and hands each to the executor.
    */
   private final Thread mainThread = new Thread() {
      @Override
      public void run() {
         // Exits only once shutdown is true. teardown sets the flag before interrupting, so the
         // interrupted take() is followed by this check.
         while (shutdown == false) {
            try {
               final VcTaskCallbackResult vcCbResult = queue.take();
               vcCallbackExecutor.execute(new VcCallbackExecutor(vcCbResult));
            }
            // This occurs because of invoking the main thread's 'interrupt' method which happens during the
            // shutting down of the manager.
            catch (InterruptedException e) {
               logger.info("Interrupted while retrieve from the queue.");
               Thread.currentThread().interrupt();
            }
         }
         // Callbacks already handed to the executor still run; results left in the queue are never
         // delivered.
         vcCallbackExecutor.shutdown();
      }
   };

   private class VcCallbackExecutor implements Runnable {

      private VcTaskCallbackResult taskCallbackResult;


      private VcCallbackExecutor(final VcTaskCallbackResult taskCbResult) {
         this.taskCallbackResult = taskCbResult;
      }


      @Override
      public void run() {
         final VcTaskCompletionCallback vcCb = taskCallbackResult.getVcTaskCb();
         // Every queued result must carry a callback.
         Assert.notNull(vcCb, "VcTaskCompletionCallback is null");
         try {
            vcCb.invoke(taskCallbackResult.taskStatus, taskCallbackResult.result);
         } catch (final Exception e) {
            final String logString = (vcCb.getAction() != null ? vcCb.getAction().getLogString() : "");
            if (vcCb.getAction() != null) {
               logger.warn("Exception in callback: " + logString + ". Exception: " + e.getMessage()
                  + ". Ignoring");
               if (logger.isDebugEnabled()) {
                  logger.debug("Exception in callback: " + logString + ". Exception Details: "
                     + ExceptionUtils.getStackTrace(e) + ".");
               }
            }

         }
      }
   }

   private VcTaskCallbackManager() {
      mainThread.start();
   }


   /**
    * Double-checked locking; the singleton field must stay volatile for this to publish a fully
    * built manager.
    */
   public static final VcTaskCallbackManager getInstance() {
      if (singleton == null) {
         synchronized (VcTaskCallbackManager.class) {
            if (singleton == null) {
               singleton = new VcTaskCallbackManager();
            }
         }
      }
      return singleton;
   }


   /**
    * After teardown, getInstance builds a new manager with a new thread and an empty queue.
    */
   public static final synchronized void teardown() {
      if (singleton != null) {
         singleton.shutdown = true;
         singleton.mainThread.interrupt();
         singleton = null;
      }
   }


   /*
    * Adds a callback result to the queue served by the main thread, which dispatches it
    * to the callback executor.
    */
   public boolean performCallback(final VcTaskCallbackResult vcTaskCbResult) {
      // The queue is unbounded, so offer returns false only if the queue somehow fills. A null
      // result throws.
      return queue.offer(vcTaskCbResult);
   }
}
