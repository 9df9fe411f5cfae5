// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineFileLayoutSnapshotLayout {

   protected ManagedObjectReference key;
   protected List<String> snapshotFile;

   public ManagedObjectReference getKey() {
      return key;
   }

   public void setKey(ManagedObjectReference value) {
      this.key = value;
   }

   public List<String> getSnapshotFile() {
      if (snapshotFile == null) {
         snapshotFile = new ArrayList<>();
      }
      return snapshotFile;
   }
}
