// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.exceptions;

public class ADAMConnectionFailedException extends ADAMServerException {
   private static final long serialVersionUID = 1L;

   public ADAMConnectionFailedException(String message) {
      super(message);
   }

   public ADAMConnectionFailedException(int errorCode, String message) {
      super(errorCode, message);
   }
}
