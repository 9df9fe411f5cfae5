// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class FileInfo {

   protected String path;

   public String getPath() {
      return path;
   }

   public void setPath(String value) {
      this.path = value;
   }
}
