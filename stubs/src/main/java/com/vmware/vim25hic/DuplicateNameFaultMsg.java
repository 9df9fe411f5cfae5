// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class DuplicateNameFaultMsg extends Exception {

   private final DuplicateName faultInfo;

   public DuplicateNameFaultMsg(String message, DuplicateName faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
   }

   public DuplicateName getFaultInfo() {
      return faultInfo;
   }
}
