package com.vmware.daas.cloneprep.common;

/**
 * Exception denoting a unexpected result, such as null, from a VC operation.
 */
public class CPVcUnexpectedResultException extends CPVcException {

   static private final long serialVersionUID = 7649212037611452416L;

   /**
    * FaultUtil maps this to a VcFault, the same as a connection failure.
    */
   public CPVcUnexpectedResultException(final String message,
                                        final String serviceUrl,
                                        final String userName) {
      super(message, serviceUrl, userName);
   }
}
