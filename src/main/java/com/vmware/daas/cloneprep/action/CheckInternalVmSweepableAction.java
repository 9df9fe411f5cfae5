/*
 * Decides, just before an internal VM is swept, whether the sweep should still go ahead.
 * checkTaskApplicable asks the VC connection whether the VM is still unused, using a different
 * check for an internal template, a replica or a parent. It also asks whether debug mode is on.
 * The answer is mapped onto PROCEED, CANCEL or FAIL for the base class to act on. isDebugModeOn
 * reads the VM's debug state from the connection and treats a failed lookup as debug off.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPRuntimeException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint;
import com.vmware.daas.cloneprep.workflowengine.Task;

import org.apache.commons.lang3.StringUtils;

public class CheckInternalVmSweepableAction extends CheckTaskApplicableAction {
    private static final CPLogger logger = new CPLogger(CheckInternalVmSweepableAction.class);

    private final IVcConnection vcConnection;
    private final String vmToDeleteMoId;
    private final String replicaMoId;
    /**
     * Selects which unused check applies; only the PARENT case also uses replicaMoId.
     */
    private final InternalVmType type;

    public CheckInternalVmSweepableAction(final Task parentTask, final IVcConnection vcConnection,
                                          final String vmToDeleteMoId, final String replicaMoId, InternalVmType type) {
        super(parentTask);
        Assert.notNull(vcConnection, "vcConnection is null.");
        Assert.notNull(vmToDeleteMoId, "vmToDeleteMoId is null");
        mSrvEndPoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other, vcConnection.getServiceUrl());
        this.vcConnection = vcConnection;
        this.vmToDeleteMoId = vmToDeleteMoId;
        this.replicaMoId = replicaMoId;
        this.type = type;
        if(logger.isDebugEnabled())
        {
            logger.debug("Creating a new CheckInternalVmSweepabilityAction for Task " + parentTask);
        }
        mSharesNum = 1;
    }

    @Override
    protected TaskApplicability checkTaskApplicable() {
        try {
            // Starts false, so a type that reaches the default branch leads to CANCEL rather than
            // PROCEED.
            boolean sweepable = false;
            switch (type) {
                case INTERNAL_TEMPLATE:
                    sweepable = vcConnection.isInternalTemplateUnused(vmToDeleteMoId) && !isDebugModeOn(vmToDeleteMoId);
                    break;
                case REPLICA:
                    sweepable = vcConnection.isReplicaUnused(vmToDeleteMoId) && !isDebugModeOn(vmToDeleteMoId);
                    break;
                case PARENT:
                    // For a parent VM the unused check takes both moids, and the debug state
                    // checked is the replica's, not the parent's own.
                    sweepable = vcConnection.isParentUnused(vmToDeleteMoId, replicaMoId) && !isDebugModeOn(replicaMoId);
                    break;
                default:
                    break;
            }

            if (sweepable) {
                return TaskApplicability.PROCEED;
            }
            logger.info("Internal VM " + vmToDeleteMoId + "(replica=" + replicaMoId +
                    ") is no longer sweepable, canceling sweeping for this VM.");
            return TaskApplicability.CANCEL;
        } catch (CPException e) {
            logger.error("Unable to check sweepability for internal VM " + vmToDeleteMoId + "(replica=" + replicaMoId +
                    "), failing sweeping for this VM", e);
            // The base class asserts that an exception is present for FAIL, so it has to be stored
            // before returning.
            setException(e);
            return TaskApplicability.FAIL;
        }
    }

    private boolean isDebugModeOn(final String vmMoid){
        // A blank moid, such as an empty replicaMoId for a PARENT, counts as debug off, so only
        // the unused check decides.
        if(StringUtils.isBlank(vmMoid)){
            return false;
        }
        try {
            CPVirtualMachine vm = vcConnection.getVirtualMachineByMoid(vmMoid);
            // Only a state equal to the name of the ON constant counts; any other value, or null,
            // means debug off.
            if(!VcConstants.INTERNAL_VM_DEBUG_STATE.ON.name().equals(vm.getDebugState())){
                return false;
            }
            if(logger.isDebugEnabled()) {
                logger.debug("Internal VM ( " + vm.getMoid() + " ) debug state is on ");
            }
            return true;
        } catch (CPVcSubsystemException | CPVcException | CPRuntimeException e) {
            // Lookup failures of these three kinds are logged and treated as debug off, so they
            // never stop a sweep on their own.
            logger.error("Failed to find internal VM by Moid: " + vmMoid);
        }
        return false;
    }
}
