// Stand-in for the vapi compute policy type (no registry serves it): written from its callers.
package com.vmware.vcenter.compute.policies;

public final class CapabilitiesTypes {
   private CapabilitiesTypes() {
   }

   /** A policy capability the server offers, named by its id. */
   public static class Summary {
      private final String capability;

      public Summary(String capability) {
         this.capability = capability;
      }
   }

   public static class Info {
      private final String capability;

      public Info(String capability) {
         this.capability = capability;
      }
   }
}
