/*
 * Unchecked exception for internal errors, reporting the UNEXPECTED_FAULT type inherited from
 * CPRuntimeException.
 */
package com.vmware.daas.cloneprep.common;

public class CPInternalErrorException extends CPRuntimeException {
   private static final long serialVersionUID = 1L;

   public CPInternalErrorException(final String message) {
      super(message);
   }

   public CPInternalErrorException(final String message, final Throwable cause) {
      super(message, cause);
   }
}
