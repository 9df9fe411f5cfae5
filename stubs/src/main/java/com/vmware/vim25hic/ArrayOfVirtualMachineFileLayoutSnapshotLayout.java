// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfVirtualMachineFileLayoutSnapshotLayout {

   protected List<VirtualMachineFileLayoutSnapshotLayout> virtualMachineFileLayoutSnapshotLayout;

   public List<VirtualMachineFileLayoutSnapshotLayout> getVirtualMachineFileLayoutSnapshotLayout() {
      if (virtualMachineFileLayoutSnapshotLayout == null) {
         virtualMachineFileLayoutSnapshotLayout = new ArrayList<>();
      }
      return virtualMachineFileLayoutSnapshotLayout;
   }
}
