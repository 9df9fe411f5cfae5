// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class FileQueryFlags {

   protected boolean fileType;
   protected Boolean fileOwner;

   public boolean isFileType() {
      return fileType;
   }

   public void setFileType(boolean value) {
      this.fileType = value;
   }

   public Boolean isFileOwner() {
      return fileOwner;
   }

   public void setFileOwner(Boolean value) {
      this.fileOwner = value;
   }
}
