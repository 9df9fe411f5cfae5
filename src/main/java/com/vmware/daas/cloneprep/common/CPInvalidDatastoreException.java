/*
 * Signals bad datastore input as a CPException whose fault type is always the fatal configuration
 * fault.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

/**
 * Exception thrown upon invalid input for a datastore.
 */
public class CPInvalidDatastoreException extends CPException {
   private static final long serialVersionUID = -8158816618587404990L;

   /**
    * Only a message form is offered, so no cause can be attached.
    */
   public CPInvalidDatastoreException(final String message) {
      super(message);
   }

   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.INVALID_CONFIGURATION_FATAL;
   }
}
