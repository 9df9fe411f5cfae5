// Stand-in for the vapi binding type (no registry serves it): written from its callers.
package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ApiProvider;

/**
 * Creates service stubs that send their calls to one api provider.
 */
public class StubFactory {
   private final ApiProvider apiProvider;

   public StubFactory(ApiProvider apiProvider) {
      this.apiProvider = apiProvider;
   }

   /**
    * Here the provider builds the stub itself, not vapi's generated stub classes.
    */
   public <T extends Service> T createStub(Class<T> serviceType, StubConfiguration config) {
      return apiProvider.createStub(serviceType, config);
   }
}
