// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class InvalidPrivilegeFaultMsg extends Exception {

   private final InvalidPrivilege faultInfo;

   public InvalidPrivilegeFaultMsg(String message, InvalidPrivilege faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
   }

   public InvalidPrivilege getFaultInfo() {
      return faultInfo;
   }
}
