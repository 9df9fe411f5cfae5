// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ClusterFailoverHostAdmissionControlInfo extends ClusterDasAdmissionControlInfo {

   protected List<ClusterFailoverHostAdmissionControlInfoHostStatus> hostStatus;

   public List<ClusterFailoverHostAdmissionControlInfoHostStatus> getHostStatus() {
      if (hostStatus == null) {
         hostStatus = new ArrayList<>();
      }
      return hostStatus;
   }
}
