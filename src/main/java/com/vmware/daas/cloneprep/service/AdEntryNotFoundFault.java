/*
 * Subtype of AdFault for a missing entry; moveComputerAccount declares it separately.
 */
package com.vmware.daas.cloneprep.service;

public class AdEntryNotFoundFault extends AdFault {
   private static final long serialVersionUID = 1L;

   public AdEntryNotFoundFault(final String message, final Throwable cause) {
      super(message, cause);
   }
}
