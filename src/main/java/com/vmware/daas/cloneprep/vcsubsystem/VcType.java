/*
 * Value holders for VC objects, plus PoolHostDatastoreMap, which works out which hosts and
 * datastores each resource pool can reach. getPropertyFilterSpec builds one property-collector
 * request. For each pool it reads the owner, follows the owner to its hosts, and reads each host's
 * datastores. The object contents returned for that spec go to constructPoolMap. It regroups them,
 * whatever order they arrive in, into a map keyed by pool, then by host, then by datastore ids.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.vim25hic.ArrayOfManagedObjectReference;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.ObjectSpec;
import com.vmware.vim25hic.PropertyFilterSpec;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.TraversalSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Small value types the VC subsystem hands back.
 */
public class VcType {

   /**
    * A managed object's id and type. Both are null when nothing was found.
    */
   public static class MOR {
      private final String moId;
      private final String type;

      public MOR(final String moId, final String type) {
         this.moId = moId;
         this.type = type;
      }

      public String getMoId() {
         return moId;
      }

      public String getType() {
         return type;
      }
   }

   public static class Datastore {
      private final String moId;
      private final IVcSubsystem vc;

      public Datastore(final String moId, final IVcSubsystem vc) {
         this.moId = moId;
         this.vc = vc;
      }

      public String getMoId() {
         return moId;
      }

      public IVcSubsystem getVcSubsystem() {
         return vc;
      }
   }

   public static enum FileType {
      File,
      Directory
   }

   /**
    * A file found on a datastore.
    */
   public static class DatastoreFile {
      private final String dcMoId;
      private final Datastore datastore;
      private final String path;
      private final FileType type;

      public DatastoreFile(final String dcMoId, final Datastore datastore, final String path, final FileType type) {
         this.dcMoId = dcMoId;
         this.datastore = datastore;
         this.path = path;
         this.type = type;
      }

      public String getDcMoId() {
         return dcMoId;
      }

      public Datastore getDatastore() {
         return datastore;
      }

      public String getPath() {
         return path;
      }

      public FileType getType() {
         return type;
      }
   }

   /**
    * The files of one virtual disk: the base disk first, then its deltas.
    */
   public static class DiskLayout {
      private final int key;
      private final String[] diskFile;

      public DiskLayout(final int key, final String[] diskFile) {
         this.key = key;
         this.diskFile = diskFile;
      }

      public int getKey() {
         return key;
      }

      public String[] getDiskFile() {
         return diskFile;
      }
   }

   public static class VmFileLayout {
      private final String[] configFile;
      private final DiskLayout[] disk;

      public VmFileLayout(final String[] configFile, final DiskLayout[] disk) {
         this.configFile = configFile;
         this.disk = disk;
      }

      public String[] getConfigFile() {
         return configFile;
      }

      public DiskLayout[] getDisk() {
         return disk;
      }
   }

   /**
    * For each resource pool, the hosts of the compute resource that owns it, and the datastores
    * each host sees.
    */
   public static class PoolHostDatastoreMap {
      /**
       * Names of the two traversal specs; each must be unique within one filter spec.
       */
      private static final String TRAVERSE_OWNER = "poolToOwner";
      private static final String TRAVERSE_HOST = "ownerToHost";

      /**
       * Pool moId to a map from host moId to that host's datastore moIds. A pool appears here only
       * if its owner came back as a managed object reference.
       */
      private final Map<String, Map<String, List<String>>> poolMap = new HashMap<>();

      /**
       * Returns null for a pool that is not in the map, and an empty map for a pool whose owner
       * reported no hosts.
       */
      public Map<String, List<String>> getHostDatastores(final String poolMoId) {
         return poolMap.get(poolMoId);
      }

