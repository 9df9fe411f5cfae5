// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class VirtualDeviceConfigSpec {

   protected VirtualDeviceConfigSpecOperation operation;
   protected VirtualDeviceConfigSpecFileOperation fileOperation;
   protected VirtualDevice device;

   public VirtualDeviceConfigSpecOperation getOperation() {
      return operation;
   }

   public void setOperation(VirtualDeviceConfigSpecOperation value) {
      this.operation = value;
   }

   public VirtualDeviceConfigSpecFileOperation getFileOperation() {
      return fileOperation;
   }

   public void setFileOperation(VirtualDeviceConfigSpecFileOperation value) {
      this.fileOperation = value;
   }

   public VirtualDevice getDevice() {
      return device;
   }

   public void setDevice(VirtualDevice value) {
      this.device = value;
   }
}
