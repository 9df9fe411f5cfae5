// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.vcwrapper;

public class ViewAgentPairingInfo {

   public Object getPairingState() { return null; }
   public String getConfiguredByBrokers() { return null; }
   public String getAttemptedTheftByBrokers() { return null; }
}
