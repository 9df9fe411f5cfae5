// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.coreadmin.vccache;

public class CachedComputeResource {

   public static CachedComputeResource get(String arg0, String arg1) { return null; }
   public Object getName() { return null; }
   public String getFullVcPath() { return null; }
}
