// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfHostGraphicsInfo {

   protected List<HostGraphicsInfo> hostGraphicsInfo;

   public List<HostGraphicsInfo> getHostGraphicsInfo() {
      if (hostGraphicsInfo == null) {
         hostGraphicsInfo = new ArrayList<>();
      }
      return hostGraphicsInfo;
   }
}
