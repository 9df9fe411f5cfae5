/*
 * Signals a failed disk operation, with or without an underlying cause, and always reports it as
 * DISK_OPERATION_FAULT.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

/**
 * Exception thrown when disk operations fail
 */
public class CPDiskOperationException extends CPException {
    
    private static final long serialVersionUID = -8244043290101256757L;

    public CPDiskOperationException(final String message) {
        super(message);
    }

    public CPDiskOperationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    @Override
    public Fault.FaultType getFaultType() {
        return Fault.FaultType.DISK_OPERATION_FAULT;
    }
}
