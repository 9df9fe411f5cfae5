// Stand-in for the host service's reconfiguration notices (no registry serves it): written from its callers.
package net.propero.workspace.windowsinfrastructure.tomcatservice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the clients the host service tells of configuration changes.
 */
public class TomcatWorkItem {
   private static final List<IReconfigureNotification> CLIENTS = new CopyOnWriteArrayList<>();

   public static void AddClient(IReconfigureNotification client) {
      CLIENTS.add(client);
   }
}
