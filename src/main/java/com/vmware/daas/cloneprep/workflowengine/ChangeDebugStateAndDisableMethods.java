package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.action.UpdateExtraConfigAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * generates the action list to change the debug state and disables methods in
 * the vm.
 */
public class ChangeDebugStateAndDisableMethods implements ActionListGenerator {
   private final Task parentTask;
   private final IVcConnection vcConnection;
   private final DebugSettingHelper debugSetting;
   private final String rpMoid;

   /**
    * Ctor
    *
    * @param parentTask
    * @param vcConnection
    * @param debugSetting
    *           information about new debug state and the vm on which the debug
    *           state needs to be set.
    * @param rpMoid
    * @throws CPException
    */
   public ChangeDebugStateAndDisableMethods(Task parentTask,
         IVcConnection vcConnection, DebugSettingHelper debugSetting, String rpMoid)
         throws CPException {
      Assert.notNull(parentTask, "parentTask is null");
      this.parentTask = parentTask;

      Assert.notNull(vcConnection, "vcConnection is null");
      this.vcConnection = vcConnection;

      Assert.notNull(debugSetting, "DebugSettingHelper is null");
      Assert.notNull(debugSetting.getVm(), "DebugSettingHelper Vm is null");
      Assert.notNull(debugSetting.getEffectiveInput(),
            "DebugSettingHelper effectiveInput is null");
      this.debugSetting = debugSetting;
      // rpMoid is not checked and is passed unchanged to every action built here.
      this.rpMoid = rpMoid;
   }

   /**
    * Constructs and returns {@link ActionLink} to enable/disable the protected
    * template methods on the Vm.
    *
    * @param enable
    *           if set, enables the methods, else disables them
    * @param waitTimeInSec
    *           wait time passed to the toggle action
    * @return ActionLink to enable/disable the methods on the vm
    */
   private ActionLink constructActionLinkForVmEnablement(boolean enable,
         int waitTimeInSec) {
      // One helper builds both directions; enable picks whether the template methods are enabled
      // or disabled.
      ToggleProtectEntityAction unprotectVmAction = new ToggleProtectEntityAction(
            parentTask, vcConnection, MoType.VIRTUAL_MACHINE, enable,
            VcConstants.PROTECT_INTERNAL_TEMPLATE_DISABLED_METHODS, rpMoid);

      ActionLink actionLink = new ActionLink(unprotectVmAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  // Built inside PreActionExecute, so the VM moid and wait are read when the link
                  // runs, not when the list is built.
                  return new ToggleProtectEntityAction.ExecuteParam(
                        debugSetting.getVm().getMoid(),
                        TimeSpan.fromSeconds(waitTimeInSec));
               };
            }, null, null);
      return actionLink;
   }

   /**
    * Constructs and returns {@link ActionLink} to set the debug state in vm
    * {@link VcConstants#INTERNAL_VM_DEBUG_STATE} within extra config
    *
    * @return actionlink to set the debug state in extra config.
    */
   private ActionLink constructActionLinkForExtraConfigDebugState() {
      UpdateExtraConfigAction updateDebugState = new UpdateExtraConfigAction(
            parentTask, vcConnection, rpMoid);

      ActionLink actionLink = new ActionLink(updateDebugState,
            new PreActionExecute() {

               @Override
               public ActionInParam invoke() throws CPException {
                  // Only the debug state key is written, with the enum constant's name as value;
                  // the third argument stays null.
                  Map<VcConstants.ExtraConfigKey, String> xconfigToAdd = new HashMap<>();
                  xconfigToAdd.put(VcConstants.ExtraConfigKey.INTERNAL_VM_DEBUG_STATE,
                        debugSetting.getEffectiveInput().name());
                  return new UpdateExtraConfigAction.ExecuteParam(debugSetting.getVm(), xconfigToAdd,
                        null);
               }
            }, null, null);
      return actionLink;
   }

   /**
    * checks if change debug state and enable/disable methods are needed. If the
    * effective debug state is same as the new debug state, then no need to
    * perform the actions.
    *
    * @return true if debug state needs to be set
    */
   public boolean isChangeDebugStateAndDisabledMethodsNeeded() {
      // Both conditions must hold. StringUtils.equals treats two nulls as equal, and a null VM
      // state differs from any name.
      return debugSetting.isCheckNeededForDebugState() && !StringUtils.equals(
            debugSetting.getVm().getDebugState(), debugSetting.getEffectiveInput().name());
   }

   /**
    * Based on the debug state passed, calculates if the methods need to be
    * enabled on the VM or not.
    *
    * @return true if methods need to be enabled, false otherwise
    */
   private boolean calculateEnableMethod() {
      // Only ON enables the methods; every other debug state disables them.
      return (debugSetting.getEffectiveInput() == VcConstants.INTERNAL_VM_DEBUG_STATE.ON) ? true : false;
   }

   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      version.validateVersionSupport();

      List<ActionLink> links = new ArrayList<ActionLink>();
      // Methods are always enabled first, even for a non-ON target. The wait is 10 seconds only
      // when they will stay enabled, otherwise 0.
      boolean enableMethods = calculateEnableMethod();

      /******************************************************************/
      /* Do the following, in the right order
       * 1. enable the methods, waiting 10 seconds if they stay enabled
       * 2. set the extra config key internal.vm.debug.state
       * 3. disable the methods again, waiting 10 seconds, unless they
       *    stay enabled.
       *******************************************************************/
      links.add(constructActionLinkForVmEnablement(true, enableMethods ? 10 : 0));
      links.add(constructActionLinkForExtraConfigDebugState());
      // For ON the list has two links. For any other state it has three, the last disabling the
      // methods with a 10 second wait.
      if (!enableMethods) {
         links.add(constructActionLinkForVmEnablement(false, 10));
      }
      return links;
   }

}
