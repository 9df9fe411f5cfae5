// Stand-in for the product's admin library (no registry serves it): written from its callers.
package com.vmware.vdi.common.admin;

public class AdminException extends Exception {
   private final int errorCode;

   public AdminException(String message, int errorCode) {
      super(message);
      this.errorCode = errorCode;
   }

   public int getErrorCode() {
      return errorCode;
   }
}
