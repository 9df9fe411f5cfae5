/*
 * Defines the contract for receiving a provider task's completion, either as separate status,
 * result and exception or as one ProviderTaskResult.
 */
package com.vmware.daas.cloneprep.providersubsystem;

import com.vmware.daas.cloneprep.action.cpe.CpeAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.profiling.ProviderApiProfileEntry;

public interface ProviderTaskCompletionCallback {
    CpeAction getAction();
    void invoke(ProviderTaskStatus status, Object result, CPException ex);
    void invoke(ProviderTaskResult cbResult);
    ProviderApiProfileEntry getProfileEntry();
}
