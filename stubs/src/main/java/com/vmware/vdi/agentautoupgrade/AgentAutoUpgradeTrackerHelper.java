// Stand-in for the product's agent upgrade tracker (no registry serves it): written from its callers.
package com.vmware.vdi.agentautoupgrade;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The machines taking part in a running agent upgrade. */
public class AgentAutoUpgradeTrackerHelper {
   private static final AgentAutoUpgradeTrackerHelper INSTANCE = new AgentAutoUpgradeTrackerHelper();

   private final Set<String> upgradingMachines = ConcurrentHashMap.newKeySet();

   public static AgentAutoUpgradeTrackerHelper getInstance() {
      return INSTANCE;
   }

   public boolean isMachinePartOfExistingUpgrade(String machineDn) {
      return upgradingMachines.contains(machineDn);
   }
}
