// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ClusterConfigSpecEx {

   protected ClusterDasConfigInfo dasConfig;
   protected List<ClusterDasVmConfigSpec> dasVmConfigSpec;
   protected List<ClusterDrsVmConfigSpec> drsVmConfigSpec;

   public ClusterDasConfigInfo getDasConfig() {
      return dasConfig;
   }

   public void setDasConfig(ClusterDasConfigInfo value) {
      this.dasConfig = value;
   }

   public List<ClusterDasVmConfigSpec> getDasVmConfigSpec() {
      if (dasVmConfigSpec == null) {
         dasVmConfigSpec = new ArrayList<>();
      }
      return dasVmConfigSpec;
   }

   public List<ClusterDrsVmConfigSpec> getDrsVmConfigSpec() {
      if (drsVmConfigSpec == null) {
         drsVmConfigSpec = new ArrayList<>();
      }
      return drsVmConfigSpec;
   }
}
