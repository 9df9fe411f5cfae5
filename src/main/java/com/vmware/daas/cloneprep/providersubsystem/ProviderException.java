/*
 * Defines the exception for provider failures, recording which provider type failed.
 */
package com.vmware.daas.cloneprep.providersubsystem;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.model.cpe.ProviderType;
import com.vmware.daas.cloneprep.service.Fault;

public class ProviderException extends CPException {
    ProviderType providerType;

    public ProviderException(ProviderType providerType, String message) {
        super(message);
        this.providerType = providerType;
        // Every constructor marks the fault as CAPACITY_PROVIDER_FAULT_FATAL, no matter what
        // message or cause it is given.
        this.fault = Fault.FaultType.CAPACITY_PROVIDER_FAULT_FATAL;
    }
    
    public ProviderException(ProviderType providerType, Throwable cause) {
        // The cause must not be null, because its message is read to become this exception's
        // message.
        super(cause.getMessage(), cause);
        this.providerType = providerType;
        this.fault = Fault.FaultType.CAPACITY_PROVIDER_FAULT_FATAL;
    }
    
    public ProviderException(ProviderType providerType, String message, Throwable cause) {
        super(message,cause);
        this.providerType = providerType;
        this.fault = Fault.FaultType.CAPACITY_PROVIDER_FAULT_FATAL;
    }
}
