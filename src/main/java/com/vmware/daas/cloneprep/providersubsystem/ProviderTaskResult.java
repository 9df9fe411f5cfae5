/*
 * Mutable holder for a provider task outcome with public fields. CallbackHelper fills in status,
 * message and data but leaves id null. data holds either a single result object or a list of them.
 */
package com.vmware.daas.cloneprep.providersubsystem;

public class ProviderTaskResult {
    public String id;
    public ProviderTaskStatus status;
    public String message;
    public Object data;
    
    public ProviderTaskResult() { 
    }
    
    public ProviderTaskResult(ProviderTaskStatus status, String message) {
        this.status = status;
        this.message = message;
    }
    
    public ProviderTaskResult(String id, ProviderTaskStatus status, String message, Object data) {
        this.id = id;
        this.status = status;
        this.message = message;
        this.data = data;
    }
}
