// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.model.spec;

/**
 * A folder, tag or similar group that holds VMs or templates.
 */
public class VmContainerSpec {
   private String name;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
