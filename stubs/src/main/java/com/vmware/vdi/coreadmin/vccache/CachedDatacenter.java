// Stand-in for the product's VC inventory cache (no registry serves it): keeps what the VC server reports; written from its callers.
package com.vmware.vdi.coreadmin.vccache;

import java.util.List;

/** A datacenter of a VC server. */
public class CachedDatacenter {
   private static final VcCache<CachedDatacenter> CACHE = new VcCache<>("CachedDatacenter");

   private String fullVcPath;
   private List<String> datastoreMoids;

   public static CachedDatacenter get(String vc, String moid) throws NotInCacheException {
      return CACHE.get(vc, moid);
   }

   public static List<String> getMoids(String vc) throws NotInCacheException {
      return CACHE.getMoids(vc);
   }

   public String getFullVcPath() {
      return fullVcPath;
   }

   public List<String> getDatastoreMoids() {
      return datastoreMoids;
   }
}
