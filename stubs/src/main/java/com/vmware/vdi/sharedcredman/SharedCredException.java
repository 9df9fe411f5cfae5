// Stand-in for the product's shared credential library (no registry serves it): real key agreement with the JDK, written from its callers.
package com.vmware.vdi.sharedcredman;

public class SharedCredException extends Exception {

   public SharedCredException(String message) {
      super(message);
   }
}
