// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class NetIpConfigInfo {

   protected List<NetIpConfigInfoIpAddress> ipAddress;

   public List<NetIpConfigInfoIpAddress> getIpAddress() {
      if (ipAddress == null) {
         ipAddress = new ArrayList<>();
      }
      return ipAddress;
   }
}
