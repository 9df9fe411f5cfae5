package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

/**
 * A wrapper for the runtime (unchecked) exceptions thrown by the Agent. The constructor wraps
 * the runtime exception into a checked exception.
 */
public class CPCheckedRuntimeException extends CPException {

   private static final long serialVersionUID = -3604594349611403999L;
   /**
    * Kept beside the cause so getFaultType can delegate without a cast.
    */
   CPRuntimeException runtimeEx;

   public CPCheckedRuntimeException(final String msg, final CPRuntimeException runtimeEx) {
      super(msg, runtimeEx);
      this.runtimeEx = runtimeEx;
   }

   @Override
   public Fault.FaultType getFaultType() {
      // The fault type comes from the wrapped exception. A null runtimeEx fails here.
      return runtimeEx.getFaultType();
   }
}
