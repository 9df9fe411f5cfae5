// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class VirtualHardware {

   protected List<VirtualDevice> device;

   public List<VirtualDevice> getDevice() {
      if (device == null) {
         device = new ArrayList<>();
      }
      return device;
   }
}
