/*
 * Clones a virtual machine from one of its snapshots through the vCenter connection, then handles
 * the outcome when vCenter reports back. The constructor records the placement, disk, profile and
 * hardware overrides. execute() takes the source VM, snapshot, folder and extra config from an
 * ExecuteParam, builds NIC network instructions and starts createClone55 with the inner callback.
 * On success the callback reserves cache ports for the new VM's networks, and on certain host
 * faults it marks the chosen host as failed. It then always hands control to the base callback,
 * while handleVcResult records the new VM's moid for getResultCloneVmMoId().
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPDvsPortGroup;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPOpaqueNetwork;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.HostCommunication;
import com.vmware.vim25hic.InvalidHostState;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.OptionValue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Action to create a clone of a VM from one of its snapshots.
 *
 */
public class CreateCloneAction extends LargeSharesVcAction {

   /**
    * Constructor
    * @param parentTask Task this action is part of.
    * @param vcConnection Connection to Vc.
    * @param vmName
    * @param datastoreMoId
    * @param resourcePoolMoId
    * @param hostMoId
    * @param diskMoveOptions
    */
   public CreateCloneAction(Task parentTask,
                            IVcConnection vcConnection,
                            String vmName,
                            String datastoreMoId,
                            String resourcePoolMoId,
                            String hostMoId,
                            VirtualDisk.RelocateDiskMoveOptions diskMoveOptions,
                            VirtualDisk.DeltaDiskFormat diskFormat,
                            int grainSizeKb,
                            String vmProfileId,
                            String diskProfileId,
                            Integer orideNumCpu,
                            Integer orideRamInMB,
                            Integer orideCoresPerSocket,
                            Map<String, Set<String>> nicNetworkMoIdsMap) {
      // The callback is created right after the superclass is set up, so vcCallback exists before
      // execute() hands it to createClone55.
      super(parentTask, vcConnection, resourcePoolMoId);
      vcCallback = new CreateCloneCallback(this);

      Assert.that(!StringUtils.isEmpty(vmName), "Null param: vmName");
      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new CreateCloneAction for Task " + parentTask);
      }
      // Shares are 240 for any move option other than createNewChildDiskBacking, including a null
      // option, and 10 for createNewChildDiskBacking. For example, createNewChildDiskBacking gives
      // mSharesNum = 10.
      mSharesNum =
            (diskMoveOptions != VirtualDisk.RelocateDiskMoveOptions.createNewChildDiskBacking) ? 240
                  : 10;
      this.vmName = vmName;
      this.datastoreMoId = datastoreMoId;
      this.resourcePoolMoId = resourcePoolMoId;
      this.hostMoId = hostMoId;
      this.diskMoveOptions = diskMoveOptions;
      this.diskFormat = diskFormat;
      this.grainSizeKb = grainSizeKb;
      this.vmProfileId = vmProfileId;
      this.diskProfileId = diskProfileId;
      this.orideNumCpu = orideNumCpu;
      this.orideCoresPerSocket = orideCoresPerSocket;
      this.orideRamInMB = orideRamInMB;
      this.nicNetworkMoIdsMap = nicNetworkMoIdsMap;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      // The assertions enforce the call contract: a non-null ExecuteParam with source VM, snapshot
      // and folder moids set, on an action that has not been canceled.
      Assert.notNull(actionParams, "ActionInParam is null");
      Assert.that(actionParams instanceof ExecuteParam,
                  "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
      ExecuteParam param = (ExecuteParam) actionParams;

      Assert.that(!StringUtils.isEmpty(param.getSourceVmMoId()),
                  "Source Vm MoId must be set before calling this method.");
      Assert.that(!StringUtils.isEmpty(param.getSourceVmSsMoId()),
                  "Set VM Snapshot Id before calling this method.");
      Assert.that(!StringUtils.isEmpty(param.getFolderMoId()),
                  "Set VM Folder MoId before calling this method.");
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");
      if (logger.isDebugEnabled()) {
         logger.debug("Going to execute action CreateCloneAction");
      }

      // The start time is marked only after every precondition has passed, so a rejected call
      // records no start time.
      markExecutionStartTime();

      // Any format other than nativeFormat, including a null diskFormat, is treated as thin
      // provisioned.
      boolean isThinProvisioned = diskFormat != VirtualDisk.DeltaDiskFormat.nativeFormat;
      Map<VcConstants.ExtraConfigKey, String> extraConfigMap = param.getExtraConfig();
      // The extra-config map is converted into the OptionValue list that the clone call takes.
      List<OptionValue> extraConfig = VcUtil.constructExtraConfigs(extraConfigMap);
      CPVirtualMachine sourceVm = vcConnection.getVirtualMachineByMoid(param.getSourceVmMoId());
      // The network instruction is kept in a field. Its vdcSpecs carry the per-NIC network changes
      // into the clone; when it is null, no device specs are passed.
      instruction = handleNetworkMultiNic(sourceVm, nicNetworkMoIdsMap, null, null, false);

      // The outcome of the clone comes back through vcCallback, not as a return value from this
      // call.
      vcConnection.createClone55(
            vmName, param.getSourceVmMoId(), param.getSourceVmSsMoId(), param.getFolderMoId(),
            datastoreMoId, resourcePoolMoId, hostMoId, isThinProvisioned, diskMoveOptions, diskFormat,
            grainSizeKb, vmProfileId, diskProfileId, extraConfig, orideNumCpu, orideRamInMB, orideCoresPerSocket,
            vcCallback,
            instruction != null ? instruction.vdcSpecs : null, null, false);
   }

