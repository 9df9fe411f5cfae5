/*
 * Offers the standard message and cause constructor forms and reports every instance as
 * INVALID_CONFIGURATION_FATAL, the same fatal type used for configuration errors.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

/**
 * Thrown when the progress listener is null or invalid.
 *
 */
public class CPInvalidProgressListenerException extends CPException {

   private static final long serialVersionUID = 4438590505756134860L;

   public CPInvalidProgressListenerException() {}

   public CPInvalidProgressListenerException(final String message) {
      super(message);
   }

   public CPInvalidProgressListenerException(final String message, final Throwable cause) {
      super(message, cause);
   }

   /**
    * Cause-only form hands the cause straight to the base class constructor.
    */
   public CPInvalidProgressListenerException(final Throwable cause) {
      super(cause);
   }

   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.INVALID_CONFIGURATION_FATAL;
   }
}
