// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.spec;

public class CloneSpec {
   private ComputeContainerSpec computeContainerSpec;

   public void setComputeContainerSpec(ComputeContainerSpec computeContainerSpec) {
      this.computeContainerSpec = computeContainerSpec;
   }
}
