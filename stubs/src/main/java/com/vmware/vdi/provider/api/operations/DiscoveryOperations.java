// Stand-in for the provider API type (no registry serves it): written from its callers.
package com.vmware.vdi.provider.api.operations;

import com.vmware.vdi.provider.api.model.response.VmInfo;
import com.vmware.vdi.provider.api.query.Page;
import com.vmware.vdi.provider.api.query.ResourceQuery;

public interface DiscoveryOperations {
   Page<VmInfo> listVMs(ResourceQuery query);
}
