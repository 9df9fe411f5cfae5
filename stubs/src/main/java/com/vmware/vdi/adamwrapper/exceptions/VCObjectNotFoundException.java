// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.exceptions;

public class VCObjectNotFoundException extends VCServerException {
   private static final long serialVersionUID = 1L;

   public VCObjectNotFoundException(String message) {
      super(message);
   }

   public VCObjectNotFoundException(int errorCode, String message) {
      super(errorCode, message);
   }

   private String path;

   public VCObjectNotFoundException(String message, String path) {
      super(message);
      this.path = path;
   }

   /** The inventory path of the object that was not found. */
   public String getPath() {
      return path;
   }
}
