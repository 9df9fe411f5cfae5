// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vdi.coreadmin.vccache.CachedComputeResource;
import com.vmware.vdi.coreadmin.vccache.CachedDatacenter;
import com.vmware.vdi.coreadmin.vccache.CachedDatastore;
import com.vmware.vdi.coreadmin.vccache.CachedHostSystem;
import com.vmware.vdi.coreadmin.vccache.CachedVirtualDisk;
import com.vmware.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.vmware.vdi.coreadmin.vccache.NotInCacheException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The cached inventory of one VC server, found by object id or by inventory path. */
public class VcCachingManager {
   private static final Map<String, VcCachingManager> MANAGERS = new ConcurrentHashMap<>();

   private final String vcGuid;

   public VcCachingManager(String vcGuid) {
      this.vcGuid = vcGuid;
   }

   public static VcCachingManager getInstance(String vcGuid) {
      return MANAGERS.computeIfAbsent(vcGuid, VcCachingManager::new);
   }

   /** The ids of the cached datacenters, or null when the VC server is not cached. */
   public List<String> getDatacenterMoids() {
      return find(() -> CachedDatacenter.getMoids(vcGuid));
   }

   /** The ids of the cached hosts, none when the VC server is not cached. */
   public List<String> getComputeResoruceMoids() {
      List<String> moids = find(() -> CachedHostSystem.getMoids(vcGuid));
      return moids == null ? new ArrayList<>() : moids;
   }

   /** The cached datacenter, or null when the cache has none with this id; likewise below. */
   public CachedDatacenter getDatacenter(String moid) {
      return find(() -> CachedDatacenter.get(vcGuid, moid));
   }

   public CachedDatastore getDatastore(String moid) {
      return find(() -> CachedDatastore.get(vcGuid, moid));
   }

   public CachedHostSystem getHostSystem(String moid) {
      return find(() -> CachedHostSystem.get(vcGuid, moid));
   }

   public CachedVirtualMachine getVirtualMachine(String moid) {
      return find(() -> CachedVirtualMachine.get(vcGuid, moid));
   }

   public CachedVirtualDisk getVirtualDisk(String id) {
      return find(() -> CachedVirtualDisk.get(vcGuid, id));
   }

   /** The datastore whose datacenter path plus name is the path. */
   public CachedDatastore getDatastoreByPath(String path) {
      List<String> moids = find(() -> CachedDatastore.getMoids(vcGuid));
      for (String moid : moids == null ? new ArrayList<String>() : moids) {
         CachedDatastore ds = getDatastore(moid);
         CachedDatacenter dc = ds == null ? null : getDatacenterByDatastore(ds);
         if (dc != null && path.equals(dc.getFullVcPath() + "/" + ds.getSummaryName())) {
            return ds;
         }
      }
      return null;
   }

   public CachedDatacenter getDatacenterByDatastore(CachedDatastore datastore) {
      return getDatacenterByDatastoreMoid(datastore.getMoid());
   }

   public CachedDatacenter getDatacenterByDatastoreMoid(String datastoreMoid) {
      List<String> moids = getDatacenterMoids();
      for (String moid : moids == null ? new ArrayList<String>() : moids) {
         CachedDatacenter dc = getDatacenter(moid);
         if (dc != null && dc.getDatastoreMoids() != null && dc.getDatastoreMoids().contains(datastoreMoid)) {
            return dc;
         }
      }
      return null;
   }

   /** The cache keeps VMs and hosts by id only, so no path lookup finds one. */
   public CachedVirtualMachine getVirtualMachineByPath(String path) {
      return null;
   }

   /** The hosts and clusters that mount the datastore; the cache records no mounts. */
   public List<CachedComputeResource> getComputeResourceByDatastore(CachedDatastore datastore) {
      return new ArrayList<>();
   }

   public CachedComputeResource getComputeResourceByDatastorePath(String path) {
      return null;
   }

   public CachedComputeResource getComputeResourceBySdrsClusterPath(String path) {
      return null;
   }

   private interface Lookup<T> {
      T get() throws NotInCacheException;
   }

   private static <T> T find(Lookup<T> lookup) {
      try {
         return lookup.get();
      } catch (NotInCacheException e) {
         return null;
      }
   }
}
