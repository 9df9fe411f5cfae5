package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

/**
 * Thrown when the context is already initialized. The context can be initialized only once.
 */
public class CPContextAlreadyInitializedException extends CPException {

   private static final long serialVersionUID = -6363925182889180199L;

   public CPContextAlreadyInitializedException(final String message) {
      super(message);
   }

   /**
    * A repeated initialization is reported as a fatal configuration fault.
    */
   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.INVALID_CONFIGURATION_FATAL;
   }
}
