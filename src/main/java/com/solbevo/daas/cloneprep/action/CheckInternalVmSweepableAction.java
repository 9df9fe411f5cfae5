/*
 * Decides, just before a sweep task runs, whether an internal VM named for deletion may still be
 * swept. checkTaskApplicable picks the VC "unused" query that matches the VM's internal type and
 * also requires that debug mode is not on. A positive answer maps to PROCEED and a negative one to
 * CANCEL. A CPException maps to FAIL, with the exception recorded for the base class. Failures
 * while reading the debug state are logged and treated as debug mode off.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.CPRuntimeException;
import com.solbevo.daas.cloneprep.common.CPVcException;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.internalvm.InternalVmType;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConstants;
import com.solbevo.daas.cloneprep.workflowengine.ServiceEndPoint;
import com.solbevo.daas.cloneprep.workflowengine.Task;

import org.apache.commons.lang3.StringUtils;

public class CheckInternalVmSweepableAction extends CheckTaskApplicableAction {
    private static final CPLogger logger = new CPLogger(CheckInternalVmSweepableAction.class);

    private final IVcConnection vcConnection;
    private final String vmToDeleteMoId;
    private final String replicaMoId;
    private final InternalVmType type;

    public CheckInternalVmSweepableAction(Task parentTask, IVcConnection vcConnection, String vmToDeleteMoId,
            String replicaMoId, InternalVmType type) {
        super(parentTask);

        Assert.notNull(vcConnection, "vcConnection is null.");
        Assert.notNull(vmToDeleteMoId, "vmToDeleteMoId is null");
        // The service end point is tied to this VC connection's URL; vcConnection is dereferenced
        // only after the null check above.
        this.mSrvEndPoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other,
                vcConnection.getServiceUrl());
        this.vcConnection = vcConnection;
        this.vmToDeleteMoId = vmToDeleteMoId;
        // replicaMoId may be null; it is used only in the PARENT case and in log text.
        this.replicaMoId = replicaMoId;
        // type must not be null, because a switch on a null enum in checkTaskApplicable throws
        // NullPointerException.
        this.type = type;

        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new CheckInternalVmSweepabilityAction for Task " + parentTask);
        }

        this.mSharesNum = 1;
    }

    @Override
    protected CheckTaskApplicableAction.TaskApplicability checkTaskApplicable() {
        try {
            boolean sweepable = false;
            // For templates and replicas the VM to delete is checked for debug mode, but for a
            // parent the check is made on the replica. For example, a parent p with replica r is
            // swept only if VC reports p unused with respect to r and r is not in debug mode.
            switch (type) {
            case INTERNAL_TEMPLATE:
                sweepable = vcConnection.isInternalTemplateUnused(vmToDeleteMoId) && !isDebugModeOn(vmToDeleteMoId);
                break;
            case REPLICA:
                sweepable = vcConnection.isReplicaUnused(vmToDeleteMoId) && !isDebugModeOn(vmToDeleteMoId);
                break;
            case PARENT:
                sweepable = vcConnection.isParentUnused(vmToDeleteMoId, replicaMoId) && !isDebugModeOn(replicaMoId);
                break;
            // Any other type leaves sweepable false, which cancels the sweep.
            default:
                // Ignore this and return TaskApplicability.CANCEL
                break;
            }
            if (sweepable) {
                return CheckTaskApplicableAction.TaskApplicability.PROCEED;
            }
            logger.info("Internal VM " + vmToDeleteMoId + "(replica=" + replicaMoId
                    + ") is no longer sweepable, canceling sweeping for this VM.");
            return CheckTaskApplicableAction.TaskApplicability.CANCEL;
        } catch (CPException e) {
            logger.error("Unable to check sweepability for internal VM " + vmToDeleteMoId + "(replica=" + replicaMoId
                    + "), failing sweeping for this VM", e);
            setException(e);
            return CheckTaskApplicableAction.TaskApplicability.FAIL;
        }
    }

    private boolean isDebugModeOn(String vmMoid) {
        // A blank moid, such as a null replicaMoId in the PARENT case, counts as debug off without
        // a VC call.
        if (StringUtils.isBlank(vmMoid)) {
            return false;
        }
        try {
            CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoid);
            // Only the exact name of the ON constant counts; any other debug state, including
            // null, means off.
            if (!VcConstants.INTERNAL_VM_DEBUG_STATE.ON.name().equals(vm.getDebugState())) {
                return false;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Internal VM ( " + vm.getMoid() + " ) debug state is on ");
            }
            return true;
        } catch (CPVcSubsystemException | CPVcException | CPRuntimeException e) {
            // If we are not able to get the debug state, we cannot assume it is on
            logger.error("Failed to find internal VM by Moid: " + vmMoid);
        }
        return false;
    }
}
