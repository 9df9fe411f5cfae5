// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineSnapshotInfo {

   protected List<VirtualMachineSnapshotTree> rootSnapshotList;

   public List<VirtualMachineSnapshotTree> getRootSnapshotList() {
      if (rootSnapshotList == null) {
         rootSnapshotList = new ArrayList<>();
      }
      return rootSnapshotList;
   }
}
