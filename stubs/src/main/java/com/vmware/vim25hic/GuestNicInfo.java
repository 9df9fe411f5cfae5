// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class GuestNicInfo {

   protected String network;
   protected NetIpConfigInfo ipConfig;

   public String getNetwork() {
      return network;
   }

   public void setNetwork(String value) {
      this.network = value;
   }

   public NetIpConfigInfo getIpConfig() {
      return ipConfig;
   }

   public void setIpConfig(NetIpConfigInfo value) {
      this.ipConfig = value;
   }
}
