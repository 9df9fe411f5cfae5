// Stand-in for the VC server's vim API fault (no registry serves it): written from its callers.
package com.vmware.vim25;

/**
 * The VC server refused the user name or password.
 */
public class InvalidLoginFaultMsg extends Exception {
   private static final long serialVersionUID = 1L;

   /**
    * Takes only a message, unlike the JAX-WS fault class, which also carries a fault detail
    * returned by getFaultInfo().
    */
   public InvalidLoginFaultMsg(String message) {
      super(message);
   }
}
