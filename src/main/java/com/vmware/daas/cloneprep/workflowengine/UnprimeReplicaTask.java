/*
 * Builds and runs the ordered actions that unprime one replica VM, optionally changing its debug
 * state first. The constructor checks its inputs, passes the connection's vCenter version to
 * build, registers the returned links and sets a task state whose total shares come from those
 * actions. build first adds the links from ChangeDebugStateAndDisableMethods when a debug change
 * is needed, then, if the VM is still primed, adds removal of the prime tag, framed by toggle
 * actions on the replica's disabled methods unless the effective debug input is ON. Each link's
 * pre-execute callback builds its parameters only when the action runs.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.NoOpAction;
import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.action.UpdateExtraConfigAction;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UnprimeReplicaTask extends Task implements ProgressUpdateable,
                                                        ActionListGenerator {
   private static final CPLogger logger = new CPLogger(UnprimeReplicaTask.class);
   private final IVcConnection vcConnection;
   /**
    * Managed object id of the replica; the callbacks resolve it when they execute, not when links
    * are built.
    */
   private final String replicaMoId;
   private final String rpMoid;
   /**
    * Holds the effective debug input and the replica VM's cached state; build reads both to decide
    * which links to add.
    */
   private final DebugSettingHelper debugSetting;

   public UnprimeReplicaTask(Request request,
                             IVcConnection vcConnection,
                             String replicaVmMoId,
                             String rpMoid,
                             DebugSettingHelper debugSetting) throws CPException {
      super(request);
      Assert.notNull(vcConnection, "vcConnection is null");
      Assert.notNull(replicaVmMoId, "Replica VM MoId is null");
      this.vcConnection = vcConnection;
      replicaMoId = replicaVmMoId;
      this.rpMoid = rpMoid;
      Assert.notNull(debugSetting, "debugSetting is null");
      Assert.notNull(debugSetting.getEffectiveInput(),
                     "debugSetting effectiveInput is null");
      Assert.notNull(debugSetting.getVm(), "replicaVm is null");
      this.debugSetting = debugSetting;
      // Must follow the field assignments, because build reads debugSetting, rpMoid and
      // vcConnection.
      addActionLinks(build(this.vcConnection.getVcVersion()));
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(),
                                               this.getClass().getSimpleName());
      // Shares are summed from the actions registered just above, so this line must stay after
      // addActionLinks.
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      this.setTaskState(taskDo);
   }

   /**
    * Wraps an UpdateExtraConfigAction whose key list holds only CP_PRIMED; the VM is fetched by id
    * inside the callback so the action sees its state at execution time.
    */
   private ActionLink constructRemovePrimeTagAction() throws CPException {
      UpdateExtraConfigAction removePrimeTagAction =
         new UpdateExtraConfigAction(this, vcConnection, rpMoid);

      ActionLink actionLink = new ActionLink(removePrimeTagAction,
                                             new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            CPVirtualMachine vm =
               vcConnection.getVirtualMachineByMoid(replicaMoId);
            List<VcConstants.ExtraConfigKey> xConfig =
               new ArrayList<VcConstants.ExtraConfigKey>();
            xConfig.add(VcConstants.ExtraConfigKey.CP_PRIMED);

            return new UpdateExtraConfigAction.ExecuteParam(vm, null, xConfig);
         }
      }, null, null);
      return actionLink;
   }

   /**
    * enable and waitTimeInSec are final so the anonymous callback can capture them; build calls
    * this with (true, 0) before removing the tag and (false, 10) after it.
    */
   private ActionLink constructToggleReplicaDisableMethodsAction(
      final boolean enable,
      final int waitTimeInSec) {
      ToggleProtectEntityAction protectVmAction =
         new ToggleProtectEntityAction(this, vcConnection,
                                       MoType.VIRTUAL_MACHINE,
                                       enable,
                                       VcConstants.PROTECT_REPLICA_VM_DISABLED_METHODS,
                                       rpMoid);

      ActionLink actionLink = new ActionLink(protectVmAction,
                                             new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new ToggleProtectEntityAction.ExecuteParam(replicaMoId,
                                                              TimeSpan.fromSeconds(
                                                                 waitTimeInSec));
         }
      }, null, null);
      return actionLink;
   }

   /*
    * build implements ActionListGenerator
    */
   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      // Rejects an unsupported version before any link is created.
      version.validateVersionSupport();
      // build based on the debug setting passed in
      List<ActionLink> links = new ArrayList();
      boolean addedTask = false;

      // enable or disable debug for the VM:
      ChangeDebugStateAndDisableMethods debugUtil =
         new ChangeDebugStateAndDisableMethods(this,
                                               vcConnection,
                                               debugSetting,
                                               rpMoid);
      // For example, when the helper reports a change is needed, its links go first and addedTask
      // becomes true, which later forces the closing toggle.
      if (debugUtil.isChangeDebugStateAndDisabledMethodsNeeded()) {
         if (logger.isDebugEnabled()) {
            logger.debug(
               "Change debug state for existing replica: " + debugSetting.getVm().getMoid() + " from :" +
               debugSetting.getVm().getDebugState() + " to: " + debugSetting.getEffectiveInput());
         }
         links.addAll(debugUtil.build(vcConnection.getVcVersion()));
         addedTask = true;
      }

      // unprime replica if it is still primed
      if (!(debugSetting.getVm().isPrimed())) {
         // replica is unprimed already
         if (!addedTask) {
            // When the VM is already unprimed and no debug change was added, a NoOp keeps the list
            // from being empty.
            links.add(NoOpAction.constructSimpleNoOpAction(this));
         }
      } else {
         // Compared by reference against the enum constant; any other input, including null, takes
         // the toggle path.
         boolean enableMethods =
            (debugSetting.getEffectiveInput() ==
             VcConstants.INTERNAL_VM_DEBUG_STATE.ON);

         if (enableMethods) {
            // With the debug setting ON only the prime tag is removed
            links.add(constructRemovePrimeTagAction());
         } else {
            links.add(constructToggleReplicaDisableMethodsAction(true, 0));
            links.add(constructRemovePrimeTagAction());

            // Toggle the methods back when the debug state was changed above
            // or the replica's debug state is not ON
            if (addedTask == true ||
                (addedTask == false &&
                 !(VcConstants.INTERNAL_VM_DEBUG_STATE.ON.name().equals(debugSetting.getVm().getDebugState())))) {
               // The 10 seconds become a TimeSpan only when the callback runs.
               links.add(constructToggleReplicaDisableMethodsAction(false, 10));
            }
         }
      }
      return links;
   }
}
