// Stand-in for the cloud-driver model type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.clouddriver.impl.nutanix.model;

import com.vmware.horizon.sg.clouddriver.base.model.VmCustomization;
import com.vmware.horizon.sg.clouddriver.base.model.VmTemplate;

/**
 * A pool: the id and name of its category, and the image, cluster, network and size of its VMs.
 */
public class VmTemplateNutanix extends VmTemplate {
   private ImageConfigNutanix image;
   private ResourceContainerConfigNutanix container;
   private NetworkConfigNutanix network;
   private VmCustomization vmSpec;

   public ImageConfigNutanix getImage() {
      return image;
   }

   public void setImage(ImageConfigNutanix image) {
      this.image = image;
   }

   public ResourceContainerConfigNutanix getContainer() {
      return container;
   }

   public void setContainer(ResourceContainerConfigNutanix container) {
      this.container = container;
   }

   public NetworkConfigNutanix getNetwork() {
      return network;
   }

   public void setNetwork(NetworkConfigNutanix network) {
      this.network = network;
   }

   public void setVmSpec(VmCustomization vmSpec) {
      this.vmSpec = vmSpec;
   }
}
