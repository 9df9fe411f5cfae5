// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class GuestFileInfo {

   protected String path;
   protected String type;

   public String getPath() {
      return path;
   }

   public void setPath(String value) {
      this.path = value;
   }

   public String getType() {
      return type;
   }

   public void setType(String value) {
      this.type = value;
   }
}
