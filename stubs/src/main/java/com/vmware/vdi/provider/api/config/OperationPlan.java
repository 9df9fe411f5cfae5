// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.config;

import com.vmware.vdi.provider.api.enums.OperationalCapabilityAttributes;

import java.util.Map;

/** How a provider carries out one operational capability, given as attributes. */
public class OperationPlan {
   private final Map<OperationalCapabilityAttributes, Object> attributes;

   public OperationPlan(Map<OperationalCapabilityAttributes, Object> attributes) {
      this.attributes = attributes;
   }

   public Map<OperationalCapabilityAttributes, Object> getAttributes() {
      return attributes;
   }
}
