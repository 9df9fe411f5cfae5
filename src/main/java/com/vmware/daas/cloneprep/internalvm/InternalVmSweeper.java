/*
 * Recurring background job that deletes the internal VMs each vCenter reports as unused. For every
 * connection and datacenter, each unused replica's parents are queued first, then the replica, and
 * then the unused internal templates. Every deletion gets its own internal request and task,
 * submitted through the inherited submitRequest. The wakeup intervals come from ConfigManager, and
 * each request's timeout is fixed.
 */
package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.backgroundjob.BackgroundJob;
import com.vmware.daas.cloneprep.cache.CPDatacenter;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConnectionFactory;
import com.vmware.daas.cloneprep.workflowengine.SweepInternalTemplateVmTask;
import com.vmware.daas.cloneprep.workflowengine.SweepParentVmTask;
import com.vmware.daas.cloneprep.workflowengine.SweepReplicaVmTask;
import com.vmware.daas.cloneprep.workflowengine.Task;

import java.util.Map;
import java.util.Set;

/**
 * Background job that deletes internal VMs nothing uses any more: the parents of each unused
 * replica, then the replica, then unused internal templates.
 */
public class InternalVmSweeper extends BackgroundJob {
   /**
    * Used as the timeout for each single-VM sweep request.
    */
   private static final int ESTIMATED_SWEEP_TIME_PER_VM_IN_MINUTES = 5;

   @Override
   protected void execute() throws Throwable {
      for (IVcConnection vcConnection : VcConnectionFactory.getAllVcConnections()) {
         for (CPDatacenter dc : vcConnection.getAllDatacenters()) {
            // Maps each unused replica to the set of parent VMs made from it.
            Map<CPVirtualMachine, Set<CPVirtualMachine>> unused = vcConnection.findAllUnusedInternalVms(dc.getMoid());
            for (Map.Entry<CPVirtualMachine, Set<CPVirtualMachine>> e : unused.entrySet()) {
               String replicaMoid = e.getKey().getMoid();
               // The parent requests are submitted before their replica's request.
               for (CPVirtualMachine parent : e.getValue()) {
                  // The anonymous class captures the loop variables, which works because they are
                  // effectively final for each pass.
                  sweep(new Sweep() {
                     public Task create(final Request r) throws CPException {
                        return new SweepParentVmTask(r, vcConnection, replicaMoid, parent.getMoid());
                     }
                  }, "parent vm " + parent.getMoid());
               }
               sweep(new Sweep() {
                  public Task create(final Request r) throws CPException {
                     return new SweepReplicaVmTask(r, vcConnection, replicaMoid);
                  }
               }, "replica vm " + replicaMoid);
            }
            // Templates are swept after all the replica and parent sweeps of the same datacenter
            // have been submitted.
            for (String itMoid : vcConnection.findAllUnusedInternalTemplates(dc.getMoid())) {
               sweep(new Sweep() {
                  public Task create(final Request r) throws CPException {
                     return new SweepInternalTemplateVmTask(r, vcConnection, itMoid);
                  }
               }, "internal template " + itMoid);
            }
         }
      }
   }

   private interface Sweep {
      Task create(Request request) throws CPException;
   }

   /**
    * The request is made first because each task is built with it; a CPException from building or
    * submitting ends this run, and the remaining VMs wait for the next wakeup.
    */
   private void sweep(final Sweep sweep, final String what) throws CPException {
      Request request = RequestManager.getInstance().createNewInternalRequest(getClass().getSimpleName());
      submitRequest(request, sweep.create(request), getClass().getSimpleName() + " sweeping " + what);
   }

   @Override
   protected TimeSpan getInitialWakeupInterval() {
      // The cast holds when the time-span validator yields TimeSpan values.
      return (TimeSpan) ConfigManager.getProperty(NamedConfigKey.INTERNAL_VM_SWEEPER_INITIAL_WAKEUP_INTERVAL);
   }

   @Override
   protected TimeSpan getWakeupInterval() {
      return (TimeSpan) ConfigManager.getProperty(NamedConfigKey.INTERNAL_VM_SWEEPER_WAKEUP_INTERVAL);
   }

   @Override
   protected TimeSpan getRequestTimeout() {
      // Not read from configuration: always 5 minutes per request.
      return TimeSpan.fromMinutes(ESTIMATED_SWEEP_TIME_PER_VM_IN_MINUTES);
   }
}
