/*
 * Supplies the ServerUtil subclass for NetworkProxyConfiguration detail objects. The constructor
 * takes no arguments and passes that class literal to the superclass.
 */
package com.vmware.vdi.vlsi.server.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.NetworkProxyConfiguration;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the NetworkProxyConfiguration data objects onto the directory through their entity definitions.
 */
public class NetworkProxyConfigurationUtil {
   public static class NetworkProxyConfigurationDetailUtil extends ServerUtil<NetworkProxyConfiguration.NetworkProxyConfigurationDetail> {
      public NetworkProxyConfigurationDetailUtil() {
         super(NetworkProxyConfiguration.NetworkProxyConfigurationDetail.class);
      }
   }
}
