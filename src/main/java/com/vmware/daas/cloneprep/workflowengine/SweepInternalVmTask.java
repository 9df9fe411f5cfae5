/*
 * Supplies the step factories that the replica, parent and internal template sweep tasks chain
 * into their action lists. Each factory wraps one action in an ActionLink. The unprotect,
 * power-off and delete links pass the VM moid through a PreActionExecute callback, which creates
 * the parameter object when it is invoked rather than when the link is made. The vcConnection is
 * checked non-null in the constructor and handed to each VM action. The AD account factory also
 * queries vcConnection at once to choose the AD connection spec and the computer name. Subclasses
 * choose which factories to use and in what order.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.CheckInternalVmSweepableAction;
import com.vmware.daas.cloneprep.action.DestroyEntityAction;
import com.vmware.daas.cloneprep.action.PowerOffVmAction;
import com.vmware.daas.cloneprep.action.RemoveFromAdDomainAction;
import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.ad.AdUtil;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;

public abstract class SweepInternalVmTask extends ProgressRegisterableTask implements ProgressUpdateable {
    /*
     * Data
     */
    protected static final CPLogger logger = new CPLogger(SweepInternalVmTask.class);
    /**
     * Shared with subclasses, which read the vCenter version and VM objects through it in their
     * constructors.
     */
    protected final IVcConnection vcConnection;

    /**
     * A null connection is rejected at construction, since the VM factories below all depend on
     * it.
     */
    protected SweepInternalVmTask(Request request, IVcConnection vcConnection) {
        super(request);
        Assert.notNull(vcConnection, "vcConnection is null");
        this.vcConnection = vcConnection;
    }

    /*
     * Build an action to check whether the internal VM can be swept.
     */
    protected ActionLink createActionLinkForCheckingVmSweepable(String vmToDFeleteMoId,
            String replicaMoId, InternalVmType type) {
        // The replica moid may be null, and the two-argument overload passes exactly that; this
        // link has no callbacks, so both moids are fixed when the link is created.
        CheckInternalVmSweepableAction action =
                new CheckInternalVmSweepableAction(this, vcConnection, vmToDFeleteMoId, replicaMoId, type);
        ActionLink actionLink = new ActionLink(action, null, null, null);
        return actionLink;
    }

    /**
     * Used for replica and internal template VMs, which are checked without a related replica
     * moid.
     */
    protected ActionLink createActionLinkForCheckingVmSweepable(String vmToDeleteMoId,
            InternalVmType type) {
        return createActionLinkForCheckingVmSweepable(vmToDeleteMoId, null, type);
    }

    /*
     * Unconditionally unprotect the internal VM.
     */
    protected ActionLink createActionLinkForUnprotectVm(InternalVmType type, String vmMoId) {
        // Each of the three supported types maps to its own VcConstants list of disabled methods;
        // any other value reaches Assert.fail, and a null type throws NullPointerException at the
        // switch itself.
        String[] disabledMethods = null;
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
            break;
        }
        // Preparing action to unprotect the internal VM.
        ToggleProtectEntityAction unprotectVmAction =
                new ToggleProtectEntityAction(this, vcConnection, MoType.VIRTUAL_MACHINE,
                        true, disabledMethods, null);
        // The moid is null-checked inside the callback, so a missing moid fails when the callback
        // is invoked, not when the link is created; the zero-second TimeSpan is passed as given.
        ActionLink actionLink = new ActionLink(unprotectVmAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                Assert.notNull(vmMoId, "internal vm Moid to be deleted is not set yet.");

                // Preparing params to unprotect the internal VM.
                return new ToggleProtectEntityAction.ExecuteParam(vmMoId, TimeSpan.fromSeconds(0));
            }
        }, null, null);

        return actionLink;
    }

    /**
     * The action is created without a target VM and gets the moid only through the ExecuteParam
     * that the callback returns.
     */
    protected ActionLink createActionLinkForPowerOffVm(String vmMoId) {
        PowerOffVmAction powerOffAction = new PowerOffVmAction(this, vcConnection, null);
        ActionLink actionLink = new ActionLink(powerOffAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new PowerOffVmAction.ExecuteParam(vmMoId);
            }
        }, null, null);
        return actionLink;
    }

    /**
     * Same callback pattern as power-off, with the target typed as MoType.VIRTUAL_MACHINE; the
     * subclasses add this link after the power-off link.
     */
    protected ActionLink createActionLinkForDeleteVm(String vmMoId) {
        DestroyEntityAction deleteAction = new DestroyEntityAction(this, vcConnection, null);
        ActionLink actionLink = new ActionLink(deleteAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new DestroyEntityAction.ExecuteParam(vmMoId, MoType.VIRTUAL_MACHINE);
            }
        }, null, null);
        return actionLink;
    }

    /**
     * Resolves the VM immediately and picks the AD spec: the spec found for its computer host
     * name, or AdUtil.UNKNOWN_AD_ACCT_SPEC when that lookup returns null. Example: if the lookup
     * returns null and isItPrimingComputerAccount is true, the UNKNOWN spec is chosen first and
     * then replaced by the UNMANAGED spec.
     */
    protected ActionLink createActionLinkForRemoveAdAccount(String vmMoId) throws CPVcSubsystemException,
            CPVcException {
        CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoId);
        AdConfig.AdConnectionSpec adConnSpec =
                getAdConnectionSpecforIT(vm.getComputerHostName());
        if (adConnSpec == null) {
            adConnSpec = AdUtil.UNKNOWN_AD_ACCT_SPEC;
        }
        // This check runs last, so it overrides both a found spec and the unknown fallback.
        if (vm.isItPrimingComputerAccount()) {
            adConnSpec = AdUtil.UNMANAGED_AD_ACCT_SPEC;
        }
        return constructActionLinkForRemoveAdAccount(adConnSpec, vm.getComputerHostName(),
                vm.isLinuxVm());
    }

    /**
     * The link carries no callbacks, so the spec, computer name and Linux flag are fixed when the
     * list is built; both object arguments are asserted non-null first.
     */
    private ActionLink constructActionLinkForRemoveAdAccount(AdConfig.AdConnectionSpec adConnSpec,
            String computerName, boolean isLinuxVm) {
        Assert.notNull(adConnSpec, "Ad spec is null");
        Assert.notNull(computerName, "computerName is null");

        RemoveFromAdDomainAction removeAdAcctAction =
                new RemoveFromAdDomainAction(this, adConnSpec, computerName, isLinuxVm);
        ActionLink actionLink = new ActionLink(removeAdAcctAction, null, null, null);
        return actionLink;
    }
}
