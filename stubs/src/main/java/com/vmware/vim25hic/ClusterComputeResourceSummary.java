// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class ClusterComputeResourceSummary extends ComputeResourceSummary {

   protected ClusterDasAdmissionControlInfo admissionControlInfo;
   protected ClusterUsageSummary usageSummary;

   public ClusterDasAdmissionControlInfo getAdmissionControlInfo() {
      return admissionControlInfo;
   }

   public void setAdmissionControlInfo(ClusterDasAdmissionControlInfo value) {
      this.admissionControlInfo = value;
   }

   public ClusterUsageSummary getUsageSummary() {
      return usageSummary;
   }

   public void setUsageSummary(ClusterUsageSummary value) {
      this.usageSummary = value;
   }
}
