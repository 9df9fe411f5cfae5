// Stand-in for the product's VC inventory cache (no registry serves it): keeps what the VC server reports; written from its callers.
package com.vmware.vdi.coreadmin.vccache;

import com.vmware.vdi.vcwrapper.InventoryDatastoreNode;
import com.vmware.vdi.vcwrapper.InventoryNode;
import com.vmware.vdi.vcwrapper.VcInventory;

import java.util.List;

/** A datastore of a VC server. */
public class CachedDatastore {
   private static final VcCache<CachedDatastore> CACHE = new VcCache<>("CachedDatastore", CachedDatastore::new, "Datastore");

   private String moid;
   private String summaryName;
   private String summaryType;
   private String summaryUrl;
   private Boolean summaryAccessible;
   private long summaryCapacity;
   private long summaryFreeSpace;

   CachedDatastore(VcInventory inventory, InventoryNode node) {
      InventoryDatastoreNode ds = (InventoryDatastoreNode) node;
      moid = ds.getId();
      summaryName = ds.getName();
      summaryType = ds.getFileType();
      summaryUrl = ds.getUrl();
      // Every datastore reads as accessible in this stub, while vSphere's datastore summary marks
      // one inaccessible when it cannot be reached.
      summaryAccessible = true;
      summaryCapacity = ds.getCapacity();
      summaryFreeSpace = ds.getFreeSpace();
   }

   public static CachedDatastore get(String vc, String moid) throws NotInCacheException {
      return CACHE.get(vc, moid);
   }

   public static List<String> getMoids(String vc) throws NotInCacheException {
      return CACHE.getMoids(vc);
   }

   public String getMoid() {
      return moid;
   }

   public String getSummaryName() {
      return summaryName;
   }

   public String getSummaryType() {
      return summaryType;
   }

   public String getSummaryUrl() {
      return summaryUrl;
   }

   public Boolean getSummaryAccessible() {
      return summaryAccessible;
   }

   public long getSummaryCapacity() {
      return summaryCapacity;
   }

   public long getSummaryFreeSpace() {
      return summaryFreeSpace;
   }
}
