// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.linkedmode.data;

import com.vmware.vdi.linkedmode.data.GlobalMapping.HomeSiteMapping;
import java.util.List;

public class TopologyManager {

   public Pod getCurrentPod() { return null; }
   public List<GlobalMapping.HomeSiteMapping> getHomeSiteAssignments(List<String> arg0, String arg1) { return null; }
}
