/*
 * Unchecked exception that Assert throws when a check fails; it keeps the inherited
 * UNEXPECTED_FAULT type.
 */
package com.vmware.daas.cloneprep.common;

/**
 * Thrown when an internal assertion fails.
 */
public class CPAssertException extends CPRuntimeException {
   private static final long serialVersionUID = 1L;

   public CPAssertException(final String message) {
      super(message);
   }

   public CPAssertException(final String message, final Throwable cause) {
      super(message, cause);
   }
}
