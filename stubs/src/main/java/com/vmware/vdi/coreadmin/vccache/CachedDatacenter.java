// Stand-in for the product's VC inventory cache (no registry serves it): keeps what the VC server reports; written from its callers.
package com.vmware.vdi.coreadmin.vccache;

import com.vmware.vdi.adamwrapper.exceptions.VCObjectNotFoundException;
import com.vmware.vdi.vcwrapper.InventoryNode;
import com.vmware.vdi.vcwrapper.VcInventory;
import java.util.ArrayList;

import java.util.List;

/** A datacenter of a VC server. */
public class CachedDatacenter {
   private static final VcCache<CachedDatacenter> CACHE = new VcCache<>("CachedDatacenter", CachedDatacenter::new, "Datacenter");

   private String fullVcPath;
   private List<String> datastoreMoids;

   CachedDatacenter(VcInventory inventory, InventoryNode node) {
      fullVcPath = node.getPath();
      datastoreMoids = new ArrayList<>();
      try {
         for (InventoryNode ds : inventory.collect(node.getPath(), "Datastore")) {
            if (!datastoreMoids.contains(ds.getId())) {
               datastoreMoids.add(ds.getId());
            }
         }
      } catch (VCObjectNotFoundException e) {
         // the datacenter is gone: it holds no datastores
      }
   }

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
