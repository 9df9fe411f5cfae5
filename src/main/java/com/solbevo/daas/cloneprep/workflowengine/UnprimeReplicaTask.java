/*
 * Assembles and registers the ordered action links that unprime one replica VM. build first adds
 * any links from ChangeDebugStateAndDisableMethods when that helper reports a change is needed. It
 * then adds one of three things: a no-op, a prime-tag removal, or that removal wrapped between
 * ToggleProtectEntityAction links. The choice depends on the VM's primed flag, the effective debug
 * input and the VM's current debug state. Each action's parameters are built by a PreActionExecute
 * callback, so the replica VM and wait times are resolved when the action runs, not when the list
 * is built.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.NoOpAction;
import com.solbevo.daas.cloneprep.action.ToggleProtectEntityAction;
import com.solbevo.daas.cloneprep.action.UpdateExtraConfigAction;
import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.progress.ProgressUpdateable;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.TimeSpan;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.MoType;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Builds the actions that change the debug state, toggle the disabled methods
 * and remove the prime tag to handle the unpriming of replica.
 *
 */
public class UnprimeReplicaTask extends Task
      implements ProgressUpdateable, ActionListGenerator {
   private static final CPLogger logger = new CPLogger(UnprimeReplicaTask.class);
   private final IVcConnection vcConnection;
   private final String replicaMoId;
   private final String rpMoid;
   /**
    * Supplies the replica VM view (primed flag, current debug state) and the effective debug input
    * that steer build; the constructor requires both to be non-null.
    */
   private final DebugSettingHelper debugSetting;

   /**
    * Constructs the UnprimeReplicaTask and creates the actions needed to handle unpriming of replica.
    * @param request Reference to the request associated with the task
    * @param vcConnection IVcConnection to identify vCenter endpoint
    * @param replicaVmMoId MoId of the replica VM to be unprimed
    */
   public UnprimeReplicaTask(Request request, IVcConnection vcConnection,
         String replicaVmMoId, String rpMoid
         , DebugSettingHelper debugSetting)
         throws CPException {
      super(request);
      Assert.notNull(vcConnection, "vcConnection is null");
      Assert.notNull(replicaVmMoId, "Replica VM MoId is null");
      this.vcConnection = vcConnection;
      this.replicaMoId = replicaVmMoId;
      this.rpMoid = rpMoid;
      Assert.notNull(debugSetting, "debugSetting is null");
      Assert.notNull(debugSetting.getEffectiveInput(), "debugSetting effectiveInput is null");
      Assert.notNull(debugSetting.getVm(), "replicaVm is null");
      this.debugSetting = debugSetting;
      // Links are registered before the task state is created because the total shares are counted
      // from getActions(); build also reads debugSetting, so it must run after the assertions and
      // assignments above.
      addActionLinks(build(this.vcConnection.getVcVersion()));
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(),
            this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }

   /**
    * Builds an UpdateExtraConfigAction on rpMoid whose execute parameters name only the CP_PRIMED
    * extra-config key, with null as the second ExecuteParam argument.
    */
   private ActionLink constructRemovePrimeTagAction() throws CPException {
      UpdateExtraConfigAction removePrimeTagAction =
            new UpdateExtraConfigAction(this, this.vcConnection, this.rpMoid);
      ActionLink actionLink = new ActionLink(removePrimeTagAction,
            new PreActionExecute() {
      @Override
               public ActionInParam invoke()
                     throws CPException {
                  // The replica VM is fetched by MoId inside the callback, so its state is read
                  // when the action executes rather than when the link list was built.
                  final CPVirtualMachine vm =
                  UnprimeReplicaTask.this.vcConnection
                  .getVirtualMachineByMoid(UnprimeReplicaTask.this.replicaMoId);
                  List<VcConstants.ExtraConfigKey> xConfig = new ArrayList<VcConstants.ExtraConfigKey>();
                  xConfig.add(VcConstants.ExtraConfigKey.CP_PRIMED);
                  UpdateExtraConfigAction.ExecuteParam disableMethodsParam =
                        new UpdateExtraConfigAction.ExecuteParam(
                              vm,
                              null, xConfig);
                  return disableMethodsParam;
               }
            }, null, null);
      return actionLink;
   }

   /**
    * Wraps a ToggleProtectEntityAction on the replica VM using the replica disabled-methods set;
    * enable is passed straight through and waitTimeInSec becomes a TimeSpan, so (false, 10) yields
    * a ten-second wait.
    */
   private ActionLink constructToggleReplicaDisableMethodsAction(final boolean enable,
         final int waitTimeInSec) {
      ToggleProtectEntityAction protectVmAction =
         new ToggleProtectEntityAction(this, this.vcConnection, MoType.VIRTUAL_MACHINE, enable,
               VcConstants.PROTECT_REPLICA_VM_DISABLED_METHODS, this.rpMoid);
      ActionLink actionLink = new ActionLink(protectVmAction,
         new PreActionExecute() {
            /**
             * {@inheritDoc}
             */
            @Override
            public ActionInParam invoke()
                  throws CPException {
               return new ToggleProtectEntityAction.ExecuteParam(
                     UnprimeReplicaTask.this.replicaMoId, TimeSpan.fromSeconds(waitTimeInSec));
            }
         }, null, null);
      return actionLink;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      version.validateVersionSupport();
      List<ActionLink> links = new ArrayList<ActionLink>();
      boolean addedTask = false;
      ChangeDebugStateAndDisableMethods debugUtil =
            new ChangeDebugStateAndDisableMethods(
                  this,
                  this.vcConnection, this.debugSetting, this.rpMoid);
      // Debug-state links come first, so any debug change is ordered before the prime-tag and
      // protection links appended below; addedTask records that they were added.
      if (debugUtil.isChangeDebugStateAndDisabledMethodsNeeded()) {
         if (logger.isDebugEnabled()) {
            logger.debug("Change debug state for existing replica: "
                  + this.debugSetting.getVm().getMoid()
                  + " from :"
                  + this.debugSetting.getVm().getDebugState()
                  + " to: "
                  + this.debugSetting.getEffectiveInput());
         }
         links.addAll(debugUtil.build(this.vcConnection.getVcVersion()));
         addedTask = true;
      }
      if (!this.debugSetting.getVm().isPrimed()) {
         // A NoOp link is added only when nothing else was, keeping the returned list non-empty
         // for an unprimed VM with no debug change.
         if (!addedTask) {
            // Skip if the vm is not primed
            links.add(NoOpAction.constructSimpleNoOpAction(this));
         }
      } else {
         // Compared by identity against the ON enum constant; any other effective input takes the
         // else branch.
         boolean enableMethods =
               this.debugSetting
                     .getEffectiveInput() == VcConstants.INTERNAL_VM_DEBUG_STATE.ON;
         if (enableMethods) {
            // With ON input only the prime tag is removed, and no protection toggles are added.
            links.add(constructRemovePrimeTagAction());
         } else {
            links.add(constructToggleReplicaDisableMethodsAction(true, 0));
            links.add(constructRemovePrimeTagAction());
            // Reduces to addedTask or a current debug state other than "ON". Example: a primed VM
            // with input OFF, no debug change and current state "ON" gives two links (toggle true,
            // remove tag); with current state "OFF" a third follows, toggle false with a
            // ten-second wait.
            if ((addedTask)
                  || (!addedTask
                  && !VcConstants.INTERNAL_VM_DEBUG_STATE.ON.name().equals(
                        this.debugSetting.getVm().getDebugState()))) {
               links.add(constructToggleReplicaDisableMethodsAction(false, 10));
            }
         }
      }
      return links;
   }
}
