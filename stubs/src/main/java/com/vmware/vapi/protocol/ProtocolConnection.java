// Stand-in for the vapi runtime type (no registry serves it): written from its callers.
package com.vmware.vapi.protocol;

import com.vmware.vapi.core.ApiProvider;

public interface ProtocolConnection {
   ApiProvider getApiProvider();
}
