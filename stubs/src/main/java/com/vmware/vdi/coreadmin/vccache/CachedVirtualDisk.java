// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.coreadmin.vccache;

public class CachedVirtualDisk {

   public static CachedVirtualDisk get(String arg0, String arg1) { return null; }
   public Object getFileName() { return null; }
   public Object getCapacityInKB() { return null; }
   public Object getDiskFiles() { return null; }
   public String getDatastoreMoid() { return null; }
   public Object getKey() { return null; }
}
