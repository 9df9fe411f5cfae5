// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.coreadmin.vccache;

import java.util.List;

public class CachedDatastore {

   public static List<String> getMoids(String arg0) { return null; }
   public static CachedDatastore get(String arg0, String arg1) { return null; }
   public Boolean getSummaryAccessible() { return null; }
   public Object getSummaryCapacity() { return null; }
   public Object getSummaryFreeSpace() { return null; }
   public String getMoid() { return null; }
   public String getSummaryType() { return null; }
   public Object getSummaryName() { return null; }
}
