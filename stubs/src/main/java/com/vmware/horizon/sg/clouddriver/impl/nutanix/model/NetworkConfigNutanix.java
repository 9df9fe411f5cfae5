// Stand-in for the cloud-driver model type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.clouddriver.impl.nutanix.model;

import com.vmware.horizon.sg.clouddriver.base.model.NetworkConfig;
import java.util.List;

public class NetworkConfigNutanix extends NetworkConfig {
   private List<SubnetConfigNutanix> subnets;

   public List<SubnetConfigNutanix> getSubnets() {
      return subnets;
   }

   public void setSubnets(List<SubnetConfigNutanix> subnets) {
      this.subnets = subnets;
   }
}
