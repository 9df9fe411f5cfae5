// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.request;

/**
 * Every request carries an id of the caller's choosing.
 */
public abstract class ProviderRequest {
   private String requestId;

   public void setRequestId(String requestId) {
      this.requestId = requestId;
   }
}