   /**
    * Returns null until handleVcResult has stored a moid from a successful clone.
    */
   public String getResultCloneVmMoId() {
      return resultCloneMoId;
   }

   @Override
   protected void handleVcResult(VcTaskStatus status,
                          Object result,
                          RetryOperation retryOperation) {
      // A clone is never retried, whatever the status.
      retryOperation.retry = false;
      if (status == VcTaskStatus.Success) {
         // On success the result must be a non-empty String, and it is stored as the new VM's
         // moid. Any other status leaves resultCloneMoId unchanged.
         Assert.notNull(result, "Linked Clone VM's dsPath is null on success");
         Assert.that(result instanceof String,
                     "Unexpected VC result object, expecting String, got: " + result.getClass().getName());
         resultCloneMoId = (String) result;
         Assert.that(!StringUtils.isEmpty(resultCloneMoId), "Empty VM moid");
         CreateCloneAction.logger.info("Linked Clone created with moid:" + resultCloneMoId);
      }
   }

   /**
    * Completion callback. It runs the network and host handling first, then always delegates to
    * VcCompletionCallback.invoke.
    */
   public class CreateCloneCallback extends VcCompletionCallback {

      private CreateCloneCallback(VcAction action) {
         super(action);
      }

      /**
       * Reserves ports on the cache for the networks of the newly cloned VM.
       */
      private void handleNetworkReservation(VcTaskStatus vcStatus, Object vcResult)
            throws CPVcSubsystemException, CPVcException {
         if (vcStatus == VcTaskStatus.Success) {
            try {
               // The new VM is added to the cache synchronously before the lookup. If the lookup
               // still finds nothing, the code only logs a warning and reserves no ports.
               vcConnection.addVmsToCacheSync((String) vcResult);
               CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid((String) vcResult);
               if (vm == null) {
                  logger.warn("Unable to retrieve VM after cloning, will not reserve port from port group");
               } else {
                  String[] networkIds = vm.getNetworks();
                  // Check if VM is connected to any network, else skip port reservation.
                  if (networkIds != null && networkIds.length > 0) {
                     for (String networkId : networkIds) {
                        CPNetwork network = vcConnection.getNetworkByMoid(networkId);

                        // && binds tighter than ||, so only static-binding DVS port groups and
                        // opaque networks get a reservation. Other network types, and a null
                        // lookup result, are skipped.
                        if (network instanceof CPDvsPortGroup && network.isStaticBinding() ||
                              network instanceof CPOpaqueNetwork) {
                           // A failed reservation only logs a warning, and the loop moves on to
                           // the VM's remaining networks.
                           if (!vcConnection.reservePortOnCache(network)) {
                              logger.warn("Unable to reserve port for VM: " + vm.getName() + " on network: " +
                                          network.getName());
                           }
                        }
                     }
                  } else { // VM is connected to no network
                     if (logger.isDebugEnabled()) {
                        logger.debug("VM: " + vm.getName() + " has no network attached, skipping port reservation.");
                     }
                  }
               }
            } catch (CPVcSubsystemException | CPVcException e) {
               logger.warn("Failed to reserve network on Cache.", e);
               // The exception is rethrown to invoke(), which logs it and still runs the base
               // callback.
               throw e;
            }
         }
      }

