// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class CryptoManagerKmipClusterStatus {

   protected KeyProviderId clusterId;
   protected String managementType;
   protected ManagedEntityStatus overallStatus;
   protected List<CryptoManagerKmipServerStatus> servers;

   public KeyProviderId getClusterId() {
      return clusterId;
   }

   public void setClusterId(KeyProviderId value) {
      this.clusterId = value;
   }

   public String getManagementType() {
      return managementType;
   }

   public void setManagementType(String value) {
      this.managementType = value;
   }

   public ManagedEntityStatus getOverallStatus() {
      return overallStatus;
   }

   public void setOverallStatus(ManagedEntityStatus value) {
      this.overallStatus = value;
   }

   public List<CryptoManagerKmipServerStatus> getServers() {
      if (servers == null) {
         servers = new ArrayList<>();
      }
      return servers;
   }
}
