// Stand-in for the configuration directory access layer (no registry serves it): written from its callers.
package com.vmware.vdi.dal.exception;

public class SnapshotExpiredException extends DataLayerException {
   private static final long serialVersionUID = 1L;

   public SnapshotExpiredException() {
   }

   public SnapshotExpiredException(String message) {
      super(message);
   }

   public SnapshotExpiredException(String message, Throwable cause) {
      super(message, cause);
   }
}
