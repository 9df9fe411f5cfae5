// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ClusterConfigInfo {

   protected ClusterDasConfigInfo dasConfig;
   protected List<ClusterDasVmConfigInfo> dasVmConfig;
   protected List<ClusterDrsVmConfigInfo> drsVmConfig;

   public ClusterDasConfigInfo getDasConfig() {
      return dasConfig;
   }

   public void setDasConfig(ClusterDasConfigInfo value) {
      this.dasConfig = value;
   }

   public List<ClusterDasVmConfigInfo> getDasVmConfig() {
      if (dasVmConfig == null) {
         dasVmConfig = new ArrayList<>();
      }
      return dasVmConfig;
   }

   public List<ClusterDrsVmConfigInfo> getDrsVmConfig() {
      if (drsVmConfig == null) {
         drsVmConfig = new ArrayList<>();
      }
      return drsVmConfig;
   }
}
