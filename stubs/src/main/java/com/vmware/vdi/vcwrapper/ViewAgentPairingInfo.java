// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vdi.coreadmin.vccache.CachedVirtualMachine;

/** How a VM's agent is paired with the connection servers, as the VM's VC settings record it. */
public class ViewAgentPairingInfo {

   public enum PairingState {
      UNPAIRED, PAIRING, PAIRED;
   }

   private final PairingState pairingState;
   private final String configuredByBrokers;
   private final String attemptedTheftByBrokers;

   /** A VM whose VC settings record no pairing. */
   public ViewAgentPairingInfo(CachedVirtualMachine vm) {
      this.pairingState = null;
      this.configuredByBrokers = null;
      this.attemptedTheftByBrokers = null;
   }

   public PairingState getPairingState() {
      return pairingState;
   }

   public String getConfiguredByBrokers() {
      return configuredByBrokers;
   }

   public String getAttemptedTheftByBrokers() {
      return attemptedTheftByBrokers;
   }
}
