/*
 * Powers on one VM through the VC connection, optionally on a given host. For vGPU VMs, execute
 * swaps in a callback that records the host on the cached VM and commits the vGPU slots on that
 * host with true on success, or false otherwise. The host comes from the best-GPU-host query
 * unless the VM is on a local datastore, in which case it keeps its current host. Chosen hosts are
 * remembered in hostsTried, at most three, and passed to that query on later executions of the
 * same action. handleVcResult asks for a fixed-delay retry only on an
 * insufficient-graphics-resources fault away from local datastores.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;
import com.solbevo.vim25hic.InsufficientGraphicsResourcesFault;
import com.solbevo.vim25hic.MethodFault;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Action for powering on the VM
 */
public class PowerOnVmAction extends VcAction {
   /**
    * Callback installed by execute for vGPU power-ons; it uses the hostMoId and profileId that
    * execute stored.
    */
   public class VgpuPowerOnVmCallback extends VcCompletionCallback {
      private VgpuPowerOnVmCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus taskStatus, Object result) {
         try {
            // On a fast refresh no host or slot bookkeeping is done, but the finally block still
            // reports the status.
            if (isFastRefresh) {
               return;
            }

            final CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoId);
            // Success sets the cached VM's host and commits the slots with true; every other
            // status commits them with false on the same host and profile.
            if (taskStatus == VcTaskStatus.Success) {
               if (vm != null) {
                  vm.updateHost(hostMoId);
                  vcConnection.commitVGpuSlotsForPowerOn(hostMoId, vm.getMoid(), profileId, true);
               }
            } else {
               vcConnection.commitVGpuSlotsForPowerOn(hostMoId, vm.getMoid(), profileId, false);
            }
         } catch (Exception e) {
            logger.warn("Exception encountered during callback handling", e);
         } finally {
            // Runs on every path, including the fast-refresh return, so the base callback always
            // sees the original status and result.
            super.invoke(taskStatus, result);
         }
      }
   }

   /**
    * Fields left out by a constructor stay null or false; the (vmMoId, hostMoId) form leaves
    * isVgpu false, so execute never takes the vGPU path for it.
    */
   public static class ExecuteParam implements ActionInParam {
      private String vmMoId;
      private boolean isVgpu;
      private String hostMoId;
      private List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks;
      private InternalVmViewGenerator.LinkFilter filter;
      private boolean isLocalDS;

      public ExecuteParam(String vmMoId, boolean isVgpu) {
         this.vmMoId = vmMoId;
         this.isVgpu = isVgpu;
      }

      public ExecuteParam(String vmMoId) {
         this(vmMoId, false);
      }

      public ExecuteParam(String vmMoid, boolean useVgpu, List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks, InternalVmViewGenerator.LinkFilter filter, boolean isLocalDS) {
         // Passes a null host, so the host is picked in execute.
         this(vmMoid, useVgpu, fullLinks, filter, isLocalDS, null);
      }

      public ExecuteParam(String vmMoid, boolean useVgpu, List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks, InternalVmViewGenerator.LinkFilter filter, boolean isLocalDS, String hostMoId) {
         this(vmMoid, useVgpu);
         this.fullLinks = fullLinks;
         this.filter = filter;
         this.isLocalDS = isLocalDS;
         this.hostMoId = hostMoId;
      }

      public ExecuteParam(String vmMoId, String hostMoId) {
         this.vmMoId = vmMoId;
         this.hostMoId = hostMoId;
      }

      public String getVmMoId() {
         return vmMoId;
      }

      public boolean isVgpu() {
         return isVgpu;
      }

      public String getHostMoId() {
         return hostMoId;
      }

      public List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> getFullLinks() {
         return fullLinks;
      }

      public InternalVmViewGenerator.LinkFilter getFilter() {
         return filter;
      }
   }

   private static final CPLogger logger = new CPLogger(PowerOnVmAction.class);
   private String vmMoId;
   private String hostMoId;
   private String profileId;
   private boolean isLocalDS;

   /**
    * Insertion-ordered so the oldest host comes first when addToHostTried trims it; the set lives
    * as long as the action, across executions.
    */
   Set<String> hostsTried = new LinkedHashSet<String>();

   private final String mVmName;

   /**
    * When false, execute issues the power-on without checking the current power state.
    */
   private final boolean checkPowerState;

   /**
    * Fixed at construction; it limits when the vGPU branch runs in execute and turns off slot
    * bookkeeping.
    */
   private final boolean isFastRefresh;

   /**
    * Defaults to checking the power state, a null resource pool id and no fast refresh.
    */
   public PowerOnVmAction(Task parentTask, IVcConnection vcConnection, String vmName) {
      this(parentTask, vcConnection, vmName, true, null);
   }

   /**
    * @param parentTask The parent task
    * @param vcConnection VC connection
    * @param vmName Virtual machine name
    * @param checkPowerState check whether the vm is powered off before powering on it
    * @param rpMoid The RP MOID where this action is to be done.
    */
   public PowerOnVmAction(Task parentTask, IVcConnection vcConnection,
         String vmName, boolean checkPowerState, String rpMoid) {
       this(parentTask, vcConnection, vmName, checkPowerState, rpMoid, false);
   }

   public PowerOnVmAction(Task parentTask, IVcConnection vcConnection,
         String vmName, boolean checkPowerState, String rpMoid, boolean isFastRefresh) {
       super(parentTask, vcConnection, rpMoid);
       this.mVmName = vmName;
       if (logger.isDebugEnabled()) {
          logger.debug("Creating a new PowerOnVmAction for Task " + parentTask);
       }
       // Sets the inherited mSharesNum to 12. vcCallback is not set here, so execute uses the one
       // already held unless it replaces it on the vGPU path.
       mSharesNum = 12;
       this.checkPowerState = checkPowerState;
       this.isFastRefresh = isFastRefresh;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
            "actionParams is of the wrong type: " + actionParams.getClass().getName());
      ExecuteParam param = (ExecuteParam) actionParams;
      Assert.that(StringUtils.isNotEmpty(param.getVmMoId()), "Set VM Id before calling this method.");
      this.vmMoId = param.getVmMoId();
      this.hostMoId = param.getHostMoId();
      isLocalDS = param.isLocalDS;
      // The vGPU branch runs for vGPU params except on a fast refresh while hostsTried is empty;
      // then the VM powers on with the param's host and the callback already held.
      if (param.isVgpu() && (!this.isFastRefresh || !this.hostsTried.isEmpty())) {
         // A vGPU param must carry a non-null filter; the profile id is kept for the slot commit
         // made by the callback.
         this.profileId = param.filter.vGpuProfileId;
         vcCallback = new VgpuPowerOnVmCallback(this);
         final CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoId);
         Assert.notNull(vm, "VM not found: " + vmMoId);
         if (param.isLocalDS) {
             // On a local datastore the VM stays on its current host, and hostsTried is not
             // updated.
             this.hostMoId = vm.getHost();
         } else {
             this.hostMoId = vcConnection.getBestGPUHostForPowerOn(param.getFullLinks(), vm, param.getFilter(), this.hostsTried);
             // With no suitable host, an Error carrying a CPException goes through the vGPU
             // callback and no power-on is issued.
             if (this.hostMoId == null) {
                 vcCallback.invoke(VcTaskStatus.Error, new CPException("The amount of host memory or graphics resources available in the parent resource pool are insufficient for the power on operation for vm " + vm.getName()));
                 return;
             }
             if (logger.isDebugEnabled()) {
                logger.debug("Host: " + this.hostMoId + " selected for powering on vGPU enabled vm " + vm.getName());
             }

             // Recorded so that a later execution of this action passes it to the host query in
             // hostsTried.
             addToHostTried(this.hostMoId);
         }
      }

      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled,
            "Executing a canceled action.");
      if (logger.isDebugEnabled()) {
         logger.debug("Going to execute action " + this);
      }
      // With checkPowerState false this condition fails and the power-on is always issued.
      if (this.checkPowerState && (!vcConnection.isVmPoweredOff(vmMoId))) {
         logger.info("VM: " + param.getVmMoId() + " is not powered off.  No op.");
         // For a vGPU power-on that is skipped, the slots are committed with false unless this is
         // a fast refresh. Success is then reported through a plain completion callback, so the
         // vGPU callback's host update and commit do not run.
         if (vcCallback instanceof VgpuPowerOnVmCallback) {
            if (!isFastRefresh) {
               vcConnection.commitVGpuSlotsForPowerOn(hostMoId, vmMoId, profileId, false);
            }
            new VcCompletionCallback(this).invoke(VcTaskStatus.Success, null);
         } else {
            vcCallback.invoke(VcTaskStatus.Success, null);
         }
      } else {
          vcConnection.powerOn(vmMoId, hostMoId, vcCallback);
      }
   }

   /**
    * Keeps at most three hosts: with three already held, the oldest is removed first. For example,
    * A, B and C followed by D leave B, C and D.
    */
   private void addToHostTried(String hostMoId) {
       if (hostsTried.size() >= 3) {
           hostsTried.remove(hostsTried.iterator().next());
       }
       hostsTried.add(hostMoId);
   }

   @Override
   protected void handleVcResult(VcTaskStatus result, Object details,
         RetryOperation retryOperation) {
      if (StringUtils.isNotEmpty(mVmName)) {
          if (logger.isDebugEnabled()) {
              logger.debug("Perf:SviPowerOnAction.Done; vmName=" + mVmName);
          }
      }

      // Every Error first clears retry; a Success leaves retryOperation untouched.
      if (result == VcTaskStatus.Error) {
          // By default, don't retry
          retryOperation.retry = false;
          // On a local datastore the host is fixed, so it is never retried; elsewhere only an
          // InsufficientGraphicsResourcesFault from VC re-enables the retry, with a fixed delay.
          if (!isLocalDS && details instanceof CPVcSubsystemException) {
              final MethodFault fault = ((CPVcSubsystemException) details).getVcFault();
              if (fault instanceof InsufficientGraphicsResourcesFault) {
                  // retry after a fixed delay.
                  retryOperation.retry = true;
                  retryOperation.fixedDelay = true;
              }
          }
     }
   }
}
