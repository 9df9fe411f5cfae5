// Stand-in for the product's VC inventory cache (no registry serves it): keeps what the VC server reports; written from its callers.
package com.vmware.vdi.coreadmin.vccache;

/** A cluster or standalone host of a VC server. */
public class CachedComputeResource {
   private static final VcCache<CachedComputeResource> CACHE = new VcCache<>("CachedComputeResource");

   private String name;
   private String fullVcPath;

   public static CachedComputeResource get(String vc, String moid) throws NotInCacheException {
      return CACHE.get(vc, moid);
   }

   public String getName() {
      return name;
   }

   public String getFullVcPath() {
      return fullVcPath;
   }
}
