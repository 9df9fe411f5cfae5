/*
 * Enables or disables the protected methods of one parent VM according to the requested debug
 * state, using a task whose action list is fixed at construction. The constructor validates its
 * inputs, takes the parent moid from the proposal's modification spec, builds the links, and only
 * then sets the total shares from them. A proposal without a parent moid yields a single NoOp
 * action instead of the toggle.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.NoOpAction;
import com.solbevo.daas.cloneprep.action.ToggleProtectEntityAction;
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
import com.solbevo.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.MoType;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.daas.vimclient.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UnprimeParentTemplateTask extends Task implements ProgressUpdateable, ActionListGenerator {

    private static final CPLogger logger = new CPLogger(UnprimeParentTemplateTask.class);

    private final IVcConnection vcConnection;
    private final String rpMoid;
    private final String parentVmMoId;
    private final DebugSettingHelper debugSetting;

    public UnprimeParentTemplateTask(Request request,
            IVcConnection vcConnection,
            ResourcePrimingSpec unprimeSpec,
            InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec parentVmProposal,
            DebugSettingHelper debugSetting) throws CPException {
        super(request);
        Assert.notNull(requestId, "Request Id is null");
        Assert.notNull(vcConnection, "vcConnection is null");
        this.vcConnection = vcConnection;
        Assert.notNull(unprimeSpec, "unprimeSpec is null");
        Assert.notNull(unprimeSpec.computeSpec, "ComputSpec is null");
        Assert.notNull(unprimeSpec.computeSpec.resourcePoolMoId, "ResourcePoolMoId is null");
        this.rpMoid = unprimeSpec.computeSpec.resourcePoolMoId;
        Assert.notNull(parentVmProposal, "ProposedInternalVmSpec for parent VM is null");
        InternalVmViewGenerator.ProposedInternalVmView.InternalVmModificationSpec parentVmModSpec = parentVmProposal.modSpec;
        Assert.notNull(parentVmModSpec, "Proposed link is missing parent Vm modification spec");
        // May be null when the proposal names no existing parent VM; build handles that case
        // rather than asserting.
        this.parentVmMoId = parentVmModSpec.getVmMoid();

        Assert.notNull(debugSetting, "debugSetting is null");
        Assert.notNull(debugSetting.getEffectiveInput(), "debugSetting effectiveInput is null");
        this.debugSetting = debugSetting;

        // build reads vcConnection, rpMoid, parentVmMoId and debugSetting, all assigned above, so
        // this call must stay after them.
        addActionLinks(build(this.vcConnection.getVcVersion()));

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        // The action list is already complete here, so shares are computed directly rather than
        // starting from an initial value.
        taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
        this.setTaskState(taskDo);
    }

    /**
     * Builds a ToggleProtectEntityAction on a virtual machine with the fixed
     * PROTECT_PARENT_VM_DISABLED_METHODS list. The moid and a 10 second time span reach the action
     * only through the pre-execute callback at run time.
     */
    private ActionLink constructProtectParentVmAction(final String moid, final boolean enable) {
        final String disabledMethods[] = VcConstants.PROTECT_PARENT_VM_DISABLED_METHODS;
        ToggleProtectEntityAction protectVmAction = new ToggleProtectEntityAction(
                this,
                vcConnection,
                MoType.VIRTUAL_MACHINE,
                enable,
                disabledMethods,
                rpMoid);
        ActionLink actionLink = new ActionLink(
                protectVmAction,
                new PreActionExecute() {
                    @Override
                    public ActionInParam invoke() throws CPException {
                        return new ToggleProtectEntityAction.ExecuteParam(
                                moid,
                                TimeSpan.fromSeconds(10));
                    }
                },
                null,
                null);
        return actionLink;
    }

    private ActionLink constructNoOpAction() {
        return NoOpAction.constructSimpleNoOpAction(this);
    }

    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
        version.validateVersionSupport();
        List<ActionLink> links = new ArrayList<>();

        if (parentVmMoId != null) {
            // Only ON enables the methods, and every other effective input disables them; for
            // example, NA gives enable = false.
            boolean enableMethods = (debugSetting.getEffectiveInput() == VcConstants.INTERNAL_VM_DEBUG_STATE.ON);

            if (logger.isDebugEnabled()) {
                logger.debug("Found existing parent VM: " + parentVmMoId + (enableMethods ? ". Enable" : " Disable") + " methods for it");
            }

            links.add(constructProtectParentVmAction(parentVmMoId, enableMethods));
        } else {
            // A NoOp action keeps the action list non-empty when there is no parent VM to toggle.
            links.add(constructNoOpAction());
        }

        return links;
    }
}
