// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class HostGraphicsInfo {

   protected String graphicsType;
   protected long memorySizeInKB;
   protected List<ManagedObjectReference> vm;

   public String getGraphicsType() {
      return graphicsType;
   }

   public void setGraphicsType(String value) {
      this.graphicsType = value;
   }

   public long getMemorySizeInKB() {
      return memorySizeInKB;
   }

   public void setMemorySizeInKB(long value) {
      this.memorySizeInKB = value;
   }

   public List<ManagedObjectReference> getVm() {
      if (vm == null) {
         vm = new ArrayList<>();
      }
      return vm;
   }
}
