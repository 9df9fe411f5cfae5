/*
 * VC version failure that keeps the inherited VC_FAULT_FATAL type.
 */
package com.vmware.daas.cloneprep.common;

public class CPVcVersionException extends CPVcException {
   private static final long serialVersionUID = 1L;

   public CPVcVersionException(final String message, final String serviceUrl, final String userName) {
      super(message, serviceUrl, userName);
   }
}
