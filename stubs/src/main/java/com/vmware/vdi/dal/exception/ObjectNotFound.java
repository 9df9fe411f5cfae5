// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.exception;

public class ObjectNotFound extends DataLayerException {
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
