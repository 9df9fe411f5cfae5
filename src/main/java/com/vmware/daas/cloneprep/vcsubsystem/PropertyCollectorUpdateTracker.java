/*
 * Callers register work with addVimTask from any thread while a single thread runs run(). The two
 * meet only in the tasks map, guarded by synchronizing on it, whose notifyAll wakes an idle loop.
 * Each round copies the tasks and polls each one outside the lock. Polling reads properties with
 * single-property calls, wraps them as PropertyChange objects and lets the task judge them. A task
 * that has ended, timed out or failed is dropped. shutdown() stops the loop at its next check.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcTaskTimedOutException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.vcsubsystem.VcOperationContext.VcOperation;
import com.vmware.vim25hic.LocalizedMethodFault;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.PropertyChange;
import com.vmware.vim25hic.PropertyChangeOp;
import com.vmware.vim25hic.TaskInfoState;
import com.vmware.vim25hic.VirtualMachinePowerState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Follows the VC tasks (and VM power states) that asynchronous calls started: it reads their
 * state from the VC server in a loop and hands each change to its VcTask, which calls back once
 * the task has ended. A task that runs too long ends with a timeout.
 */
public class PropertyCollectorUpdateTracker implements Runnable {
   private static final CPLogger log = new CPLogger(PropertyCollectorUpdateTracker.class);

   private final VcSubsystem25 vcSubsystem;
   /**
    * Key is the moref type, a colon and the moref value. Adding the same moref again replaces the
    * earlier VcTask, which this class then never polls or calls back. Insertion order sets the
    * polling order.
    */
   private final Map<String, VcTask> tasks = new LinkedHashMap<>();
   private final Set<String> hosts = new HashSet<>();
   private volatile boolean shutdown;
   /**
    * Starts true, so isTerminated() is true before run() has ever started as well as after it
    * ends.
    */
   private volatile boolean terminated = true;

   public PropertyCollectorUpdateTracker(final VcSubsystem25 vcSubsystem) {
      this.vcSubsystem = vcSubsystem;
   }

   /**
    * Starts following a task (a Task moref) or, with a VM moref, the VM's power state until it is
    * off or the timeout (seconds) passes.
    */
   public void addVimTask(final ManagedObjectReference moRef, final VcTaskCompletionCallback vcTaskCb,
                          final boolean isResultExpected, final VcOperation operation,
                          final boolean restarted, final Object reserved, final long timeout)
         throws CPVcSubsystemException, CPVcException {
      // A VirtualMachine moref is followed through its power state with the given timeout. Any
      // other type becomes a long-running task, and only that kind uses isResultExpected and
      // operation.
      VcTask task = MoType.VIRTUAL_MACHINE.toString().equals(moRef.getType())
            ? new PowerStateVcTask(vcSubsystem, moRef, vcTaskCb, timeout)
            : new LroVcTask(vcSubsystem, moRef, vcTaskCb, isResultExpected, operation);
      synchronized (tasks) {
         tasks.put(moRef.getType() + ":" + moRef.getValue(), task);
         // Wakes a run loop that is waiting on an empty map, so polling starts without waiting out
         // the full interval.
         tasks.notifyAll();
      }
   }

   /**
    * Keeps the set of the VC's hosts current.
    */
   public void addRemoveHosts(final List<ManagedObjectReference> added, final List<ManagedObjectReference> removed) {
      synchronized (hosts) {
         for (ManagedObjectReference mor : added) {
            hosts.add(mor.getValue());
         }
         for (ManagedObjectReference mor : removed) {
            hosts.remove(mor.getValue());
         }
      }
      log.debug("Hosts of {}: {}", vcSubsystem.getServiceUrl(), hosts);
   }

   public boolean isTerminated() {
      return terminated;
   }

   public void shutdown() {
      shutdown = true;
      synchronized (tasks) {
         tasks.notifyAll();
      }
   }

