// Stand-in for the VC client library's subsystem base (no registry serves it): written from its callers.
package com.vmware.daas.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.daas.vimclient.VimClientConnection;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds the configuration and the live connection of one VC subsystem, and opens, checks and
 * closes that connection for its subclass.
 */
public abstract class VcSubsystemLifecycle {

   protected final Object padLock = new Object();
   protected final AtomicLong vcInvocationCount = new AtomicLong();
   protected final VimClientConfig vimConfig;
   protected VimClientConnection vimConnection;

   /**
    * Uses the given connection, or one for the configuration when none is given, and opens it
    * when it is not open yet.
    */
   protected VcSubsystemLifecycle(VimClientConfig config, VimClientConnection connection)
         throws CPVcConnectionException {
      this.vimConfig = config;
      this.vimConnection = connection != null && connection.isConnected() ? connection
            : connect(config, connection);
   }

   private static VimClientConnection connect(VimClientConfig config, VimClientConnection given)
         throws CPVcConnectionException {
      VimClientConnection connection = given != null ? given : new VimClientConnection(config);
      try {
         connection.connect();
      } catch (Exception e) {
         throw new CPVcConnectionException("Cannot connect to the VC server.", config.getServiceUrl(),
               config.getUsername(), e);
      }
      return connection;
   }

   public abstract void shutdown();

   public VimClientConnection getConnection() {
      synchronized (padLock) {
         return vimConnection;
      }
   }

   protected void checkVcConnection() throws CPVcConnectionException {
      if (vimConnection == null || !vimConnection.isConnected()) {
         throw new CPVcConnectionException("Not connected to the VC server.", vimConfig.getServiceUrl(),
               vimConfig.getUsername(), null);
      }
   }

   protected void disconnect() {
      synchronized (padLock) {
         if (vimConnection != null) {
            vimConnection.disconnect();
         }
      }
   }

   protected void reconnect() throws CPVcConnectionException {
      synchronized (padLock) {
         vimConnection = connect(vimConfig, null);
      }
   }
}
