/*
 * Runs a single RecoverParentTemplateTask to completion on the calling thread. It creates an
 * internal request, starts it through RequestManager, then blocks on a MaintenanceRequestListener
 * for up to five minutes before logging the outcome. Failures are logged rather than thrown, so
 * the thread running it ends normally.
 */
package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.backgroundjob.MaintenanceRequestListener;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.workflowengine.RecoverParentTemplateTask;
import com.vmware.daas.cloneprep.workflowengine.RecoverParentTemplateTask.RemediationAction;

/**
 * Recovers one parent VM on its own thread, for example powering it on again after a clone
 * found it powered off.
 */
public class SpecificParentVmRecoverer implements Runnable {
   private static final CPLogger logger = new CPLogger(SpecificParentVmRecoverer.class);

   /**
    * Upper bound on the wait in run; when it expires, run only stops waiting and logs a timeout.
    */
   private static final TimeSpan REQUEST_TIMEOUT = TimeSpan.fromMinutes(5);

   private final CPVirtualMachine parentVm;
   private final IVcConnection vcConnection;
   private final RemediationAction action;

   public SpecificParentVmRecoverer(final CPVirtualMachine parentVm, final IVcConnection vcConnection,
                                    final RemediationAction action) {
      this.parentVm = parentVm;
      this.vcConnection = vcConnection;
      this.action = action;
   }

   @Override
   public void run() {
      String label = String.format("%s %s of parent vm %s", getClass().getSimpleName(), action, parentVm.getMoid());
      try {
         Request request = RequestManager.getInstance().createNewInternalRequest(getClass().getSimpleName());
         RecoverParentTemplateTask task = new RecoverParentTemplateTask(request, vcConnection, parentVm, action);
         MaintenanceRequestListener listener = new MaintenanceRequestListener(label);
         RequestManager.getInstance().runRequest(request, task, listener);
         // False means the wait reached REQUEST_TIMEOUT; the result logged is then whatever the
         // task holds at that moment.
         boolean finished = listener.waitForCompletion(REQUEST_TIMEOUT);
         logger.info("{} {}, result={}", label, finished ? "finished" : "timed out", task.getResult());
      } catch (InterruptedException e) {
         // Restores the interrupt flag that the wait cleared, so the owner of the thread can still
         // see the interruption.
         Thread.currentThread().interrupt();
      } catch (Exception e) {
         logger.error(label + " failed", e);
      }
   }
}
