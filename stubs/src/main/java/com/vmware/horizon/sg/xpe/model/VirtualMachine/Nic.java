// Stand-in for the cloud-driver model type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.xpe.model.VirtualMachine;

import com.vmware.horizon.sg.xpe.model.Reference;

public class Nic {
   private Reference subnet_reference;
   private String mac_address;

   public Reference getSubnet_reference() {
      return subnet_reference;
   }

   public void setSubnet_reference(Reference subnet_reference) {
      this.subnet_reference = subnet_reference;
   }

   public String getMac_address() {
      return mac_address;
   }

   public void setMac_address(String mac_address) {
      this.mac_address = mac_address;
   }
}
