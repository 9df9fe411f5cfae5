/*
 * Signals an invalid clone UUID and reports it under the same fatal INVALID_CONFIGURATION_FATAL
 * fault type used for configuration errors.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

/**
 * Exception thrown upon invalid clone UUID.
 */

public class CPInvalidCloneUuidException extends CPException {
   private static final long serialVersionUID = -7657735019657453079L;

   public CPInvalidCloneUuidException(final String message) {
      super(message);
   }

   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.INVALID_CONFIGURATION_FATAL;
   }

}
