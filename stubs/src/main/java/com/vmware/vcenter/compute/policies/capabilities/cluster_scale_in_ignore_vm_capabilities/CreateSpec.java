// Stand-in for the vapi compute policy type (no registry serves it): written from its callers.
package com.vmware.vcenter.compute.policies.capabilities.cluster_scale_in_ignore_vm_capabilities;

import com.vmware.vcenter.compute.policies.capabilities.CapabilityCreateSpec;

import java.util.Set;

/**
 * A policy that lets a cluster scale in regardless of the listed capabilities of the VMs that
 * carry its tag.
 */
public class CreateSpec extends CapabilityCreateSpec {
   private final Set<String> capabilitiesToIgnore;

   private CreateSpec(String vmTag, Set<String> capabilitiesToIgnore, String name, String description) {
      super(vmTag, name, description);
      this.capabilitiesToIgnore = capabilitiesToIgnore;
   }

   public static class Builder {
      private final String vmTag;
      private final Set<String> capabilitiesToIgnore;
      private final String name;
      private final String description;

      public Builder(String vmTag, Set<String> capabilitiesToIgnore, String name, String description) {
         this.vmTag = vmTag;
         this.capabilitiesToIgnore = capabilitiesToIgnore;
         this.name = name;
         this.description = description;
      }

      public CreateSpec build() {
         return new CreateSpec(vmTag, capabilitiesToIgnore, name, description);
      }
   }
}
