// Stand-in for the product's VC inventory cache (no registry serves it): keeps what the VC server reports; written from its callers.
package com.vmware.vdi.coreadmin.vccache;

import com.vmware.vdi.vcwrapper.InventoryNode;
import com.vmware.vdi.vcwrapper.VcInventory;

import java.util.List;

/** A cluster or standalone host of a VC server. */
public class CachedComputeResource {
   private static final VcCache<CachedComputeResource> CACHE = new VcCache<>("CachedComputeResource", CachedComputeResource::new, "ClusterComputeResource", "ComputeResource");

   private String name;
   private String fullVcPath;

   CachedComputeResource(VcInventory inventory, InventoryNode node) {
      name = node.getName();
      fullVcPath = node.getPath();
   }

   public static CachedComputeResource get(String vc, String moid) throws NotInCacheException {
      return CACHE.get(vc, moid);
   }

   public static List<String> getMoids(String vc) throws NotInCacheException {
      return CACHE.getMoids(vc);
   }

   public String getName() {
      return name;
   }

   public String getFullVcPath() {
      return fullVcPath;
   }
}
