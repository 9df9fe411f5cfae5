/*
 * Writes extra-config entries to a VM through a vCenter reconfigure, and on success keeps the
 * cached VM state in step. execute merges the entries to add with the keys to remove, giving each
 * key to remove an empty value. It drops a primed id that equals the one already cached, and
 * records in fields whether the primed id, debug state or surrogate tag change. An aborted request
 * or an empty result reports Success without calling vCenter. Otherwise reconfigVm is called with
 * UpdateExtraConfigActionCallback, which reads those fields to update the cache before passing the
 * status on.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.ExtraConfigKey;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UpdateExtraConfigAction extends VcAction {
   // On a successful reconfiguration the callback updates the primed id,
   // debug state and surrogate state of the VM in the cache.
   // A failure to update the primed id is reported as an error; any other
   // exception during processing is logged and does not change the result
   // passed on to the task.

   public class UpdateExtraConfigActionCallback extends VcCompletionCallback {

      private UpdateExtraConfigActionCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status, Object result) {
         // skip is set only when this callback has already reported an Error itself, so that the
         // finally block does not report a second status.
         boolean skip = false;
         try {
            // A null status returns early, but the finally block still runs and passes the null
            // status and the result on.
            if (status == null) {
               return;
            }

            switch (status) {
            case Success:
               // These flags and values are the outer action's fields, set in execute before
               // reconfigVm was called, so they describe the reconfiguration that just completed.
               if (hasPrimeTagChanged) {
                  // There is an update for prime tag
                  try {
                     vcConnection.updatePrimeIdInCache(vm.getMoid(),
                           newPrimeId);
                  } catch (CPVcSubsystemException | CPVcException e) {
                     logger.error("Failed while updating primed tag for "
                           + vm.getName());
                     if (logger.isDebugEnabled())
                        logger.debug(
                              "Failed while updating primed tag for "
                                    + vm.getMoid(), e);
                     skip = true;
                     super.invoke(VcTaskStatus.Error, e);
                     // Leaving the switch here means the debug-state and surrogate cache updates
                     // are not made after a primed-id failure.
                     break;
                  }
               }
               if (newDebugState != null) {
                  // There is an update for debug state
                  vcConnection.updateVmDebugStateInCache(vm.getMoid(),
                        newDebugState);
                  if (logger.isDebugEnabled()) {
                     logger.debug("Update debug state to " + newDebugState
                           + " for moid: " + vm.getMoid());
                  }
               }
               if (isSurrogateTagRemoved) {
                  // There is update for surrogate state
                  vm.setSurrogateClone(Boolean.FALSE);
               }
               break;
            default:
               break;
            }
         } catch (Exception e) {
            // Exceptions other than the two caught above are only logged, and the original status
            // still goes on from the finally block.
            logger.warn(
                  "Exception encountered during callback handling",
                  e);
         } finally {
            if (!skip) {
               super.invoke(status, result);
            }
         }
      }
   }

   public static class ExecuteParam implements ActionInParam {
      private final CPVirtualMachine vm;
      private final Map<ExtraConfigKey, String> extraConfigToAdd;
      private final List<ExtraConfigKey> extraConfigToRemove;
      private final boolean abortAction;

      public ExecuteParam(CPVirtualMachine vm,
            Map<ExtraConfigKey, String> xconfigToAdd,
            List<ExtraConfigKey> xconfigToRemove) {
         this(vm, xconfigToAdd, xconfigToRemove, false);
      }

      /**
       * Only vm must be non-null. Either the map or the list may be null, and execute treats null
       * as nothing to add or remove. When abort is true, execute reports Success without touching
       * the VM.
       */
      public ExecuteParam(CPVirtualMachine vm,
            Map<ExtraConfigKey, String> xconfigToAdd,
            List<ExtraConfigKey> xconfigToRemove, boolean abort) {
         Assert.notNull(vm, "NULL vm passed.");
         this.vm = vm;
         this.extraConfigToAdd = xconfigToAdd;
         this.extraConfigToRemove = xconfigToRemove;
         this.abortAction = abort;
      }

      public CPVirtualMachine getVirtualMachine() {
         return vm;
      }

      public Map<ExtraConfigKey, String> getExtraConfigsToAdd() {
         return extraConfigToAdd;
      }

      public List<ExtraConfigKey> getExtraConfigsToRemove() {
         return extraConfigToRemove;
      }

      public boolean isActionAborted() {
         return abortAction;
      }
   }

   private static final CPLogger logger = new CPLogger(
         UpdateExtraConfigAction.class);
   /**
    * The VM and the four fields below are assigned by execute and read by the callback once
    * reconfigVm completes. Nothing resets them, so one instance describes a single
    * reconfiguration.
    */
   private CPVirtualMachine vm;
   private boolean hasPrimeTagChanged = false;
   private boolean isSurrogateTagRemoved = false;
   private String newPrimeId = null;
   private String newDebugState = null;

   public UpdateExtraConfigAction(Task parentTask, IVcConnection vcConnection,
         String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
      Assert.notNull(vcConnection, "vcConnection is null.");
      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new UpdateExtraConfigAction for Task "
               + parentTask);
      }
      // Replacing the callback here routes every completion of this action through the
      // cache-updating callback, including the early Success reports in execute.
      this.vcCallback = new UpdateExtraConfigActionCallback(this);
      this.mSharesNum = 5;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert
            .that(
                  actionParams instanceof ExecuteParam,
                  "ActionInParam is of the wrong type: "
                        + actionParams.getClass().getName());
      ExecuteParam inParam = (ExecuteParam) actionParams;

      // The abort check comes before vm is read, so the callback sees the default fields and only
      // forwards Success.
      if (inParam.isActionAborted()) {
         if (logger.isDebugEnabled()) {
            logger
                  .debug("UpdateExtraConfigAction is aborted. Treat it as a success.");
         }
         // Directly signal SUCCESS for an aborted action.
         this.vcCallback.invoke(VcTaskStatus.Success, null);
         return;
      }

      this.vm = inParam.getVirtualMachine();
      Assert.notNull(vm, "CPVirtualMachine cannot be null");

      Map<ExtraConfigKey, String> resultingExtraConfig = new HashMap<ExtraConfigKey, String>();
      if (inParam.getExtraConfigsToAdd() != null) {
         resultingExtraConfig.putAll(inParam.getExtraConfigsToAdd());
      }

      if (inParam.getExtraConfigsToRemove() != null) {
         // Pass the special value for removal
         for (ExtraConfigKey key : inParam.getExtraConfigsToRemove()) {
            // Removal wins over addition, because keys to remove are put after the adds. For
            // example, adding {CP_PRIMED: "id1"} and removing [CP_PRIMED] leaves CP_PRIMED with
            // the empty value.
            resultingExtraConfig.put(key, "");
         }
      }

      // Do not write primed id if the value is same as what is already primed.
      if (resultingExtraConfig.containsKey(ExtraConfigKey.CP_PRIMED)) {
         String primedId = resultingExtraConfig.get(ExtraConfigKey.CP_PRIMED);
         // The comparison ignores case and accepts null on either side. For example, a cached
         // "ABC" and a requested "abc" count as unchanged, so the key is dropped and the cache is
         // left as it is.
         if (!StringUtils.equalsIgnoreCase(primedId, vm.getPrimedId())) {
            this.hasPrimeTagChanged = true;
            this.newPrimeId = primedId;
         } else {
            // Remove the primed key from resulting extra config so that it
            // won't get reconfigged
            resultingExtraConfig.remove(ExtraConfigKey.CP_PRIMED);
         }
      }

      if (resultingExtraConfig
            .containsKey(ExtraConfigKey.INTERNAL_VM_DEBUG_STATE)) {
         // Whatever value this key holds, including the empty removal value, becomes the debug
         // state written to the cache on success.
         this.newDebugState = resultingExtraConfig
               .get(ExtraConfigKey.INTERNAL_VM_DEBUG_STATE);
      }

      if (resultingExtraConfig.containsKey(ExtraConfigKey.GUESTINFO_SURROGATE)) {
         String surrogateTag = resultingExtraConfig
               .get(ExtraConfigKey.GUESTINFO_SURROGATE);
         // isEmpty is true both for the empty removal value and for a null value from the add map,
         // so either one marks the surrogate tag as removed.
         if (StringUtils.isEmpty(surrogateTag)) {
            this.isSurrogateTagRemoved = true;
         }
      }

      // The map is empty when nothing was requested, or when the only entry was an unchanged
      // primed id, for example {CP_PRIMED: the cached id}. In that case the vCenter call is
      // skipped.
      if (resultingExtraConfig.isEmpty()) {
         if (logger.isDebugEnabled()) {
            logger
                  .debug("UpdateExtraConfigAction has an effecitve no-op result. Returning with invoking reconfig.");
         }
         // Directly signal SUCCESS since the reconfig spec is equivalent of a
         // no-op.
         this.vcCallback.invoke(VcTaskStatus.Success, null);
         return;
      }

      List<OptionValue> extraConfig = VcUtil
            .constructExtraConfigs(resultingExtraConfig);
      Assert.notNullOrEmpty(extraConfig,
            "Resulting Option Value array is null or empty");

      VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
      reconfigSpec.getExtraConfig().addAll(extraConfig);

      // The completion, whether success or failure, arrives in vcCallback, whose Success branch
      // uses the fields set above.
      this.vcConnection.reconfigVm(vm.getMoid(), reconfigSpec, this.vcCallback);
   }

   public static List<OptionValue> constructExtraConfigs(CPVirtualMachine vm,
         Map<ExtraConfigKey, String> extraConfigMapToAdd, List<ExtraConfigKey> extraConfigToRemove) {
      // store the required extra configs in a map.
      Map<ExtraConfigKey, String> resultingExtraConfig = new HashMap<ExtraConfigKey, String>();
      if (extraConfigMapToAdd != null) {
         resultingExtraConfig.putAll(extraConfigMapToAdd);
      }

      if (extraConfigToRemove != null) {
         for (ExtraConfigKey key : extraConfigToRemove) {
            resultingExtraConfig.put(key, "");
         }
      }

      // This performs the same merge as execute, with removals overriding adds. However, the
      // primed id is not compared with the VM's, and no action fields are set.
      return VcUtil.constructExtraConfigs(resultingExtraConfig);
   }
}
