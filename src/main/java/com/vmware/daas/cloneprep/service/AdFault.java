/*
 * Base type for AD faults, itself a ClonePrepFault.
 */
package com.vmware.daas.cloneprep.service;

public class AdFault extends ClonePrepFault {
   private static final long serialVersionUID = 1L;

   public AdFault(final String message, final Throwable cause) {
      super(message, cause);
   }
}
