// Stand-in for the vapi compute policy service (no registry serves it): written from its callers.
package com.vmware.vcenter.compute;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.Structure;

import java.util.List;

public interface Policies extends Service {
   List<PoliciesTypes.Summary> list();

   /** Takes the create spec of one capability and returns the new policy's id. */
   String create(Structure createSpec);
}
