// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class NetIpConfigInfoIpAddress {

   protected String ipAddress;
   protected String origin;

   public String getIpAddress() {
      return ipAddress;
   }

   public void setIpAddress(String value) {
      this.ipAddress = value;
   }

   public String getOrigin() {
      return origin;
   }

   public void setOrigin(String value) {
      this.origin = value;
   }
}
