// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class MethodFaultFaultMsg extends Exception {

   private final MethodFault faultInfo;

   public MethodFaultFaultMsg(String message, MethodFault faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
   }

   public MethodFault getFaultInfo() {
      return faultInfo;
   }
}
