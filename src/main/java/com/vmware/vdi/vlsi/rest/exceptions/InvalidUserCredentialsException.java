package com.vmware.vdi.vlsi.rest.exceptions;

/**
 * Exception that is thrown when the user provides invalid credentials
 */
public class InvalidUserCredentialsException extends Exception {

   private static final long serialVersionUID = 1L;

   /**
    * Private so that every instance carries an error message.
    */
   private InvalidUserCredentialsException() {
   }

   public InvalidUserCredentialsException(String errorMessage) {
      super(errorMessage);
   }
}
