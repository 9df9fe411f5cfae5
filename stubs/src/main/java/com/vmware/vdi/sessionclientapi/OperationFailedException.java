// Stand-in for the product's session client (no registry serves it): the agents and sessions it reaches are hosts; written from its callers.
package com.vmware.vdi.sessionclientapi;

public class OperationFailedException extends Exception {

   /** The session's user blocked the logoff. */
   public static class LogoffBlockedException extends OperationFailedException {

      public LogoffBlockedException(String message) {
         super(message);
      }
   }

   public OperationFailedException(String message) {
      super(message);
   }
}