      private void handleHostFailure(VcTaskStatus vcStatus, Object vcResult)
            throws CPVcSubsystemException, CPVcException {
         // Acts only when all three hold: the task ended in Error, a specific host was requested,
         // and the result carries a vCenter fault.
         if (vcStatus == VcTaskStatus.Error && // error
             hostMoId != null && // host was specified
             vcResult instanceof CPVcSubsystemException) // and the result is a fault
         {
            MethodFault vcFault = ((CPVcSubsystemException) vcResult).getVcFault();
            // Only InvalidHostState and HostCommunication fall through to the marking code. Any
            // other fault returns without touching the host.
            if (vcFault instanceof InvalidHostState) {
               // we failed because the host was in an invalid state.
               // mark host as failed below
            } // if InvalidHostState
            else if (vcFault instanceof HostCommunication) {
               // host could not be reached, mark it as failed below
            }
            else {
               // nothing we know how to handle
               return;
            }

            try {
               CPHost selectedHost = vcConnection.getHostByMoid(hostMoId);
               // Marking the host failed records in the cache that this host had the fault.
               selectedHost.markAsFailed();
               logger.warn("Marking host " + hostMoId + " as failed: " +
                           VcUtil.getMethodFaultMessage((CPVcSubsystemException) vcResult));
            } catch (CPVcSubsystemException | CPVcException e) {
               // Happens when the cache is out of date and the host is not present in cache anymore
               if (logger.isDebugEnabled()) {
                  logger.debug("Host " + hostMoId + " not present in cache anymore. Ignoring the error");
               }
               // Rethrown after the debug log, so invoke() logs it as a warning.
               throw e;
            }
         }
      }

      @Override
      public void invoke(VcTaskStatus status, Object result) {
         // Network reservation only acts on Success and host handling only acts on Error, so at
         // most one of them does any work per call.
         try {
            this.handleNetworkReservation(status, result);
            this.handleHostFailure(status, result);
         } catch (Exception e) {
            // Exceptions are logged and swallowed, so cache bookkeeping problems never change the
            // result reported for the task.
            logger.warn("Exception encountered during callback handling", e);
         } finally {
            // The finally block makes sure the base completion always runs, even when the handling
            // above throws.
            super.invoke(status, result);
         }
      }
   }

   /**
    * Inputs known only when execution starts. The constructor rejects empty source VM, snapshot
    * and folder moids, but extraConfig is stored without a check.
    */
   public static class ExecuteParam implements ActionInParam {

      public ExecuteParam(String vmMoId, String vmSsMoId, String folderMoId,
                          Map<VcConstants.ExtraConfigKey, String> extraConfig) {
         Assert.that(!StringUtils.isEmpty(vmMoId), "Invalid VM MoId");
         Assert.that(!StringUtils.isEmpty(vmSsMoId), "Invalid snapshot MoId");
         Assert.that(!StringUtils.isEmpty(folderMoId), "Invalid folder MoId");
         this.sourceVmMoId = vmMoId;
         this.sourceVmSsMoId = vmSsMoId;
         this.folderMoId = folderMoId;
         this.extraConfig = extraConfig;
      }

      public String getSourceVmMoId() {
         return this.sourceVmMoId;
      }

      public String getSourceVmSsMoId() {
         return this.sourceVmSsMoId;
      }

      public String getFolderMoId() {
         return this.folderMoId;
      }

      public Map<VcConstants.ExtraConfigKey, String> getExtraConfig() {
         return extraConfig;
      }

      private String sourceVmMoId;
      private String sourceVmSsMoId;
      private String folderMoId;
      private Map<VcConstants.ExtraConfigKey, String> extraConfig;
   }  // class ExecuteParam

   /**
    * Static logger, shared by the action and its inner callback.
    */
   private static final CPLogger logger =
         new CPLogger(CreateCloneAction.class);

   private String vmName;
   private String datastoreMoId;
   private String resourcePoolMoId;
   private String hostMoId;
   private VirtualDisk.RelocateDiskMoveOptions diskMoveOptions;
   private VirtualDisk.DeltaDiskFormat diskFormat;
   private int grainSizeKb;
   private String vmProfileId;
   private String diskProfileId;
   private Integer orideNumCpu;
   private Integer orideCoresPerSocket;
   private Integer orideRamInMB;

   /**
    * Set only on a successful clone, by handleVcResult.
    */
   private String resultCloneMoId;
   /**
    * Result of handleNetworkMultiNic from the latest execute(). Its vdcSpecs are passed to
    * createClone55.
    */
   private VcUtil.NetworkConfigInstruction instruction;
   /**
    * Maps a string key to a set of network moids and is passed to handleNetworkMultiNic to build
    * the per-NIC network setup.
    */
   private Map<String, Set<String>> nicNetworkMoIdsMap;
}
