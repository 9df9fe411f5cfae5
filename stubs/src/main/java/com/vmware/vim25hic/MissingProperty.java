// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class MissingProperty {

   protected String path;
   protected LocalizedMethodFault fault;

   public String getPath() {
      return path;
   }

   public void setPath(String value) {
      this.path = value;
   }

   public LocalizedMethodFault getFault() {
      return fault;
   }

   public void setFault(LocalizedMethodFault value) {
      this.fault = value;
   }
}
