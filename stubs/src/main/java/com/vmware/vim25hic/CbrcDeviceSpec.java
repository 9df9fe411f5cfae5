// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class CbrcDeviceSpec {

   protected ManagedObjectReference vm;
   protected int deviceKey;

   public ManagedObjectReference getVm() {
      return vm;
   }

   public void setVm(ManagedObjectReference value) {
      this.vm = value;
   }

   public int getDeviceKey() {
      return deviceKey;
   }

   public void setDeviceKey(int value) {
      this.deviceKey = value;
   }
}
