package com.solbevo.daas.cloneprep.providersubsystem;

import com.solbevo.daas.cloneprep.action.cpe.CpeAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.profiling.ProviderApiProfileEntry;

/**
 * Receives a provider task's outcome, either as separate status, result and exception, or bundled
 * in one result.
 */
public interface ProviderTaskCompletionCallback {
    CpeAction getAction();
    void invoke(ProviderTaskStatus status, Object result, CPException ex);
    void invoke(ProviderTaskResult cbResult);
    ProviderApiProfileEntry getProfileEntry();
}
