// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineFileLayoutDiskLayout {

   protected int key;
   protected List<String> diskFile;

   public int getKey() {
      return key;
   }

   public void setKey(int value) {
      this.key = value;
   }

   public List<String> getDiskFile() {
      if (diskFile == null) {
         diskFile = new ArrayList<>();
      }
      return diskFile;
   }
}
