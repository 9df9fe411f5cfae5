// Stand-in for the vapi compute policy type (no registry serves it): written from its callers.
package com.vmware.vcenter.compute;

public final class PoliciesTypes {
   private PoliciesTypes() {
   }

   public static class Summary {
      private final String policy;
      private final String name;
      private final String capability;

      public Summary(String policy, String name, String capability) {
         this.policy = policy;
         this.name = name;
         this.capability = capability;
      }

      public String getPolicy() {
         return policy;
      }

      public String getName() {
         return name;
      }

      public String getCapability() {
         return capability;
      }
   }
}
