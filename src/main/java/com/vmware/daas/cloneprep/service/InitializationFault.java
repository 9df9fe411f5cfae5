/*
 * The ClonePrepFault subtype that ClonePrepService.initialize declares, built from a message with
 * or without a cause.
 */
package com.vmware.daas.cloneprep.service;

public class InitializationFault extends ClonePrepFault {
   private static final long serialVersionUID = 1L;

   public InitializationFault(final String message) {
      super(message);
   }

   public InitializationFault(final String message, final Throwable cause) {
      super(message, cause);
   }
}
