// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class DisabledMethodRequest {

   protected String method;
   protected String reasonId;

   public String getMethod() {
      return method;
   }

   public void setMethod(String value) {
      this.method = value;
   }

   public String getReasonId() {
      return reasonId;
   }

   public void setReasonId(String value) {
      this.reasonId = value;
   }
}
