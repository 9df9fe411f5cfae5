/*
 * Base for objects that follow one vCenter task or VM, identified by its managed object reference,
 * as property changes arrive. Subclasses implement handleTaskChanges, and updateState forwards
 * each change set to it. isTimedOut measures the time elapsed since construction against the
 * configured task timeout, and handleVcException reports failures to the optional completion
 * callback.
 */
package com.solbevo.daas.cloneprep.vcsubsystem;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.CPVcException;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.common.CPVcTaskTimedOutException;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.vim25hic.ManagedObjectReference;
import com.solbevo.vim25hic.PropertyChange;

public abstract class VcTask {

   private final static CPLogger log = new CPLogger(VcTask.class);
   private final ManagedObjectReference taskOrVmMoRef;
   protected long startTime;
   protected VcTaskCompletionCallback vcTaskCb;
   protected final VcSubsystem25 vcSubsystem;

   protected VcTask(VcSubsystem25 viClient,
                    ManagedObjectReference taskOrVmMoRef,
                    VcTaskCompletionCallback vcTaskCb) {

      Assert.notNull(viClient, "VC subsystem should not be null.");
      Assert.notNull(taskOrVmMoRef, "taskOrVmMoRef parameter should not null.");

      this.vcSubsystem = viClient;
      this.taskOrVmMoRef = taskOrVmMoRef;
      this.vcTaskCb = vcTaskCb;
      // The timeout clock starts here, so isTimedOut counts from when the object is built, not
      // from the first update, unless a subclass resets startTime.
      this.startTime = System.currentTimeMillis();
   }

   protected VcSubsystem25 getViClient() {
      return vcSubsystem;
   }

   public ManagedObjectReference getMoRef() {
      return taskOrVmMoRef;
   }

   public boolean isTimedOut() {
      // The comparison is strictly greater than. With a 60000 ms timeout, 60000 ms elapsed is not
      // yet timed out, but 60001 ms is.
      boolean timedOut = VcConnectionFactory.getVcTaskTimeout().getMilliSeconds() < (System.currentTimeMillis() - startTime);
      return timedOut;
   }

   protected abstract boolean handleTaskChanges(PropertyChange[] changeSet) throws CPVcSubsystemException, CPVcException;

   /*
    * Update task info state.
    * 
    * @param changeSet change info
    * @return boolean result of handling the changes
    *
    */
   public boolean updateState(PropertyChange[] changeSet) throws CPVcSubsystemException, CPVcException {
      return handleTaskChanges(changeSet);	  
   }

   public void handleVcException(CPException e) {

      Assert.notNull(e, "A exception argument should not be null.");

      log.warn("Got a VC Exception for {}: {}", taskOrVmMoRef.getType().toString(), taskOrVmMoRef.getValue());

      // The warn line carries no exception, so the full stack trace only appears at debug level.
      log.debug("Got a VC Exception for {}: {}", taskOrVmMoRef.getType().toString(), taskOrVmMoRef.getValue(), e);

      if (vcTaskCb != null) {
         // A CPVcTaskTimedOutException is reported as TimedOut and any other exception as Error.
         // Without a callback, the exception is only logged.
         vcTaskCb.invoke(e instanceof CPVcTaskTimedOutException ? VcTaskStatus.TimedOut : VcTaskStatus.Error, e);
      }
   }
}
