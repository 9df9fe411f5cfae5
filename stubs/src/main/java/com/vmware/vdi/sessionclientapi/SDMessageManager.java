// Stand-in for the product's session client (no registry serves it): the agents and sessions it reaches are hosts; written from its callers.
package com.vmware.vdi.sessionclientapi;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends messages to a machine's agent and waits for the answer, keyed by the machine's DN. No agent
 * is reachable from this stand-in, so every wait ends without an answer.
 */
public class SDMessageManager {
   private final String machineDn;
   private final long timeoutMillis;
   private final String poolDn;

   public SDMessageManager(String machineDn, long timeoutMillis, String poolDn) {
      this.machineDn = machineDn;
      this.timeoutMillis = timeoutMillis;
      this.poolDn = poolDn;
   }

   public Map<String, Object> getLogLevel(Map<String, Object> params) {
      return new HashMap<>();
   }

   public Map<String, Object> setLogLevel(Map<String, Object> params) {
      return new HashMap<>();
   }

   public void resetAnswer() {
   }
}
