// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCObjectNotFoundException;
import com.vmware.vdi.adamwrapper.exceptions.VCServerException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.coreadmin.monitor.VCMonitor;
import com.vmware.vdi.coreadmin.vccache.CachedComputeResource;
import com.vmware.vdi.coreadmin.vccache.CachedDatacenter;
import com.vmware.vdi.coreadmin.vccache.CachedDatastore;
import com.vmware.vdi.coreadmin.vccache.CachedHostSystem;
import com.vmware.vdi.coreadmin.vccache.CachedVirtualDisk;
import com.vmware.vdi.coreadmin.vccache.CachedVirtualMachine;
import com.vmware.vdi.coreadmin.vccache.NotInCacheException;
import com.vmware.vdi.tracker.TrackerManager;
import com.vmware.vdi.tracker.TrackerObject.NVP;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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

   /**
    * The VC cache of this connection server: each time they are read, publishes the VC servers of
    * the directory by id, with their address, version and instance id (tracker VcCacheTrackedVCs),
    * and what the cache holds of each: its datacenters, hosts, clusters and datastores (trackers
    * VcCacheDatacenters-, VcCacheHostSystems-, VcCacheComputeResources- and VcCacheDatastores-<VC id>).
    */
   public static void start() {
      TrackerManager.getInstance().publish(VcCachingManager::publish);
   }

   private static Map<String, Map<String, ?>> publish(String tracker) {
      Map<String, Map<String, ?>> objects = new LinkedHashMap<>();
      String vcGuid = tracker.substring(tracker.indexOf('-') + 1);
      VcCachingManager cache = new VcCachingManager(vcGuid);
      if (tracker.equals("VcCacheTrackedVCs")) {
         for (VC vc : VCMonitor.vcs()) {
            String instanceUuid = null;
            String version = null;
            try {
               instanceUuid = new VirtualCenter().getInstanceUuid(vc);
               version = new VirtualCenter().getVersion(vc);
            } catch (VCServerException e) {
               // a server not reached: its version is not known
            }
            objects.put(vc.getId(), TrackerManager.attributes("url", vc.getUrl(), "version", version, "instanceUuid",
                  instanceUuid, "objectGUID", vc.getId()));
         }
      } else if (tracker.startsWith("VcCacheDatacenters-")) {
         for (String moid : moids(() -> CachedDatacenter.getMoids(vcGuid))) {
            objects.put(moid, TrackerManager.attributes("datastoreMoids",
                  cache.getDatacenter(moid).getDatastoreMoids()));
         }
      } else if (tracker.startsWith("VcCacheHostSystems-")) {
         for (String moid : moids(() -> CachedHostSystem.getMoids(vcGuid))) {
            CachedHostSystem host = cache.getHostSystem(moid);
            InventoryNode parent = cache.node(host.getFullVcPath().substring(0, host.getFullVcPath().lastIndexOf('/')));
            objects.put(moid, TrackerManager.attributes("name", host.getName(), "configProductVersion",
                  ((InventoryHostNode) cache.node(host.getFullVcPath())).getHostVersion(),
                  "configSharedPassthruGpuTypes", host.getConfigSharedPassthruGpuTypes(),
                  "runtimeConnectionState", List.of(new NVP(host.getRuntimeConnectionState().name(), "")),
                  "parentTypeMoid", List.of(new NVP(parent.getMor().getType(), parent.getId()))));
         }
      } else if (tracker.startsWith("VcCacheComputeResources-")) {
         for (String moid : cache.getComputeResoruceMoids()) {
            objects.put(moid, TrackerManager.attributes("name", find(() -> CachedComputeResource.get(vcGuid, moid))
                  .getName()));
         }
      } else if (tracker.startsWith("VcCacheDatastores-")) {
         for (String moid : moids(() -> CachedDatastore.getMoids(vcGuid))) {
            CachedDatastore ds = cache.getDatastore(moid);
            objects.put(moid, TrackerManager.attributes("summaryName", ds.getSummaryName(), "summaryType",
                  ds.getSummaryType(), "summaryUrl", ds.getSummaryUrl(), "summaryAccessible",
                  ds.getSummaryAccessible() ? 1 : 0, "summaryCapacity", ds.getSummaryCapacity(), "summaryFreeSpace",
                  ds.getSummaryFreeSpace()));
         }
      } else {
         return null;
      }
      return objects;
   }

   /** The ids the lookup answers, none when the VC server is not cached. */
   private static List<String> moids(Lookup<List<String>> lookup) {
      List<String> moids = find(lookup);
      return moids == null ? new ArrayList<>() : moids;
   }

   /** The ids of the cached datacenters, or null when the VC server is not cached. */
   public List<String> getDatacenterMoids() {
      return find(() -> CachedDatacenter.getMoids(vcGuid));
   }

   /** The ids of the cached clusters and standalone hosts, none when the VC server is not cached. */
   public List<String> getComputeResoruceMoids() {
      return moids(() -> CachedComputeResource.getMoids(vcGuid));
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

   /** The datastore at the inventory path: the path of a host or cluster that mounts it plus its name. */
   public CachedDatastore getDatastoreByPath(String path) {
      InventoryNode node = node(path);
      return node == null || !"Datastore".equals(node.getMor().getType()) ? null : getDatastore(node.getId());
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

   public CachedVirtualMachine getVirtualMachineByPath(String path) {
      InventoryNode node = node(path);
      return node == null ? null : getVirtualMachine(node.getId());
   }

   /** The hosts and clusters that mount the datastore. */
   public List<CachedComputeResource> getComputeResourceByDatastore(CachedDatastore datastore) {
      List<CachedComputeResource> result = new ArrayList<>();
      VcInventory inventory = inventory();
      try {
         for (InventoryNode node : inventory == null ? new ArrayList<InventoryNode>()
               : inventory.collect(null, "Datastore")) {
            CachedComputeResource resource = node.getId().equals(datastore.getMoid())
                  ? getComputeResourceByDatastorePath(node.getPath()) : null;
            if (resource != null) {
               result.add(resource);
            }
         }
      } catch (VCObjectNotFoundException e) {
         // the server's tree has no root: no mounts
      }
      return result;
   }

   /** The host or cluster whose path is the datastore path's parent. */
   public CachedComputeResource getComputeResourceByDatastorePath(String path) {
      InventoryNode node = path == null || path.lastIndexOf('/') < 0 ? null
            : node(path.substring(0, path.lastIndexOf('/')));
      return node == null ? null : find(() -> CachedComputeResource.get(vcGuid, node.getId()));
   }

   /** The cache records no datastore clusters. */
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

   /** The inventory of the VC server of the directory's VC with this manager's id; null when there is none. */
   private VcInventory inventory() {
      try (VDIContext ctx = VDIContext.getDefaultContext()) {
         VC vc = AdamVCManager.getInstance().getById(ctx, vcGuid);
         return vc == null ? null : VcInventory.of(vc.getServerName());
      } catch (ADAMServerException e) {
         return null;
      }
   }

   private InventoryNode node(String path) {
      VcInventory inventory = inventory();
      try {
         return inventory == null ? null : inventory.find(path);
      } catch (VCObjectNotFoundException e) {
         return null;
      }
   }
}
