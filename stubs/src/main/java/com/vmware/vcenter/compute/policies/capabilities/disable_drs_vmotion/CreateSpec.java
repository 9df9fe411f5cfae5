// Stand-in for the vapi compute policy type (no registry serves it): written from its callers.
package com.vmware.vcenter.compute.policies.capabilities.disable_drs_vmotion;

import com.vmware.vcenter.compute.policies.capabilities.CapabilityCreateSpec;

/**
 * A policy that keeps the VMs carrying its tag from being moved by DRS.
 */
public class CreateSpec extends CapabilityCreateSpec {
   private CreateSpec(String vmTag, String name, String description) {
      super(vmTag, name, description);
   }

   public static class Builder {
      private final String vmTag;
      private final String name;
      private final String description;

      public Builder(String vmTag, String name, String description) {
         this.vmTag = vmTag;
         this.name = name;
         this.description = description;
      }

      public CreateSpec build() {
         return new CreateSpec(vmTag, name, description);
      }
   }
}
