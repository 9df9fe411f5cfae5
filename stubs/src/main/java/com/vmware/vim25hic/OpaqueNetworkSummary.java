// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class OpaqueNetworkSummary extends NetworkSummary {

   protected String opaqueNetworkId;
   protected String opaqueNetworkType;

   public String getOpaqueNetworkId() {
      return opaqueNetworkId;
   }

   public void setOpaqueNetworkId(String value) {
      this.opaqueNetworkId = value;
   }

   public String getOpaqueNetworkType() {
      return opaqueNetworkType;
   }

   public void setOpaqueNetworkType(String value) {
      this.opaqueNetworkType = value;
   }
}
