// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.exception;

/**
 * No object with the id; a fault of its own, apart from DataLayerException (callers catch both).
 */
public class ObjectNotFound extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ObjectNotFound() {
   }

   public ObjectNotFound(String message) {
      super(message);
   }

   public ObjectNotFound(String message, Throwable cause) {
      super(message, cause);
   }
}
