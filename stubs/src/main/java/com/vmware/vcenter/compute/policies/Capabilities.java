// Stand-in for the vapi compute policy service (no registry serves it): written from its callers.
package com.vmware.vcenter.compute.policies;

import com.vmware.vapi.bindings.Service;

import java.util.List;

public interface Capabilities extends Service {
   List<CapabilitiesTypes.Summary> list();

   CapabilitiesTypes.Info get(String capability);
}
