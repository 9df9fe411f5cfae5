/*
 * Watches a virtual machine's property updates until runtime.powerState is assigned POWERED_OFF,
 * then hands that state to the completion callback through VcTaskCallbackManager. It also
 * implements Delayed, so these tasks can be ordered in a delay queue. Their deadline is the
 * inherited startTime plus the timeout, and isTimedOut, getDelay and compareTo all derive from
 * getEndTime.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.PropertyChange;
import com.vmware.vim25hic.PropertyChangeOp;
import com.vmware.vim25hic.VirtualMachinePowerState;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class PowerStateVcTask extends VcTask implements Delayed
{
   private final static CPLogger log =  new CPLogger(PowerStateVcTask.class);
   private final String vmMoId;
   private final long timeoutInMS;

   /**
    * Constructor
    *
    * @param viClient                The VcSubsystem25 Connection.
    * @param vmMoRef                 The vc mor for the vm whose power state is being monitored.
    * @param vcTaskCb                The callback of this task.
    * @param timeoutInSec            The timeout in seconds.
    */
   public PowerStateVcTask(VcSubsystem25 viClient, ManagedObjectReference vmMoRef,
                           VcTaskCompletionCallback vcTaskCb,
                           long timeoutInSec)
   {
      super(viClient, vmMoRef, vcTaskCb);
      Assert.notNull(vmMoRef, "The MoRef of the VM should be specified.");
      Assert.that(MoType.VIRTUAL_MACHINE.toString().equals(vmMoRef.getType()),
             "The MoRef should of type VM.");
      Assert.notNull(vcTaskCb, "Callback not defined");
      this.vmMoId = vmMoRef.getValue();
      // Example: a timeout of 300 seconds becomes 300000 ms, so a startTime of 1000000 gives an
      // end time of 1300000.
      this.timeoutInMS = timeoutInSec * 1000;
      log.debug("Monitoring power state for {}", vmMoId);
   }

   public long getEndTime()
   {
      return this.startTime + timeoutInMS;
   }

   @Override
   public boolean isTimedOut()
   {
      return getEndTime() <= System.currentTimeMillis();
   }

   @Override
   public long getDelay(TimeUnit unit)
   {
      // The delay turns negative once the deadline has passed. Example: with an end of 1300000 and
      // a current time of 1299000, the delay is 1000 ms, or 1 when asked for in SECONDS, since
      // convert truncates.
      return unit.convert(getEndTime() - System.currentTimeMillis(),
                          TimeUnit.MILLISECONDS);
   }

   @Override
   public int compareTo(Delayed task)
   {
      // The cast means comparing with any other Delayed type throws ClassCastException. Equal
      // deadlines are ordered by VM moId, so two tasks for different VMs never compare as equal.
      PowerStateVcTask psvcTask = (PowerStateVcTask) task;
      int ret = Long.compare(this.getEndTime(), psvcTask.getEndTime());
      if (ret == 0)
      {
         ret = this.vmMoId.compareTo(psvcTask.getMoRef().getValue());
      }

      return ret;
   }

   @Override
   protected boolean handleTaskChanges(PropertyChange[] changes)
   {
      VcTaskStatus taskStatus = VcTaskStatus.Success;
      Object result = null;
      boolean isPoweredOff = false;
      for(PropertyChange change : changes)
      {
         if (change == null)
         {
            continue;
         }
         log.debug ("handleTaskChanges({}, {}, {})",
                    change.getOp(), change.getName(), change.getVal());

         if (change.getOp() != PropertyChangeOp.ASSIGN)
         {
            continue;
         }
         // Only the first ASSIGN of POWERED_OFF ends the scan. Other properties and other power
         // states are ignored, so the method returns false and monitoring continues.
         if (change.getName().equals("runtime.powerState") &&
             change.getVal().equals(VirtualMachinePowerState.POWERED_OFF))
         {
            isPoweredOff = true;
            result = change.getVal();
            break;
         }
      }

      // The status is always Success, because the only outcome reported is power-off.
      if (vcTaskCb != null && isPoweredOff )
      {
         log.info("Power state for " + getMoRef().getValue() + " changed to " + result);
         final VcTaskCallbackResult vcTaskCbResult =
            new VcTaskCallbackResult(vcTaskCb, taskStatus, result);
         VcTaskCallbackManager.getInstance().performCallback(vcTaskCbResult);
      }

      return isPoweredOff;
   }
}
