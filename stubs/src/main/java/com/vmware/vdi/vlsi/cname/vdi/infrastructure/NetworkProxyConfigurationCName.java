// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.NetworkProxyConfiguration;
import com.vmware.vdi.vlsi.cname.CName;

public class NetworkProxyConfigurationCName {
   public static class NetworkProxyConfigurationDetailCName extends CName<NetworkProxyConfiguration.NetworkProxyConfigurationDetail> {
      public final CName<Boolean> networkAutoProxy;
      public final CName<String> networkProxyHostname;
      public final CName<String> networkProxyPassword;
      public final CName<Integer> networkProxyPort;
      public final CName<String> networkProxyUsername;

      public NetworkProxyConfigurationDetailCName() {
         this("");
      }

      public NetworkProxyConfigurationDetailCName(String prefix) {
         super(prefix);
         this.networkAutoProxy = new CName<>(child("networkAutoProxy"));
         this.networkProxyHostname = new CName<>(child("networkProxyHostname"));
         this.networkProxyPassword = new CName<>(child("networkProxyPassword"));
         this.networkProxyPort = new CName<>(child("networkProxyPort"));
         this.networkProxyUsername = new CName<>(child("networkProxyUsername"));
      }
   }
}
