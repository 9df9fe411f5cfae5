// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.exception;

public class DataLayerException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public DataLayerException() {
   }

   public DataLayerException(String message) {
      super(message);
   }

   public DataLayerException(String message, Throwable cause) {
      super(message, cause);
   }
}
