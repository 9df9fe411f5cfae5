// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper.exception;

public class VCInvalidRequest extends Exception {
   private final String errorMessage;

   public VCInvalidRequest(String errorMessage, Throwable failure) {
      super(errorMessage, failure);
      this.errorMessage = errorMessage;
   }

   public String getErrorMessage() {
      return errorMessage;
   }
}
