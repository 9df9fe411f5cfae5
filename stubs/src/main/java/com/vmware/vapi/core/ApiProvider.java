// Stand-in for the vapi runtime type (no registry serves it): written from its callers.
package com.vmware.vapi.core;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;

/**
 * The far end of a protocol connection: it serves the calls of the stubs built on it.
 */
public interface ApiProvider {
   <T extends Service> T createStub(Class<T> serviceType, StubConfiguration config);
}
