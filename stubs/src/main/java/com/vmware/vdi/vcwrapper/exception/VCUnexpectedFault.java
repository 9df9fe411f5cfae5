// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper.exception;

public class VCUnexpectedFault extends Exception {
   private final String errorMessage;
   private final Throwable failure;

   public VCUnexpectedFault(String errorMessage, Throwable failure) {
      super(errorMessage, failure);
      this.errorMessage = errorMessage;
      this.failure = failure;
   }

   public String getErrorMessage() {
      return errorMessage;
   }

   public String getCauseString() {
      return failure == null ? null : failure.toString();
   }

   /** One string per line of the cause's printed stack trace. */
   public String[] getCauseStackTrace() {
      return failure == null ? null : org.apache.commons.lang3.exception.ExceptionUtils.getStackFrames(failure);
   }
}
