/*
 * Copies a throwable's simple class name and its message into public fields.
 */
package com.vmware.daas.cloneprep.rest.common;

/**
 * The JSON body of a failed REST call: the fault's type and message.
 */
public class ErrorDescription {
   public String type;
   public String message;

   public ErrorDescription(final Throwable cause) {
      this.type = cause.getClass().getSimpleName();
      // Can be null when the throwable carries no message.
      this.message = cause.getMessage();
   }
}
