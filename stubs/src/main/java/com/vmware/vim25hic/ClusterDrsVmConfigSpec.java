// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class ClusterDrsVmConfigSpec extends ArrayUpdateSpec {

   protected ClusterDrsVmConfigInfo info;

   public ClusterDrsVmConfigInfo getInfo() {
      return info;
   }

   public void setInfo(ClusterDrsVmConfigInfo value) {
      this.info = value;
   }
}
