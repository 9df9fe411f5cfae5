// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineCreateChildSpec {

   protected VirtualMachineRelocateSpec location;
   protected boolean persistent;
   protected List<OptionValue> configParams;

   public VirtualMachineRelocateSpec getLocation() {
      return location;
   }

   public void setLocation(VirtualMachineRelocateSpec value) {
      this.location = value;
   }

   public boolean isPersistent() {
      return persistent;
   }

   public void setPersistent(boolean value) {
      this.persistent = value;
   }

   public List<OptionValue> getConfigParams() {
      if (configParams == null) {
         configParams = new ArrayList<>();
      }
      return configParams;
   }
}
