/*
 * Checked VC failure that records the service URL and user of the connection. It reports
 * VC_FAULT_FATAL unless a subclass overrides getFaultType.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

/**
 * A failure talking to the VC server, with the service URL and user of the connection.
 */
public class CPVcException extends CPException {
   private static final long serialVersionUID = 1L;

   private final String serviceUrl;
   private final String userName;

   public CPVcException(final String message, final String serviceUrl, final String userName) {
      // Passes a null cause.
      this(message, serviceUrl, userName, null);
   }

   public CPVcException(final String message, final String serviceUrl, final String userName,
                        final Throwable cause) {
      super(message, cause);
      this.serviceUrl = serviceUrl;
      this.userName = userName;
   }

   public String getServiceUrl() {
      return serviceUrl;
   }

   public String getUserName() {
      return userName;
   }

   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.VC_FAULT_FATAL;
   }
}
