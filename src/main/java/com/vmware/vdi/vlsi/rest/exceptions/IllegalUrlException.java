/*
 * Unchecked, so routing code can throw it without declaring it; ExceptionMap answers it with 404.
 */
package com.vmware.vdi.vlsi.rest.exceptions;

/**
 * Exception that is thrown when a request URL names no known service or method.
 */
public class IllegalUrlException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public IllegalUrlException(String errorMessage) {
      super(errorMessage);
   }
}
