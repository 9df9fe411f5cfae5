/*
 * Caches datastore clusters by moid as an ObjectStore for the datastore-cluster type.
 * BASIC_PROPS_MAP ties each requested property path to a DS_CLUSTER_PROPS entry that names the
 * target attribute, its class and a transform. getBasicPropsList exposes those paths. handleObject
 * applies an ObjectContent's property set to one shared cached instance per moid.
 * getDatastoreCluster answers from moidCache and calls refreshObject only on a miss, so the cache
 * fills lazily.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.SafeConcurrentHashMap;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vim25hic.ArrayOfManagedObjectReference;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class DSClusterStore extends ObjectStore {
   DSClusterStore(CacheManager cm) {
      super(cm);
   }

   /**
    * Keyed by the managed object's value, so repeated handling of one moid updates the same
    * CPDatastoreCluster in place instead of replacing it.
    */
   private final Map<String, CPDatastoreCluster> moidCache = new SafeConcurrentHashMap<>();
   private static final Map<String, DS_CLUSTER_PROPS> BASIC_PROPS_MAP = new SafeConcurrentHashMap<>();

   static {
      // This block runs after BASIC_PROPS_MAP exists because the field is declared above it; keys
      // are vSphere property paths, e.g. "childEntity" maps to DATASTORE_MOID.
      for (DS_CLUSTER_PROPS prop : DS_CLUSTER_PROPS.values()) {
         BASIC_PROPS_MAP.put(prop.val, prop);
      }
   }

   private enum DS_CLUSTER_PROPS {
      DATASTORE_MOID("childEntity", String[].class, "datastoreMoids", new Util.Transformable<Object, String[]>() {
         @Override
         public String[] transform(Object param) {
            // The value must be an ArrayOfManagedObjectReference, otherwise this cast throws
            // ClassCastException.
            ArrayOfManagedObjectReference datastoreArray = (ArrayOfManagedObjectReference) param;
            List<ManagedObjectReference> datastores = datastoreArray.getManagedObjectReference();
            // A null or empty child list gives an empty array, so this transform never passes null
            // to setAttribute.
            if (datastores == null || datastores.isEmpty()) {
               return new String[0];
            }

            int i = 0;
            String[] datastoreMoids = new String[datastores.size()];
            for (ManagedObjectReference datastore : datastores) {
               // Only each reference's value is kept, in list order, e.g. children "datastore-1"
               // and "datastore-2" become {"datastore-1", "datastore-2"}.
               datastoreMoids[i++] = datastore.getValue();
            }
            return datastoreMoids;
         }
      });

      private String val;
      private Class<?> clazz;
      private String propName;
      private Util.Transformable<Object, ?> trans;

      DS_CLUSTER_PROPS(String val, Class<?> clazz, String propName) {
         this(val, clazz, propName, Util.NO_TRANSFORM);
      }

      DS_CLUSTER_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.trans = tr;
      }
   }

   @Override
   protected String getType() {
      return MoType.DATASTORE_CLUSTER.toString();
   }

   @Override
   protected Collection<String> getBasicPropsList() {
      return BASIC_PROPS_MAP.keySet();
   }

   @Override
   protected CPDatastoreCluster handleObject(ObjectContent obj) {
      ManagedObjectReference mor = obj.getObj();

      CPDatastoreCluster dsClusterCO = null;

      // 1. Setup the data
      moidCache.putIfAbsent(mor.getValue(), new CPDatastoreCluster(this, mor.getValue()));
      // The putIfAbsent above keeps any instance already cached and drops the freshly built one,
      // so this read returns whichever instance the map holds.
      dsClusterCO = moidCache.get(mor.getValue());

      if (dsClusterCO == null) {
         log.error("CPDatastoreCluster object ID is null");
         return null;
      }

      // 2. Update the attributes
      for (DynamicProperty dProp : obj.getPropSet()) {
         // 3. Walk the list and set the attributes
         if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {
            DS_CLUSTER_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
            // The raw value goes through the entry's transform and is stored under propName as the
            // declared class, e.g. childEntity lands in datastoreMoids as String[].
            setAttribute(dsClusterCO.basic, prop.propName, prop.clazz, prop.trans.transform(dProp.getVal()));
         } else {
            handleParentProperty(dsClusterCO, dProp);
         }
      }

      return dsClusterCO;
   }

   public CPDatastoreCluster getDatastoreCluster(String dsClusterMoid) throws CPVcSubsystemException, CPVcException {
      CPDatastoreCluster dsClusterCO = moidCache.get(dsClusterMoid);
      if (dsClusterCO == null) {
         dsClusterCO = refreshObject(dsClusterMoid, false);
      }
      return dsClusterCO;
   }

   @Override
   public CPDatastoreCluster refreshObject(String moid, boolean extended) throws CPVcSubsystemException, CPVcException {
      // The moid is wrapped in a datastore-cluster reference for the inherited overload; the cast
      // throws if that call returns another type.
      return (CPDatastoreCluster) refreshObject(MoType.DATASTORE_CLUSTER.getMoRef(moid), extended);
   }
}
