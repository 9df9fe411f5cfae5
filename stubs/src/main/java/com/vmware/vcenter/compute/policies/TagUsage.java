// Stand-in for the vapi compute policy service (no registry serves it): written from its callers.
package com.vmware.vcenter.compute.policies;

import com.vmware.vapi.bindings.Service;

import java.util.List;

public interface TagUsage extends Service {
   /** Lists the tags that policies use, filtered by the spec. */
   List<TagUsageTypes.Summary> list(TagUsageTypes.FilterSpec filterSpec);
}
