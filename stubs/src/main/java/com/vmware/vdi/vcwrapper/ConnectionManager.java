// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vdi.adamwrapper.exceptions.VCServerException;

/** Opens sessions with VC servers. */
public class ConnectionManager {
   private static final ConnectionManager INSTANCE = new ConnectionManager();

   public static ConnectionManager getInstance() {
      return INSTANCE;
   }

   /** A session for the user; a user or password that is missing is refused. */
   public Connection4 getConnection(String userName, String password, String serverName, int port, boolean useSsl)
         throws VCServerException {
      if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
         throw new VCServerException("Invalid credentials for " + serverName);
      }
      return new Connection4(serverName, port);
   }

   public Connection4 getConnection4(String userName, String password, String serverName, int port, boolean useSsl)
         throws VCServerException {
      return getConnection(userName, password, serverName, port, useSsl);
   }

   /** Checks that the server can be reached over TLS; the stand-in server is always reached. */
   public void validateSSLConnection(String serverName, int port) throws VCServerException {
      if (serverName == null || serverName.isEmpty()) {
         throw new VCServerException("No server name");
      }
   }
}
