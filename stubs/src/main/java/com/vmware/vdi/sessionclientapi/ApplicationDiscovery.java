// Stand-in for the product's session client (no registry serves it): the agents and sessions it reaches are hosts; written from its callers.
package com.vmware.vdi.sessionclientapi;

public class ApplicationDiscovery {

   /** Whether an application was found installed on a server. */
   public static class VerificationResult {
      private final boolean installed;

      public VerificationResult(boolean installed) {
         this.installed = installed;
      }

      public boolean getInstalled() {
         return installed;
      }
   }
}
