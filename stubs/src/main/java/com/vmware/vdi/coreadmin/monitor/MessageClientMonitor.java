// Stand-in for the product's health monitor (no registry serves it): the monitored servers are hosts; written from its callers.
package com.vmware.vdi.coreadmin.monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The states the message clients report; none reports to this stand-in. */
public class MessageClientMonitor {
   private static final List<MessageClientHealthInfo> CLIENTS = new CopyOnWriteArrayList<>();

   public static List<MessageClientHealthInfo> getAllMessageClientInfo() {
      return new ArrayList<>(CLIENTS);
   }
}
