// Stand-in for the vapi compute policy type (no registry serves it): common part of the capability create specs.
package com.vmware.vcenter.compute.policies.capabilities;

import com.vmware.vapi.bindings.Structure;

/**
 * A policy's name, description and the tag of the VMs it applies to. The capability is the id of
 * the spec's own package, e.g. "...policies.capabilities.disable_drs_vmotion".
 */
public abstract class CapabilityCreateSpec implements Structure {
   private final String vmTag;
   private final String name;
   private final String description;

   protected CapabilityCreateSpec(String vmTag, String name, String description) {
      this.vmTag = vmTag;
      this.name = name;
      this.description = description;
   }

   public String getCapability() {
      return getClass().getPackageName();
   }

   public String getVmTag() {
      return vmTag;
   }

   public String getName() {
      return name;
   }
}
