// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.response;

/** The end state of an asynchronous provider operation. */
public interface OperationOutcome {
   OperationStatus getStatus();
}
