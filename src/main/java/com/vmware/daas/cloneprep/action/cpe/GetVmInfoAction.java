/*
 * Fetches one VM's details from the provider and turns the outcome into a callback result and a
 * retry decision. execute calls getVMInfo synchronously, keeps the result in vmInfo and reports
 * success or failure through providerCallback before it returns, so callers read getVmInfo and
 * isVMNotFound afterwards. A missing VM is either accepted as a success or reported as a
 * CPEntityNotFoundException, which handleProviderResult never marks for retry. Every other error
 * is marked for retry, with a 15-second delay when an OS type is required.
 */
package com.vmware.daas.cloneprep.action.cpe;

import com.vmware.daas.cloneprep.common.CPEntityNotFoundException;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.daas.cloneprep.model.cpe.VmInfoSpec;
import com.vmware.daas.cloneprep.providersubsystem.IProviderConnection;
import com.vmware.daas.cloneprep.providersubsystem.ProviderException;
import com.vmware.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.vmware.daas.cloneprep.service.Fault;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * This action gets VM info via the provider connection.
 * Provider exceptions are caught and reported through the provider callback.
 */
public class GetVmInfoAction extends CpeAction {
    private final static CPLogger logger = new CPLogger(GetVmInfoAction.class);

    final VmInfoSpec vmInfoSpec;
    final int vmIndex;
    /**
     * Null until execute has stored a result, and set to null again when the provider returns
     * null.
     */
    VmInfo vmInfo;
    boolean isOSTypeRequired;
    /**
     * Set only when the provider reports ENTITY_NOT_FOUND; no later execute clears it back to
     * false.
     */
    boolean vmNotFound;
    /**
     * When true, a missing VM counts as a success, so callers must check isVMNotFound before
     * trusting getVmInfo, which then holds no fresh result.
     */
    final boolean successIfNotFound;

    public static final int RETRY_DELAY_FOR_OS_INFO_IN_SEC = 15;

    public GetVmInfoAction(Task parentTask, IProviderConnection connector, VmInfoSpec vmInfoSpec, int vmIndex) {
        this(parentTask, connector, vmInfoSpec, vmIndex, false);
    }

    public GetVmInfoAction(Task parentTask, IProviderConnection providerConnection,
                           VmInfoSpec vmInfoSpec, int vmIndex, boolean isOSTypeRequired) {
        this(parentTask, providerConnection, vmInfoSpec, vmIndex, isOSTypeRequired, false);
    }

    public GetVmInfoAction(Task parentTask, IProviderConnection providerConnection,
                           VmInfoSpec vmInfoSpec, int vmIndex,
                           boolean isOSTypeRequired, boolean successIfNotFound) {
        super(parentTask, providerConnection);
        this.vmInfoSpec = vmInfoSpec;
        this.vmIndex = vmIndex;
        this.isOSTypeRequired = isOSTypeRequired;
        this.successIfNotFound = successIfNotFound;
        this.vmNotFound = false;
        logger.debug("Creating a new GetVmInfoAction for Task {}", parentTask);
        mSharesNum = cpeActionShares.getVmInfoShares();
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.that(this.getResult() != TaskStateDo.CompletionResult.Canceled,
            "Executing a canceled action.");
        logger.debug("Executing action {}", this);
        try  {
            vmInfo = providerConnection.getVMInfo(vmInfoSpec, vmIndex);
            if (vmInfo == null) {
                providerCallback.onFailure(ProviderTaskStatus.Error, new CPException("getVMInfo failed."));
            } else {
                // Example: with isOSTypeRequired true, a VmInfo whose osType is UNKNOWN is
                // reported as an Error even though it was fetched, and handleProviderResult then
                // marks it for retry after 15 seconds.
                if (isOSTypeRequired && vmInfo.osType == VmInfo.OSType.UNKNOWN) {
                    providerCallback.onFailure(ProviderTaskStatus.Error, new CPException("Failed to fetch OS type from VmInfo."));
                } else {
                    providerCallback.onSuccess();
                }
            }
        } catch (ProviderException e) {
            // Only ENTITY_NOT_FOUND is handled specially; any other provider fault is passed on
            // unchanged and is marked for retry in handleProviderResult.
            if (e.getFaultType().equals(Fault.FaultType.ENTITY_NOT_FOUND)) {
                vmNotFound = true;
                if (successIfNotFound) {
                    providerCallback.onSuccess();
                    return;
                }
                // Wrap in CPEntityNotFoundException so that a missing VM can be recognised and is not retried.
                CPEntityNotFoundException cpEx = new CPEntityNotFoundException(e.getMessage(), e);
                providerCallback.onFailure(ProviderTaskStatus.Error, cpEx);
            } else {
                providerCallback.onFailure(ProviderTaskStatus.Error, e);
            }
        }
    }

    public VmInfo getVmInfo() {
        return vmInfo;
    }

    public boolean isVMNotFound() {
        return vmNotFound;
    }

    @Override
    protected void handleProviderResult(ProviderTaskStatus status,
                                        Object data,
                                        CPException cpException,
                                        RetryOperation retryOperation) {
        if (status == ProviderTaskStatus.Error) {
            // Every Error starts out as retryable; only the not-found wrapper built in execute
            // switches the flag back off.
            retryOperation.retry = true;
            if (cpException instanceof CPEntityNotFoundException) {
                retryOperation.retry = false;
                return;
            }

            // OS-type lookups wait RETRY_DELAY_FOR_OS_INFO_IN_SEC (15 s) before the retry; when
            // isOSTypeRequired is false, the delay field keeps whatever value retryOperation
            // already had.
            if (isOSTypeRequired) {
                retryOperation.delayInSeconds = RETRY_DELAY_FOR_OS_INFO_IN_SEC;
            }
        }
    }
}
