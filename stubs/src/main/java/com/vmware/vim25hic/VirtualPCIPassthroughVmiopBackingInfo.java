// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class VirtualPCIPassthroughVmiopBackingInfo extends VirtualDeviceBackingInfo {

   protected String vgpu;

   public String getVgpu() {
      return vgpu;
   }

   public void setVgpu(String value) {
      this.vgpu = value;
   }
}
