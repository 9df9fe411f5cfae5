/*
 * Checked, so callers must declare or catch it; ExceptionMap turns it into a 401 response.
 */
package com.vmware.vdi.vlsi.rest.exceptions;

/**
 * Exception that is thrown when a request carries no CSRF header token, or one that does not match
 * the token saved in its session.
 */
public class CsrfTokenException extends Exception {

   private static final long serialVersionUID = 1L;

   public CsrfTokenException(String errorMessage) {
      super(errorMessage);
   }
}
