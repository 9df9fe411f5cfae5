/*
 * Powers on one VM, optionally on a given host, and for vGPU VMs chooses a host with graphics
 * capacity and commits the vGPU slots with true or false when the task ends. execute validates its
 * input, copies the VM, host and local-datastore values into fields, optionally swaps in the vGPU
 * callback and selects a host, then either reports success at once when the VM is already on or
 * starts the power-on. handleVcResult marks every error as not retryable except an
 * insufficient-graphics fault on non-local storage, which requests a fixed-delay retry. hostsTried
 * keeps the last three selected hosts across calls to execute and is passed to each host
 * selection.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.InsufficientGraphicsResourcesFault;
import com.vmware.vim25hic.MethodFault;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PowerOnVmAction extends VcAction {
   private static final CPLogger logger = new CPLogger(PowerOnVmAction.class);

   private String vmMoId;
   private String hostMoId;
   private String profileId;
   
   /**
    * Copied from ExecuteParam by execute; on a local datastore the VM keeps its current host and
    * graphics faults are not retried.
    */
   private boolean isLocalDS;
   /**
    * Set by execute before the callback can run; the vGPU callback uses it to tell a real power-on
    * apart from a no-op.
    */
   private boolean alreadyPoweredOn;

   /**
    * The (String, String) constructor leaves isVgpu false and links and filter null; isLocalDS is
    * only set by the five- and six-argument constructors.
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
      
      public ExecuteParam(String vmMoid, boolean useVgpu, 
                           List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks, 
                           InternalVmViewGenerator.LinkFilter filter, boolean isLocalDS) {
         // Delegates with a null host, so the host is later chosen by execute on the vGPU path or
         // left unset.
         this(vmMoid, useVgpu, fullLinks, filter, isLocalDS, null);
      }
      
      public ExecuteParam(String vmMoid, boolean useVgpu, 
            List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks, 
            InternalVmViewGenerator.LinkFilter filter, boolean isLocalDS,
            String hostMoId) {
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
   
      /**
       * @return the vmMoId
       */
      public String getVmMoId() {
         return vmMoId;
      }
   
      public boolean isVgpu() {
         return isVgpu;
      }
   
      /**
       * @return the hostMoId
       */
      public String getHostMoId() {
         return hostMoId;
      }
   
      /**
       * @return the fullLinks
       */
      public List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> getFullLinks() {
         return fullLinks;
      }
   
      /**
       * @return the filter
       */
      public InternalVmViewGenerator.LinkFilter getFilter() {
         return filter;
      }
   }

   public class VgpuPowerOnVmCallback extends VcCompletionCallback {

      private VgpuPowerOnVmCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status, Object data) {
         try {
            // In fast-refresh mode the slot commit is skipped entirely; the finally block still
            // forwards the status.
            if (isFastRefresh) {
               return;
            }
            
            CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoId);
   
            // Success of an issued power-on records the chosen host on the cached VM and commits the
            // slot with true. Any other case commits with false.
            if (status == VcTaskStatus.Success && !alreadyPoweredOn) {
               // If the VM is not in the cache, a successful power-on neither updates a host nor
               // commits slots.
               if (vm != null) {
                  vm.updateHost(hostMoId);
                  vcConnection.commitVGpuSlotsForPowerOn(hostMoId, vm.getMoid(), profileId, true);
               }
            } else {
               // Reached on Error, on any other status and on the no-op success when the VM was
               // already on; the return still runs the finally block.
               vcConnection.commitVGpuSlotsForPowerOn(hostMoId, vm.getMoid(), profileId, false);
               return;
            }
         } catch (Exception e) {
            logger.warn("Exception encountered during callback handling", e);
         } finally {
            super.invoke(status, data);
         }
      }
   }
   
   /**
    * LinkedHashSet keeps insertion order, so the first element is always the oldest host, and
    * adding a host already present does not grow the set.
    */
   Set<String> hostsTried = new LinkedHashSet<String>();
   private final String mVmName;
   /**
    * When false, execute never queries the power state and always issues the power-on.
    */
   private final boolean checkPowerState;
   private final boolean isFastRefresh;

   public PowerOnVmAction(Task parentTask, IVcConnection vcConnection, String vmName) {
      this(parentTask, vcConnection, vmName, true, null);
   }

   /**
    * @param parentTask
    * @param vcConnection
    * @param vmName
    * @param checkPowerState: set to false if you are certain the vm is powered off.
    */
   public PowerOnVmAction(Task parentTask, IVcConnection vcConnection, String vmName, boolean checkPowerState, String rpMoid) {
      this(parentTask, vcConnection, vmName, checkPowerState, rpMoid, false);
   }
   
   public PowerOnVmAction(Task parentTask, IVcConnection vcConnection, String vmName, boolean checkPowerState, String rpMoid, boolean isFastRefresh) {
      super(parentTask, vcConnection, rpMoid);
      this.mVmName = vmName;
      if(logger.isDebugEnabled()) {
         logger.debug("Creating a new PowerOnVmAction for Task " + parentTask);
      }
      this.mSharesNum = 12;
      this.checkPowerState = checkPowerState;
      this.isFastRefresh = isFastRefresh;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null parameter passed.");

      Assert.that(
         actionParams instanceof ExecuteParam,
         "actionParams is of the wrong type: " + actionParams.getClass().getName(),
         new Object[0]
      );

      ExecuteParam param = (ExecuteParam) actionParams;
      Assert.that(StringUtils.isNotEmpty(param.getVmMoId()), "Set VM Id before calling this method.", new Object[0]);
      
      this.vmMoId = param.getVmMoId();
      this.hostMoId = param.getHostMoId();
      this.isLocalDS = param.isLocalDS;
      
      // The vGPU path runs when the parameter says vGPU and either this is not a fast refresh or a
      // host has already been tried; a fast refresh with an empty hostsTried skips host selection
      // and keeps the existing callback.
      if (param.isVgpu() && (!isFastRefresh || !hostsTried.isEmpty())) {
         // Reads the filter field directly, so a vGPU parameter must carry a non-null filter.
         profileId = param.filter.vGpuProfileId;
         vcCallback = new VgpuPowerOnVmCallback(this);
         @SuppressWarnings("deprecation")
         CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoId);
         Assert.notNull(vm, "VM not found: " + vmMoId);
         // On a local datastore the VM stays on its current host; no selection is made and
         // hostsTried is left untouched.
         if (param.isLocalDS) {
            hostMoId = vm.getHost();
         } else {
            hostMoId = vcConnection.getBestGPUHostForPowerOn(param.getFullLinks(), vm, param.getFilter(), hostsTried);
            // No suitable host: the vGPU callback receives Error with a CPException, commits the
            // slots with false and a null host, and no power-on is issued.
            if (hostMoId == null) {
               vcCallback.invoke(VcTaskStatus.Error, new CPException("The amount of host memory or graphics resources available in the parent resource pool are insufficient for the power on operation for vm " + vm.getName()));
               return;
            }
            if (logger.isDebugEnabled()) {
               logger.debug("Host: " + hostMoId + " selected for powering on vGPU enabled vm " + vm.getName());
            }
            addToHostTried(hostMoId);
         }
      }

      // The cancellation check runs after host selection, so a canceled vGPU action may already
      // have recorded a host in hostsTried.
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.", new Object[0]);

      if(logger.isDebugEnabled()) {
         logger.debug("Going to execute action " + this);
      }
      
      // Call power on if the vm needs to be powered on
      alreadyPoweredOn = checkPowerState && !vcConnection.isVmPoweredOff(vmMoId);
      // An already running VM gets a synchronous Success with null data and no vCenter task.
      if (alreadyPoweredOn) {
         logger.info("VM: " + param.getVmMoId() + " is not powered off.  No op.");
         vcCallback.invoke(VcTaskStatus.Success, null);
      } else {
         // hostMoId may still be null here when the parameter gave no host and the vGPU path was
         // not taken.
         vcConnection.powerOn(vmMoId, hostMoId, vcCallback);
      }
   }
   
   private void addToHostTried(String hostMoId) {
      // Evicts the oldest host before adding, e.g. {A, B, C} plus D gives {B, C, D}; adding B to
      // {A, B, C} removes A and leaves {B, C}.
      if (hostsTried.size() >= 3) {
         hostsTried.remove(hostsTried.iterator().next());
      }

      hostsTried.add(hostMoId);
   }

   @Override
   protected void handleVcResult(VcTaskStatus status, Object data, RetryOperation retryOperation) {
      if (StringUtils.isNotEmpty(mVmName)) {
         if(logger.isDebugEnabled()) {
            logger.debug("Perf:SviPowerOnAction.Done; vmName=" + mVmName) ;
         }
      }
      
      // Handle error.
      if (status == VcTaskStatus.Error) {
         // Every error starts as not retryable.
         retryOperation.retry = false;
         if (!isLocalDS) {
            if (data instanceof CPVcSubsystemException) {
               MethodFault fault = ((CPVcSubsystemException) data).getVcFault();
               // Only an insufficient-graphics fault on shared storage turns retry back on, with a
               // fixed delay, so a later attempt can pick another host.
               if (fault instanceof InsufficientGraphicsResourcesFault) {
                  retryOperation.retry = true;
                  retryOperation.fixedDelay = true;
               }
            }
         }
      }
   }
}
