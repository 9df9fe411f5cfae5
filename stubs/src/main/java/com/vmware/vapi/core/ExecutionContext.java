// Stand-in for the vapi runtime type (no registry serves it): written from its callers.
package com.vmware.vapi.core;

public final class ExecutionContext {
   private ExecutionContext() {
   }

   /**
    * Credentials sent with a call: a user name and password, or a session id.
    */
   public interface SecurityContext {
   }
}
