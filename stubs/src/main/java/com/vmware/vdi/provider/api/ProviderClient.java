// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api;

import com.vmware.vdi.provider.api.capabilities.ProviderCapability;
import com.vmware.vdi.provider.api.operations.DiscoveryOperations;
import com.vmware.vdi.provider.api.operations.ProviderOperations;
import com.vmware.vdi.provider.api.operations.VmOperations;

/** A signed-in connection to one provider. */
public interface ProviderClient {
   ProviderCapability getCapability();

   Operations operations();

   void close();

   interface Operations {
      VmOperations vmOperations();

      DiscoveryOperations discovery();

      ProviderOperations providerOperations();
   }
}
