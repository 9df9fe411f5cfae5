// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.exception;

public class ObjectAlreadyExists extends DataLayerException {
   private static final long serialVersionUID = 1L;

   public ObjectAlreadyExists() {
   }

   public ObjectAlreadyExists(String message) {
      super(message);
   }

   public ObjectAlreadyExists(String message, Throwable cause) {
      super(message, cause);
   }
}
