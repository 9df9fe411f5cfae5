// Stand-in for the product's session client (no registry serves it): the agents and sessions it reaches are hosts; written from its callers.
package com.vmware.vdi.sessionclientapi;

public class NoServersAvailableException extends Exception {

   public NoServersAvailableException(String message) {
      super(message);
   }
}
