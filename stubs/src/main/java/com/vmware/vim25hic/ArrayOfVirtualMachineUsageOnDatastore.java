// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfVirtualMachineUsageOnDatastore {

   protected List<VirtualMachineUsageOnDatastore> virtualMachineUsageOnDatastore;

   public List<VirtualMachineUsageOnDatastore> getVirtualMachineUsageOnDatastore() {
      if (virtualMachineUsageOnDatastore == null) {
         virtualMachineUsageOnDatastore = new ArrayList<>();
      }
      return virtualMachineUsageOnDatastore;
   }
}
