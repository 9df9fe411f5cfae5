/*
 * Checked connection failure whose detail is the message of its cause.
 */
package com.vmware.daas.cloneprep.common;

public class CPConnectionException extends CPException {
   private static final long serialVersionUID = 1L;

   public CPConnectionException(final String message) {
      super(message);
   }

   public CPConnectionException(final Throwable cause) {
      super(cause);
   }

   public CPConnectionException(final String message, final Throwable cause) {
      super(message, cause);
   }

   /**
    * The message of the underlying failure, or null when there is none.
    */
   public String getDetail() {
      // With no cause this returns null, not the exception's own message.
      return getCause() == null ? null : getCause().getMessage();
   }
}
