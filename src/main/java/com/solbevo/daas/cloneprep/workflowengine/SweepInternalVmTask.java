/*
 * Supplies the shared building blocks for tasks that sweep internal VMs: each protected factory
 * wraps one action (sweepable check, unprotect, power off, destroy, AD account removal) in an
 * ActionLink bound to the task's VC connection. Subclasses call these factories from their build
 * methods and add the links in their own order. The unprotect, power-off and destroy links receive
 * the VM id through a PreActionExecute callback that creates the execute parameters when the
 * action is about to run. The check and AD links instead receive their inputs when the action is
 * constructed.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.CheckInternalVmSweepableAction;
import com.solbevo.daas.cloneprep.action.DestroyEntityAction;
import com.solbevo.daas.cloneprep.action.PowerOffVmAction;
import com.solbevo.daas.cloneprep.action.RemoveFromAdDomainAction;
import com.solbevo.daas.cloneprep.action.ToggleProtectEntityAction;
import com.solbevo.daas.cloneprep.ad.AdUtil;
import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.CPVcException;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.progress.ProgressUpdateable;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.TimeSpan;
import com.solbevo.daas.cloneprep.internalvm.InternalVmType;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.MoType;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;

public abstract class SweepInternalVmTask extends ProgressRegisterableTask implements ProgressUpdateable {
    protected static final CPLogger logger = new CPLogger(SweepInternalVmTask.class);

    /**
     * Connection shared by every action created here; the constructor rejects null, so no factory
     * builds an action without it.
     */
    protected final IVcConnection vcConnection;

    protected SweepInternalVmTask(Request pRequest, IVcConnection vcConnection) {
        super(pRequest);

        Assert.notNull(vcConnection, "vcConnection is null");
        this.vcConnection = vcConnection;
    }

    /**
     * Passes replicaMoId through to the check action unchanged, and it may be null, as the
     * two-argument overload shows. The link has no pre-execute callback because the ids are fixed
     * in the action itself.
     */
    protected ActionLink createActionLinkForCheckingVmSweepable(String vmToDFeleteMoId, String replicaMoId, InternalVmType type) {
        final CheckInternalVmSweepableAction action = new CheckInternalVmSweepableAction(this, vcConnection, vmToDFeleteMoId, replicaMoId, type);
        final ActionLink actionLink = new ActionLink(action, null, null, null);

        return actionLink;
    }

    protected ActionLink createActionLinkForCheckingVmSweepable(String vmToDeleteMoId, InternalVmType type) {
        return createActionLinkForCheckingVmSweepable(vmToDeleteMoId, null, type);
    }

    protected ActionLink createActionLinkForUnprotectVm(InternalVmType type, final String vmMoId) {
        // Selects the per-type disabled-method list from VcConstants; an InternalVmType without a
        // case here reaches Assert.fail.
        String disabledMethods[] = null;
        switch (type) {
            case REPLICA:
                disabledMethods = VcConstants.PROTECT_REPLICA_VM_DISABLED_METHODS;
                break;
            case PARENT:
                disabledMethods = VcConstants.PROTECT_PARENT_VM_DISABLED_METHODS;
                break;
            case INTERNAL_TEMPLATE:
                disabledMethods = VcConstants.PROTECT_INTERNAL_TEMPLATE_DISABLED_METHODS;
                break;
            default:
                Assert.fail("unsupported InternalVmType " + type.name());
        }

        ToggleProtectEntityAction unprotectVmAction = new ToggleProtectEntityAction(this, vcConnection,
                MoType.VIRTUAL_MACHINE, true, disabledMethods, null);
        // The VM id is checked for null inside invoke, so a missing id surfaces when the action is
        // about to run rather than when the link is built; the execute parameter carries a
        // zero-second TimeSpan.
        final ActionLink actionLink = new ActionLink(unprotectVmAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                Assert.notNull(vmMoId, "internal vm Moid to be deleted is not set yet.");
                return new ToggleProtectEntityAction.ExecuteParam(vmMoId, TimeSpan.fromSeconds(0));
            };
        }, null, null);

        return actionLink;
    }

    protected ActionLink createActionLinkForPowerOffVm(final String vmMoId) {
        PowerOffVmAction powerOffAction = new PowerOffVmAction(this, vcConnection, null);
        // As with the other callback links, the captured VM id becomes the action's execute
        // parameter only at run time.
        final ActionLink actionLink = new ActionLink(powerOffAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new PowerOffVmAction.ExecuteParam(vmMoId);
            };
        }, null, null);

        return actionLink;
    }

    protected ActionLink createActionLinkForDeleteVm(final String vmMoId) {
        // finally, delete the VM
        DestroyEntityAction deleteAction = new DestroyEntityAction(this, vcConnection, null);
        // Destroys the VM as a VIRTUAL_MACHINE managed object, with the id supplied at run time
        // through the callback.
        final ActionLink actionLink = new ActionLink(deleteAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new DestroyEntityAction.ExecuteParam(vmMoId, MoType.VIRTUAL_MACHINE);
            };
        }, null, null);

        return actionLink;
    }

    protected ActionLink createActionLinkForRemoveAdAccount(String vmMoId) throws CPVcSubsystemException, CPVcException {
        // Unlike the other factories, this looks the VM up immediately, so the VM must still exist
        // when the task is constructed; its host name selects the AD spec.
        final CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoId);
        AdConfig.AdConnectionSpec adConnSpec = getAdConnectionSpecforIT(vm.getComputerHostName());

        if (adConnSpec == null) {
            // tell RemoveFromAdDomainAction to determine the ad account based on vm.moid
            adConnSpec = AdUtil.UNKNOWN_AD_ACCT_SPEC;
        }

        // if the Vm is in priming state, then the AD account information should be unmanaged and
        // the information from the VM settings is used to remove the account
        if (vm.isItPrimingComputerAccount()) {
            // Runs after the null fallback, so a priming VM always ends with the unmanaged spec,
            // whatever the lookup returned.
            adConnSpec = AdUtil.UNMANAGED_AD_ACCT_SPEC;
        }
        // The host name passed here is the same one used for the spec lookup above, and the Linux
        // flag travels with it to the action.
        return constructActionLinkForRemoveAdAccount(adConnSpec, vm.getComputerHostName(), vm.isLinuxVm());
    }

    private ActionLink constructActionLinkForRemoveAdAccount(AdConfig.AdConnectionSpec adConnSpec, String computerName, boolean isLinuxVm) {
        // Both asserts check the inputs before the removal action is created; the link has no
        // pre-execute callback, so these values are fixed once the link is built.
        Assert.notNull(adConnSpec, "Ad spec is null");
        Assert.notNull(computerName, "computerName is null");

        RemoveFromAdDomainAction removeAdAcctAction;
        removeAdAcctAction = new RemoveFromAdDomainAction(this, adConnSpec, computerName, isLinuxVm);
        final ActionLink actionLink = new ActionLink(removeAdAcctAction, null, null, null);

        return actionLink;
    }
}
