// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class LocalizedMethodFault {

   protected MethodFault fault;
   protected String localizedMessage;

   public MethodFault getFault() {
      return fault;
   }

   public void setFault(MethodFault value) {
      this.fault = value;
   }

   public String getLocalizedMessage() {
      return localizedMessage;
   }

   public void setLocalizedMessage(String value) {
      this.localizedMessage = value;
   }
}
