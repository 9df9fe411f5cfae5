// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.capabilities;

import com.vmware.vdi.provider.api.config.OperationPlan;
import com.vmware.vdi.provider.api.enums.OperationalCapabilityType;

import java.util.Map;

/** The operational capabilities a provider supports, each with its plan. */
public class ProviderCapability {
   private final Map<OperationalCapabilityType, OperationPlan> operationalWorkflows;

   public ProviderCapability(Map<OperationalCapabilityType, OperationPlan> operationalWorkflows) {
      this.operationalWorkflows = operationalWorkflows;
   }

   public boolean isOperationalCapabilitySupported(OperationalCapabilityType type) {
      return operationalWorkflows.containsKey(type);
   }

   public Map<OperationalCapabilityType, OperationPlan> getOperationalWorkflows() {
      return operationalWorkflows;
   }
}
