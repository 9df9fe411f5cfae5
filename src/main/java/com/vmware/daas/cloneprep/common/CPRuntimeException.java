/*
 * Unchecked base for the service's exceptions; its fault type is always UNEXPECTED_FAULT unless a
 * subclass overrides getFaultType.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

public class CPRuntimeException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public CPRuntimeException() {
      super();
   }

   public CPRuntimeException(final String message) {
      super(message);
   }

   public CPRuntimeException(final String message, final Throwable cause) {
      super(message, cause);
   }

   public CPRuntimeException(final Throwable cause) {
      super(cause);
   }

   public Fault.FaultType getFaultType() {
      return Fault.FaultType.UNEXPECTED_FAULT;
   }
}
