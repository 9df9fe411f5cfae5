/*
 * Unchecked, so converter lookups can throw it without declaring it; ExceptionMap answers it with
 * 415.
 */
package com.vmware.vdi.vlsi.rest.exceptions;

/**
 * Exception that is thrown when a request or response media type has no message converter.
 */
public class UnsupportedMediaTypeException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public UnsupportedMediaTypeException(String errorMessage) {
      super(errorMessage);
   }
}
