package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

/**
 * Thrown when an entity is not found and the client expects it to be.
 */
public class CPEntityNotFoundException extends CPException {

   private static final long serialVersionUID = -8732601642603421137L;

   public CPEntityNotFoundException(final String message) {
      super(message);
   }

   public CPEntityNotFoundException(final String message, final Throwable cause) {
      super(message, cause);
   }

   /**
    * Mapped to ENTITY_NOT_FOUND so that callers can tell a missing object from bad input.
    */
   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.ENTITY_NOT_FOUND;
   }
}
