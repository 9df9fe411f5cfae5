/*
 * Checked exception for guest failures, offering the standard Exception constructor forms.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;

@VmodlOmit
@SuppressWarnings("serial")
public class CpGuestException extends Exception {

   public CpGuestException() {
      super();
   }

   public CpGuestException(String message) {
      super(message);
   }

   /**
    * Reuses the cause's message as its own; a null cause throws NullPointerException here.
    */
   public CpGuestException(Throwable e) {
      super(e.getMessage(), e);
   }

   public CpGuestException(String message, Throwable cause) {
      super(message, cause);
   }

}