      /**
       * Reads each pool's owner, the owner's hosts and each host's datastores in one call.
       */
      public static PropertyFilterSpec getPropertyFilterSpec(final Collection<String> poolMoIds) {
         TraversalSpec toHost = new TraversalSpec();
         toHost.setName(TRAVERSE_HOST);
         toHost.setType("ComputeResource");
         toHost.setPath("host");
         toHost.setSkip(false);

         // toHost is nested inside toOwner, so the collector walks pool, then owner, then hosts.
         // Skip false on both makes the owner and hosts themselves report their listed properties;
         // with skip true, their host and datastore lists would not come back.
         TraversalSpec toOwner = new TraversalSpec();
         toOwner.setName(TRAVERSE_OWNER);
         toOwner.setType("ResourcePool");
         toOwner.setPath("owner");
         toOwner.setSkip(false);
         toOwner.getSelectSet().add(toHost);

         PropertyFilterSpec spec = new PropertyFilterSpec();
         // One property spec per object type along the path, and each reads a single property.
         spec.getPropSet().add(propertySpec("ResourcePool", "owner"));
         spec.getPropSet().add(propertySpec("ComputeResource", "host"));
         spec.getPropSet().add(propertySpec("HostSystem", "datastore"));
         // Every pool gets its own object spec sharing the same traversal; an empty collection
         // yields a spec with no objects.
         for (String poolMoId : poolMoIds) {
            ObjectSpec os = new ObjectSpec();
            os.setObj(MoType.RESOURCE_POOL.getMoRef(poolMoId));
            os.setSkip(false);
            os.getSelectSet().add(toOwner);
            spec.getObjectSet().add(os);
         }
         return spec;
      }

      private static PropertySpec propertySpec(final String type, final String path) {
         PropertySpec ps = new PropertySpec();
         ps.setType(type);
         ps.setAll(false);
         ps.getPathSet().add(path);
         return ps;
      }

      /**
       * Two passes. The first files each returned property by its name under the returning
       * object's moId. The second joins them. Example: resgroup-1 has owner domain-c7, domain-c7
       * has hosts [host-10, host-11], and host-10 has datastores [ds-1]. The result for resgroup-1
       * is {host-10: [ds-1], host-11: []}.
       */
      public static PoolHostDatastoreMap constructPoolMap(final ObjectContent[] objs, final IVcSubsystem vc) {
         Map<String, String> poolOwner = new HashMap<>();
         Map<String, List<String>> ownerHosts = new HashMap<>();
         Map<String, List<String>> hostDatastores = new HashMap<>();
         if (objs != null) {
            for (ObjectContent oc : objs) {
               // Keys are bare moId values without the type; the property name alone decides which
               // map an entry goes to.
               String moId = oc.getObj().getValue();
               for (DynamicProperty dp : oc.getPropSet()) {
                  Object val = dp.getVal();
                  if ("owner".equals(dp.getName()) && val instanceof ManagedObjectReference) {
                     poolOwner.put(moId, ((ManagedObjectReference) val).getValue());
                  } else if ("host".equals(dp.getName())) {
                     // A host or datastore value that is not an array of references is stored as
                     // an empty list.
                     ownerHosts.put(moId, moIds(val));
                  } else if ("datastore".equals(dp.getName())) {
                     hostDatastores.put(moId, moIds(val));
                  }
               }
            }
         }
         PoolHostDatastoreMap ret = new PoolHostDatastoreMap();
         // Pools are driven from poolOwner, so a pool whose owner property was missing gets no
         // entry at all.
         for (Map.Entry<String, String> e : poolOwner.entrySet()) {
            Map<String, List<String>> hosts = new HashMap<>();
            List<String> hostMoIds = ownerHosts.get(e.getValue());
            if (hostMoIds != null) {
               for (String hostMoId : hostMoIds) {
                  List<String> ds = hostDatastores.get(hostMoId);
                  // A host with no datastore entry gets a fresh empty list. Pools that share an
                  // owner share the same datastore list instances.
                  hosts.put(hostMoId, ds == null ? new ArrayList<>() : ds);
               }
            }
            ret.poolMap.put(e.getKey(), hosts);
         }
         return ret;
      }

      /**
       * Returns an empty list for null or any value that is not an array of references, keeping
       * the order the array gives.
       */
      private static List<String> moIds(final Object val) {
         List<String> ret = new ArrayList<>();
         if (val instanceof ArrayOfManagedObjectReference) {
            for (ManagedObjectReference mor : ((ArrayOfManagedObjectReference) val).getManagedObjectReference()) {
               ret.add(mor.getValue());
            }
         }
         return ret;
      }
   }
}
