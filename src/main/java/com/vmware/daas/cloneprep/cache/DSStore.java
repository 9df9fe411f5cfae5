/*
 * Caches datastores by moid and maps summary, type and host-mount properties onto each cached
 * CPDatastore. handleObject keeps one instance per moid and fills it from an ObjectContent.
 * Properties named in BASIC_PROPS_MAP are transformed and stored, and all others go to the
 * inherited handleParentProperty. getDatastore fetches on a cache miss. The bulk getters read only
 * what moidCache already holds, so they report datastores handled earlier and start no lookup of
 * their own.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.SafeConcurrentHashMap;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vim25hic.ArrayOfDatastoreHostMount;
import com.vmware.vim25hic.DatastoreHostMount;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DSStore extends ObjectStore {
   public DSStore(CacheManager cm) {
      super(cm);
   }

   private final Map<String, CPDatastore> moidCache = new SafeConcurrentHashMap<>();
   private static final Map<String, DS_PROPS> BASIC_PROPS_MAP = new SafeConcurrentHashMap<>();

   static {
      for (DS_PROPS prop : DS_PROPS.values()) {
         BASIC_PROPS_MAP.put(prop.val, prop);
      }
   }

   private enum DS_PROPS {
      MULTIPLE_HOST_ACCESS("summary.multipleHostAccess", Boolean.class, "multipleHostAccess"),
      /**
       * summary.capacity and summary.freeSpace use NO_TRANSFORM, so the server's Long value is
       * stored unchanged under these attribute names.
       */
      CAPACITY("summary.capacity", Long.class, "capacityInGB"),
      FREE_SPACE("summary.freeSpace", Long.class, "freeSpaceInGB"),
      TYPE("summary.type", String.class, "type"),
      HOST("host", String[].class, "hosts", new Util.Transformable<Object, String[]>() {
         @Override
         public String[] transform(Object param) {
            // The host property must be an ArrayOfDatastoreHostMount, otherwise this cast throws
            // ClassCastException.
            ArrayOfDatastoreHostMount hostMountArray = (ArrayOfDatastoreHostMount) param;
            List<DatastoreHostMount> dsHostMounts = hostMountArray.getDatastoreHostMount();
            // Unlike an empty list, which yields a zero-length array, a null mount list makes the
            // hosts attribute null.
            if (dsHostMounts == null)
               return null;

            int i = 0;
            String[] hosts = new String[dsHostMounts.size()];
            for (DatastoreHostMount dsHostMount : dsHostMounts) {
               // Each mount's key reference contributes only its value, so two mounts on hosts
               // "host-1" and "host-2" give {"host-1", "host-2"}.
               hosts[i++] = dsHostMount.getKey().getValue();
            }
            return hosts;
         }
      });

      private String val;
      private Class<?> clazz;
      private String propName;
      private Util.Transformable<Object, ?> trans;

      DS_PROPS(String val, Class<?> clazz, String propName) {
         this(val, clazz, propName, Util.NO_TRANSFORM);
      }

      DS_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.trans = tr;
      }
   }

   @Override
   protected String getType() {
      return MoType.DATASTORE.toString();
   }

   @Override
   protected Collection<String> getBasicPropsList() {
      return BASIC_PROPS_MAP.keySet();
   }

   @Override
   protected CPDatastore handleObject(ObjectContent obj) {
      ManagedObjectReference mor = obj.getObj();

      CPDatastore dsCO = null;

      // 1. Setup the data
      moidCache.putIfAbsent(mor.getValue(), new CPDatastore(this, mor.getValue()));
      // putIfAbsent keeps an existing instance, so callers holding it see the refreshed
      // attributes; the new CPDatastore is discarded when the moid is already cached.
      dsCO = moidCache.get(mor.getValue());

      if (dsCO == null) {
         log.error("CPDatastore object ID is null");
         return null;
      }

      // 2. Update the attributes
      for (DynamicProperty dProp : obj.getPropSet()) {
         // 3. Walk the list and set the attributes
         if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {
            DS_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
            // setAttribute receives the transformed value, its declared class and the target
            // attribute name, e.g. "summary.type" is stored as the String attribute type.
            setAttribute(dsCO.basic, prop.propName, prop.clazz, prop.trans.transform(dProp.getVal()));
         } else {
            handleParentProperty(dsCO, dProp);
         }
      }
      // The guard avoids building the toString text when debug logging is off.
      if (log.isDebugEnabled()) {
         log.debug("After refresh stats " + dsCO.toString());
      }
      return dsCO;
   }

   @Override
   public CPDatastore refreshObject(String moid, boolean extended) throws CPVcSubsystemException, CPVcException {
      return (CPDatastore) refreshObject(MoType.DATASTORE.getMoRef(moid), extended);
   }

   public CPDatastore getDatastore(String dsMoid) throws CPVcSubsystemException, CPVcException {
      CPDatastore dsCO = moidCache.get(dsMoid);
      if (dsCO == null) {
         // Only a cache miss contacts the server, through refreshObject with extended set to
         // false.
         dsCO = refreshObject(dsMoid, false);
      }
      return dsCO;
   }

   public List<CPDatastore> getAllDatastores() throws CPVcSubsystemException, CPVcException {
      Set<String> moids = getAllDatastoreMoids();
      List<CPDatastore> datastores = new ArrayList<>();
      // Every moid comes from moidCache, so getDatastore normally returns the cached instance here
      // without a refresh.
      for (String moid : moids) {
         datastores.add(getDatastore(moid));
      }
      return datastores;
   }

   public List<CPDatastore> getDatastoresByDatacenter(String dcMoid) throws CPVcSubsystemException, CPVcException {
      List<CPDatastore> ret = new ArrayList<>();
      for (CPDatastore ds : moidCache.values()) {
         // StringUtils.equals is null-safe: a null dcMoid matches datastores whose datacenter moid
         // is also null.
         if (StringUtils.equals(dcMoid, ds.getDataCenterMoid())) {
            ret.add(ds);
         }
      }
      return ret;
   }

   public Set<String> getAllDatastoreMoids() throws CPVcSubsystemException, CPVcException {
      return moidCache.keySet();
   }
}
