// Stand-in for the product's Windows sign-in library (no registry serves it): domain sign-in is a host; written from its callers.
package com.vmware.vdi.common.winauth;

public class WinAuthChangePasswordException extends WinAuthException {
   private final int errorCode;

   public WinAuthChangePasswordException(String message, int errorCode) {
      super(message);
      this.errorCode = errorCode;
   }

   public int getErrorCode() {
      return errorCode;
   }
}
