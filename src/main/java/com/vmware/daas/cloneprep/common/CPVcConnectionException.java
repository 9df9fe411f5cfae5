/*
 * VC connection failure reported as VC_FAULT_RETRYABLE, the only VC exception here that does not
 * report a fatal fault type.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

public class CPVcConnectionException extends CPVcException {
   private static final long serialVersionUID = 1L;

   public CPVcConnectionException(final String message, final String serviceUrl, final String userName,
                                  final Throwable cause) {
      super(message, serviceUrl, userName, cause);
   }

   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.VC_FAULT_RETRYABLE;
   }
}
