/*
 * Writes a set of extra-config keys to a VM's configuration, with a removal written as an empty
 * value, and updates locally cached VM state once the change succeeds. execute merges the
 * requested additions and removals into one map and drops a primed tag that already matches. It
 * records in instance fields what changed, then either reports Success directly when nothing is
 * left or passes a config spec to reconfigVm. The inner callback, installed as vcCallback in the
 * constructor, reads those fields on Success to update the primed id, the debug state and the
 * surrogate flag before forwarding the status. Because the callback reads fields that execute
 * writes, execute must set them before the callback fires.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.CPVcException;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants.ExtraConfigKey;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.vcsubsystem.VcUtil;
import com.solbevo.daas.cloneprep.workflowengine.Task;
import com.solbevo.vim25hic.OptionValue;
import com.solbevo.vim25hic.VirtualMachineConfigSpec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Action to add/update/remove the extraconfigs of the corresponding VM
 */
public class UpdateExtraConfigAction extends VcAction {
   /**
    * Runs after the reconfiguration or after the early success paths in execute. It forwards to
    * the base callback once: either the original status from finally, or an Error when the
    * primed-id cache update fails.
    */
   public class UpdateExtraConfigActionCallback extends VcAction.VcCompletionCallback {

      private UpdateExtraConfigActionCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status, Object result) {
         boolean skip = false;
         try {
            // A null status skips all cache work, but the finally block still forwards it, because
            // skip is still false.
            if (status == null) {
               return;
            }

            switch (status) {
               case Success:
                  // hasPrimeTagChanged is true only when execute saw a CP_PRIMED value that
                  // differs, ignoring case, from the VM's current primed id.
                  if (hasPrimeTagChanged) {
                     try {
                        vcConnection.updatePrimeIdInCache(vm.getMoid(), newPrimeId);
                     } catch (CPVcSubsystemException | CPVcException e) {
                        logger.error("Failed while updating primed tag for " + vm.getName());
                        if (logger.isDebugEnabled()) {
                           logger.debug("Failed while updating primed tag for " + vm.getMoid(), e);
                        }
                        // Setting skip before reporting Error keeps finally from also forwarding
                        // the original Success. The break leaves the switch, so the debug state
                        // and surrogate flag are not updated either.
                        skip = true;
                        super.invoke(VcTaskStatus.Error, e);
                        break;
                     }
                  }
                  // Set whenever the request carried INTERNAL_VM_DEBUG_STATE, so a removal pushes
                  // the empty string into the cache.
                  if (newDebugState != null) {
                     vcConnection.updateVmDebugStateInCache(vm.getMoid(), newDebugState);
                     if (logger.isDebugEnabled()) {
                        logger.debug("Update debug state to " + newDebugState + " for moid: "
                              + vm.getMoid());
                     }
                  }
                  // Only an empty or null surrogate value sets this flag, so writing a non-empty
                  // surrogate tag leaves the cached surrogate state unchanged.
                  if (isSurrogateTagRemoved) {
                     vm.setSurrogateClone(Boolean.FALSE);
                  }

                  break;
               default:
                  break;
            }
         } catch (Exception e) {
            logger.warn("Exception encountered during callback handling", e);
         } finally {
            if (!skip) {
               // This should be the normal case.
               super.invoke(status, result);
            }
         }
      }
   }

   public static class ExecuteParam implements ActionInParam {
      private final CPVirtualMachine vm;
      private final Map<ExtraConfigKey, String> extraConfigToAdd;
      private final List<ExtraConfigKey> extraConfigToRemove;
      /**
       * When true, execute reports Success without reading the VM or either key collection.
       */
      private final boolean abortAction;

      public ExecuteParam(CPVirtualMachine vm, Map<ExtraConfigKey, String> xconfigToAdd,
            List<ExtraConfigKey> xconfigToRemove) {
         this(vm, xconfigToAdd, xconfigToRemove, false);
      }

      /**
       * The add map and the remove list may be null; execute treats null as empty.
       */
      public ExecuteParam(CPVirtualMachine vm, Map<ExtraConfigKey, String> xconfigToAdd,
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

   private static final CPLogger logger = new CPLogger(UpdateExtraConfigAction.class);

   private CPVirtualMachine vm;
   /**
    * These four fields get their defaults in the constructor and are written by execute, then read
    * by the callback when reconfigVm completes.
    */
   private boolean hasPrimeTagChanged;
   private boolean isSurrogateTagRemoved;
   private String newPrimeId;
   private String newDebugState;

   public UpdateExtraConfigAction(Task parentTask, IVcConnection vcConnection, String rpMoid) {
      super(parentTask, vcConnection, rpMoid);
      hasPrimeTagChanged = false;
      isSurrogateTagRemoved = false;
      newPrimeId = null;
      newDebugState = null;

      Assert.notNull(vcConnection, "vcConnection is null.");

      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new UpdateExtraConfigAction for Task " + parentTask);
      }
      // Replaces the inherited callback, so every completion path in execute goes through the
      // cache updates above.
      vcCallback = new UpdateExtraConfigActionCallback(this);

      mSharesNum = 5;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
            + actionParams.getClass().getName());

      ExecuteParam inParam = (ExecuteParam) actionParams;

      // On a fresh action this never touches vm, and the callback's Success handling sees the
      // constructor defaults, so it skips every cache update.
      if (inParam.isActionAborted()) {
         if (logger.isDebugEnabled()) {
            logger.debug("UpdateExtraConfigAction is aborted. Treat it as a success.");
         }
         vcCallback.invoke(VcTaskStatus.Success, null);
         return;
      }

      this.vm = inParam.getVirtualMachine();
      Assert.notNull(this.vm, "CPVirtualMachine cannot be null");

      // store the required extra configs in a Hashmap.
      Map<ExtraConfigKey, String> resultingExtraConfig = new HashMap<ExtraConfigKey, String>();
      if (inParam.getExtraConfigsToAdd() != null) {
         resultingExtraConfig.putAll(inParam.getExtraConfigsToAdd());
      }

      // Removals are written after additions, so a key present in both ends with the empty value
      // and the removal wins.
      if (inParam.getExtraConfigsToRemove() != null) {
         for (ExtraConfigKey key : inParam.getExtraConfigsToRemove()) {
            resultingExtraConfig.put(key, "");
         }
      }

      if (resultingExtraConfig.containsKey(ExtraConfigKey.CP_PRIMED)) {
         String primedId = resultingExtraConfig.get(ExtraConfigKey.CP_PRIMED);
         // Example: with the VM primed as "abc", a request of "ABC" compares equal and the key is
         // dropped. A request of "def", or an empty removal value, marks the tag as changed.
         if (!StringUtils.equalsIgnoreCase(primedId, vm.getPrimedId())) {
            hasPrimeTagChanged = true;
            newPrimeId = primedId;
         } else {
            // remove the prime tag from the xconfig set.
            resultingExtraConfig.remove(ExtraConfigKey.CP_PRIMED);
         }
      }
      
      if (resultingExtraConfig.containsKey(ExtraConfigKey.INTERNAL_VM_DEBUG_STATE)) {
         newDebugState = resultingExtraConfig.get(ExtraConfigKey.INTERNAL_VM_DEBUG_STATE);
      }
      if (resultingExtraConfig.containsKey(ExtraConfigKey.GUESTINFO_SURROGATE)) {
         String surrogateTag = resultingExtraConfig.get(ExtraConfigKey.GUESTINFO_SURROGATE);
         if (StringUtils.isEmpty(surrogateTag)) {
            isSurrogateTagRemoved = true;
         }
      }

      // This happens, for example, when CP_PRIMED was the only key and matched the current id;
      // Success is reported without calling reconfigVm.
      if (resultingExtraConfig.isEmpty()) {
         if (logger.isDebugEnabled()) {
            logger.debug("UpdateExtraConfigAction has an effecitve no-op result. Returning with invoking reconfig.");
         }
         // success.
         vcCallback.invoke(VcTaskStatus.Success, null);
         return;
      }

      // Each remaining map entry is turned into option values; removed keys reach it with an empty
      // string value.
      List<OptionValue> extraConfig = VcUtil.constructExtraConfigs(resultingExtraConfig);
      Assert.notNullOrEmpty(extraConfig, "Resulting Option Value array is null or empty");

      VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
      reconfigSpec.getExtraConfig().addAll(extraConfig);
      // reconfigVm is handed vcCallback, so the cache updates run only when it invokes that
      // callback with Success.
      vcConnection.reconfigVm(this.vm.getMoid(), reconfigSpec, this.vcCallback);
   }

   /**
    * Builds option values with the same add-then-remove merge as execute. It skips the primed-tag
    * comparison and the no-op check and changes no action state.
    */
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

      return VcUtil.constructExtraConfigs(resultingExtraConfig);
   }
}
