/*
 * Checked base exception that carries a fault type for reporting. The type defaults to
 * UNEXPECTED_FAULT and can be set through the message-and-fault constructor.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

/**
 * Base of the service's checked exceptions. Each subclass names the fault type that a failed
 * request reports.
 */
public class CPException extends Exception {
   private static final long serialVersionUID = 1L;

   /**
    * The fault type reported for this exception; subclasses may set another.
    */
   protected Fault.FaultType fault = Fault.FaultType.UNEXPECTED_FAULT;

   public CPException() {
      super();
   }

   public CPException(final String message) {
      super(message);
   }

   public CPException(final String message, final Throwable cause) {
      super(message, cause);
   }

   public CPException(final String message, final Fault.FaultType fault) {
      super(message);
      this.fault = fault;
   }

   public CPException(final Throwable cause) {
      super(cause);
   }

   /**
    * Subclasses that override this ignore the fault field.
    */
   public Fault.FaultType getFaultType() {
      return fault;
   }

   public Fault.FaultTroubleshootHelper getFaultTroubleshootHelper() {
      // Null means no troubleshooting help, which is the default.
      return null;
   }
}
