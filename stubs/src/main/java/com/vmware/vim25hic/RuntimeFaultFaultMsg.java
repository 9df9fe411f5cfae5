// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class RuntimeFaultFaultMsg extends Exception {

   private final RuntimeFault faultInfo;

   public RuntimeFaultFaultMsg(String message, RuntimeFault faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
   }

   public RuntimeFault getFaultInfo() {
      return faultInfo;
   }
}