   @Override
   public void run() {
      terminated = false;
      shutdown = false;
      try {
         while (!shutdown) {
            List<VcTask> current;
            synchronized (tasks) {
               if (tasks.isEmpty()) {
                  // The wait is bounded by pollMillis(), and addVimTask or shutdown can end it
                  // early; continue then rechecks the shutdown flag.
                  tasks.wait(pollMillis());
                  continue;
               }
               // The snapshot lets the VC reads in poll() run without holding the lock, so
               // addVimTask is not blocked by network calls.
               current = new ArrayList<>(tasks.values());
            }
            for (VcTask task : current) {
               if (poll(task)) {
                  synchronized (tasks) {
                     tasks.values().remove(task);
                  }
               }
            }
            // A sleep is not ended by notifyAll, so a shutdown or new task that arrives during it
            // waits up to one interval.
            Thread.sleep(pollMillis());
         }
      } catch (InterruptedException e) {
         // Restores the interrupt flag for the owner of the thread; the loop ends here.
         Thread.currentThread().interrupt();
      } finally {
         // Set in finally, so any exit from run(), including an unchecked exception, reports as
         // terminated.
         terminated = true;
      }
   }

   /**
    * @return true when the task has ended and is no longer followed
    */
   private boolean poll(final VcTask task) {
      ManagedObjectReference mor = task.getMoRef();
      try {
         // Checked before any VC read. The exception carries the configured VC task timeout from
         // VcConnectionFactory, not the timeout given to addVimTask.
         if (task.isTimedOut()) {
            task.handleVcException(new CPVcTaskTimedOutException(mor.getValue(), VcConnectionFactory.getVcTaskTimeout(),
                  vcSubsystem.getServiceUrl(), vcSubsystem.getServiceUsername()));
            return true;
         }
         List<PropertyChange> changes = new ArrayList<>();
         // A power-state task needs only runtime.powerState; a long-running task gets state, error
         // and result in that order.
         if (task instanceof PowerStateVcTask) {
            changes.add(change("runtime.powerState",
                  vcSubsystem.getSingleProperty(mor, "runtime.powerState", VirtualMachinePowerState.class)));
         } else {
            changes.add(change("info.state", vcSubsystem.getSingleProperty(mor, "info.state", TaskInfoState.class)));
            // Error and result are often unset; reading them through unsetAsNull turns that into a
            // REMOVE change instead of failing the poll.
            changes.add(change("info.error", unsetAsNull(mor, "info.error", LocalizedMethodFault.class)));
            changes.add(change("info.result", unsetAsNull(mor, "info.result", Object.class)));
         }
         return task.updateState(changes.toArray(new PropertyChange[0]));
      } catch (CPException e) {
         task.handleVcException(e);
         return true;
      }
   }

   /** A VC server leaves an unset property out of its answer: that reads as null here. */
   private Object unsetAsNull(final ManagedObjectReference mor, final String name, final Class<?> type)
         throws CPException {
      try {
         return vcSubsystem.getSingleProperty(mor, name, type);
      } catch (CPVcUnexpectedResultException e) {
         return null;
      }
   }

   private static PropertyChange change(final String name, final Object val) {
      PropertyChange change = new PropertyChange();
      change.setName(name);
      // A null value becomes a REMOVE change and anything else an ASSIGN change, so the task can
      // tell an unset property from a set one.
      change.setOp(val == null ? PropertyChangeOp.REMOVE : PropertyChangeOp.ASSIGN);
      change.setVal(val);
      return change;
   }

   private static long pollMillis() {
      TimeSpan wait = VcConnectionFactory.getPropertyCollectorMaxWaitSeconds();
      // With no configured value the interval is 1000 ms. If getMilliSeconds() gives 50, the floor
      // raises it to 100; if it gives 2000, 2000 is used.
      return wait == null ? 1000 : Math.max(100, wait.getMilliSeconds());
   }
}
