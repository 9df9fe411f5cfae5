// Stand-in for the product's Windows sign-in library (no registry serves it): domain sign-in is a host; written from its callers.
package com.vmware.vdi.common.winauth;

public class WinAuthException extends Exception {

   public WinAuthException(String message) {
      super(message);
   }
}
