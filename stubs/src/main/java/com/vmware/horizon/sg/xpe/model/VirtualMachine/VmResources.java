// Stand-in for the cloud-driver model type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.xpe.model.VirtualMachine;

import com.vmware.horizon.sg.xpe.model.Reference;
import java.util.List;

public class VmResources {
   private String power_state;
   private List<Nic> nic_list;
   private List<VmDisk> disk_list;
   private Reference host_reference;

   public String getPower_state() {
      return power_state;
   }

   public void setPower_state(String power_state) {
      this.power_state = power_state;
   }

   public List<Nic> getNic_list() {
      return nic_list;
   }

   public void setNic_list(List<Nic> nic_list) {
      this.nic_list = nic_list;
   }

   public List<VmDisk> getDisk_list() {
      return disk_list;
   }

   public Reference getHost_reference() {
      return host_reference;
   }
}
