// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.exceptions;

public class ADAMObjectAlreadyExistsException extends ADAMServerException {
   private static final long serialVersionUID = 1L;

   public ADAMObjectAlreadyExistsException(String message) {
      super(message);
   }

   public ADAMObjectAlreadyExistsException(int errorCode, String message) {
      super(errorCode, message);
   }
}
