// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.exceptions;

public class VCServerException extends Exception {
   private static final long serialVersionUID = 1L;

   private final int errorCode;

   public VCServerException(String message) {
      this(0, message);
   }

   public VCServerException(int errorCode) {
      this(errorCode, "Error " + errorCode);
   }

   public VCServerException(int errorCode, String message) {
      super(message);
      this.errorCode = errorCode;
   }

   public VCServerException(int errorCode, Throwable cause) {
      super(String.valueOf(cause), cause);
      this.errorCode = errorCode;
   }

   public VCServerException(String message, Throwable cause) {
      super(message, cause);
      this.errorCode = 0;
   }

   /** The error code (0 when none was given). */
   public int getErrorCode() {
      return errorCode;
   }
}
