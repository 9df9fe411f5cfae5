/*
 * Checked exception for guest-related failures, with the four usual Throwable constructor forms.
 */
package com.solbevo.daas.cloneprep.vcsubsystem;

import com.solbevo.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;

/**
 * Exception for guest related failures.
 */
@VmodlOmit
public class CpGuestException extends Exception {

   public CpGuestException() {
      super();
   }

   public CpGuestException(final String message) {
      super(message);
   }

   public CpGuestException(final Throwable cause) {
      // The message is taken from the cause, so a null cause throws NullPointerException here.
      super(cause.getMessage(), cause);
   }

   public CpGuestException(final String message, final Throwable cause) {
      super(message, cause);
   }
}
