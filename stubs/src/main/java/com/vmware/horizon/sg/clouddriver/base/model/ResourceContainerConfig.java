// Stand-in for the cloud-driver model type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.clouddriver.base.model;

public class ResourceContainerConfig {
   private String name;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }
}
