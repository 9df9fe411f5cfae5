// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class GuestListFileInfo {

   protected List<GuestFileInfo> files;

   public List<GuestFileInfo> getFiles() {
      if (files == null) {
         files = new ArrayList<>();
      }
      return files;
   }
}
