/*
 * VC failure caused by configuration, reported as INVALID_CONFIGURATION_FATAL instead of the
 * inherited VC_FAULT_FATAL.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

public class CPVcConfigurationException extends CPVcException {
   private static final long serialVersionUID = 1L;

   public CPVcConfigurationException(final String message, final String serviceUrl, final String userName) {
      super(message, serviceUrl, userName);
   }

   public CPVcConfigurationException(final String message, final String serviceUrl, final String userName,
                                     final Throwable cause) {
      super(message, serviceUrl, userName, cause);
   }

   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.INVALID_CONFIGURATION_FATAL;
   }
}
