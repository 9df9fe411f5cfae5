// Stand-in for the product's crypto library (no registry serves it): real AES-GCM encryption with the JDK, written from its callers.
package com.vmware.vdi.crypto;

public class SecurityManagerException extends Exception {

   public SecurityManagerException(String message) {
      super(message);
   }

   public SecurityManagerException(String message, Throwable cause) {
      super(message, cause);
   }
}
