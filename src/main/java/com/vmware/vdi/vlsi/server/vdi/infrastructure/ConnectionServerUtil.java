/*
 * Supplies the ServerUtil subclass for ConnectionServer info objects; the no-argument constructor
 * binds it to that class literal.
 */
package com.vmware.vdi.vlsi.server.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.ConnectionServer;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the ConnectionServer data objects onto the directory through their entity definitions.
 */
public class ConnectionServerUtil {
   public static class ConnectionServerInfoUtil extends ServerUtil<ConnectionServer.ConnectionServerInfo> {
      public ConnectionServerInfoUtil() {
         super(ConnectionServer.ConnectionServerInfo.class);
      }
   }
}
