// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfVirtualDevice {

   protected List<VirtualDevice> virtualDevice;

   public List<VirtualDevice> getVirtualDevice() {
      if (virtualDevice == null) {
         virtualDevice = new ArrayList<>();
      }
      return virtualDevice;
   }
}
