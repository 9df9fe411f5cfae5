// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.exceptions;

public class VCConnectionFailedException extends VCServerException {
   private static final long serialVersionUID = 1L;

   public VCConnectionFailedException(String message) {
      super(message);
   }

   public VCConnectionFailedException(int errorCode, String message) {
      super(errorCode, message);
   }
}
