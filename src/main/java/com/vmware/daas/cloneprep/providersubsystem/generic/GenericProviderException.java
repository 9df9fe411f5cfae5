/*
 * Exception for generic-provider failures that also tells fault handling which troubleshooting
 * information to attach.
 */
package com.vmware.daas.cloneprep.providersubsystem.generic;

import com.vmware.daas.cloneprep.model.cpe.ProviderType;
import com.vmware.daas.cloneprep.providersubsystem.ProviderException;
import com.vmware.daas.cloneprep.service.Fault;

/**
 * Fixes the provider type to Generic_Provider. The fault stays CAPACITY_PROVIDER_FAULT_FATAL from
 * ProviderException.
 */
public class GenericProviderException extends ProviderException {
    public GenericProviderException(String message) {
        super(ProviderType.Generic_Provider, message);
    }
    
    public GenericProviderException(Throwable cause) {
        // Uses the cause's message, so a null cause throws NullPointerException.
        super(ProviderType.Generic_Provider, cause.getMessage(), cause);
    }
    
    /**
     * The message is given explicitly here, so the cause may be null.
     */
    public GenericProviderException(String message, Throwable cause) {
        super(ProviderType.Generic_Provider, message,cause);
    }
    
    /**
     * Replaces the inherited helper. Each call builds a fresh one that carries only
     * LOG_GENERIC_PROVIDER.
     */
    @Override
    public Fault.FaultTroubleshootHelper getFaultTroubleshootHelper() {
        Fault.FaultTroubleshootHelper troubleshootHelper = new Fault.FaultTroubleshootHelper();
        troubleshootHelper.addTroubleshootInfo(Fault.FaultTroubleshootHelper.TroubleshootInfo.LOG_GENERIC_PROVIDER);
        return troubleshootHelper;
    }
}
