// Stand-in for the cloud-driver model type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.clouddriver.impl.nutanix.model;

import com.vmware.horizon.sg.clouddriver.base.model.ResourceContainerConfig;

public class ResourceContainerConfigNutanix extends ResourceContainerConfig {
   private String clusterReference;

   public String getClusterReference() {
      return clusterReference;
   }

   public void setClusterReference(String clusterReference) {
      this.clusterReference = clusterReference;
   }
}
