/*
 * Turns protection of one existing parent template VM on or off to match the effective debug
 * state. The constructor validates its inputs, takes the parent moid from the proposal's
 * modification spec, then calls build and sizes total shares from the resulting action list. build
 * yields a single action: a protect toggle when the moid is present, otherwise a no-op.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.NoOpAction;
import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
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
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Task to enable or disable vc methods on the parent template VM
 */
public class UnprimeParentTemplateTask extends Task implements ProgressUpdateable, ActionListGenerator {
   private static final CPLogger logger = new CPLogger(UnprimeParentTemplateTask.class);
   private final IVcConnection vcConnection;
   private final String rpMoid;
   /**
    * May be null because the proposal's moid is not asserted; null makes build emit a no-op
    * action.
    */
   private final String parentVmMoId;
   private final DebugSettingHelper debugSetting; //non-null


   public UnprimeParentTemplateTask(Request request, IVcConnection vcConnection,
         ResourcePrimingSpec unprimeSpec,
         InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec parentVmProposal, DebugSettingHelper debugSetting)
         throws CPException {
      super(request);
      // requestId is read from the superclass after super(request).
      Assert.notNull(requestId, "Request Id is null");

      Assert.notNull(vcConnection, "vcConnection is null");
      this.vcConnection = vcConnection;

      Assert.notNull(unprimeSpec, "unprimeSpec is null");
      Assert.notNull(unprimeSpec.computeSpec, "ComputSpec is null");
      Assert.notNull(unprimeSpec.computeSpec.resourcePoolMoId, "ResourcePoolMoId is null");
      this.rpMoid = unprimeSpec.computeSpec.resourcePoolMoId;

      Assert.notNull(parentVmProposal, "ProposedInternalVmSpec for parent VM is null");
      InternalVmViewGenerator.ProposedInternalVmView.InternalVmModificationSpec parentVmModSpec = parentVmProposal.modSpec;
      Assert.notNull(parentVmModSpec,
            "Proposed link is missing parent Vm modification spec");
      this.parentVmMoId = parentVmModSpec.getVmMoid();

      Assert.notNull(debugSetting, "debugSetting is null");
      Assert.notNull(debugSetting.getEffectiveInput(), "debugSetting effectiveInput is null");
      this.debugSetting = debugSetting;

      // build reads parentVmMoId, rpMoid and debugSetting, so they must be assigned above this
      // call.
      this.addActionLinks(build(vcConnection.getVcVersion()));
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
      this.setTaskState(taskDo);
   }

   /**
    * Builds a toggle over the fixed list of parent-VM methods in VcConstants; the moid and a
    * ten-second time span are supplied through the pre-execute callback when the action runs.
    */
   private ActionLink constructProtectParentVmAction(final String moid, final boolean enable) {
      String[] disabledMethods = VcConstants.PROTECT_PARENT_VM_DISABLED_METHODS;
      ToggleProtectEntityAction protectVmAction = new
            ToggleProtectEntityAction(this, vcConnection, MoType.VIRTUAL_MACHINE, enable,
               disabledMethods, rpMoid);
      ActionLink actionLink = new ActionLink(protectVmAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new ToggleProtectEntityAction.ExecuteParam(moid, TimeSpan.fromSeconds(10));
               }
            }, null, null);

      return actionLink;
   }

   /**
    * Stands in when there is no parent VM, so the task still has one action and a share count
    * derived from it.
    */
   private ActionLink constructNoOpAction() {
      return NoOpAction.constructSimpleNoOpAction(this);
   }

   @Override
   public List<ActionLink> build(VcVersion version)
      throws CPException
   {
      version.validateVersionSupport();

      List<ActionLink> links = new ArrayList<ActionLink>();

      if (parentVmMoId != null) {
         // Methods are enabled only for debug state ON; for example OFF or any other state gives
         // false, and the toggle then disables them.
         boolean enableMethods = debugSetting.getEffectiveInput() == VcConstants.INTERNAL_VM_DEBUG_STATE.ON;
         if (logger.isDebugEnabled()) {
            logger.debug("Found existing parent VM: " + this.parentVmMoId + (enableMethods ? ". Enable" : " Disable") + " methods for it");
         }
         links.add(constructProtectParentVmAction(this.parentVmMoId, enableMethods));
      } else {
         links.add(constructNoOpAction());
      }

      return links;
   }
}
