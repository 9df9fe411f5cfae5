// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class CbrcDigestConfigureResult {

   protected CbrcDeviceSpec spec;
   protected LocalizedMethodFault fault;

   public CbrcDeviceSpec getSpec() {
      return spec;
   }

   public void setSpec(CbrcDeviceSpec value) {
      this.spec = value;
   }

   public LocalizedMethodFault getFault() {
      return fault;
   }

   public void setFault(LocalizedMethodFault value) {
      this.fault = value;
   }
}
