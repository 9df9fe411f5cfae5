// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.coreadmin.vccache;

import java.util.List;

public class CachedDatacenter {

   public static CachedDatacenter get(String arg0, String arg1) { return null; }
   public String getFullVcPath() { return null; }
   public static List<String> getMoids(String arg0) { return null; }
   public List<String> getDatastoreMoids() { return null; }
}
