// Stand-in for the product's admin single sign-on library (no registry serves it): real RS256 tokens with the JDK, written from its callers.
package com.vmware.vdi.sso.service.impl;

public class KeyPairNativeStorageException extends Exception {

   public KeyPairNativeStorageException(String message, Throwable cause) {
      super(message, cause);
   }
}
