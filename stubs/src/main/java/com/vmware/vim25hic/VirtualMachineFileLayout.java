// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineFileLayout {

   protected List<String> configFile;
   protected List<VirtualMachineFileLayoutDiskLayout> disk;

   public List<String> getConfigFile() {
      if (configFile == null) {
         configFile = new ArrayList<>();
      }
      return configFile;
   }

   public List<VirtualMachineFileLayoutDiskLayout> getDisk() {
      if (disk == null) {
         disk = new ArrayList<>();
      }
      return disk;
   }
}
