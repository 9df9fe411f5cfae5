// Stand-in for the product's VC inventory cache (no registry serves it): keeps what the VC server reports; written from its callers.
package com.vmware.vdi.coreadmin.vccache;

import java.util.List;

/** A virtual disk of a VC server. */
public class CachedVirtualDisk {
   private static final VcCache<CachedVirtualDisk> CACHE = new VcCache<>("CachedVirtualDisk", (inventory, node) -> new CachedVirtualDisk(), "VirtualDisk");

   private int key;
   private String fileName;
   private String datastoreMoid;
   private long capacityInKB;
   private List<String> diskFiles;

   public static CachedVirtualDisk get(String vc, String moid) throws NotInCacheException {
      return CACHE.get(vc, moid);
   }

   public int getKey() {
      return key;
   }

   public String getFileName() {
      return fileName;
   }

   public String getDatastoreMoid() {
      return datastoreMoid;
   }

   public long getCapacityInKB() {
      return capacityInKB;
   }

   public List<String> getDiskFiles() {
      return diskFiles;
   }
}
