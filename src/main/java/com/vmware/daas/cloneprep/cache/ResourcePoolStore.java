/*
 * Caches resource pools by moid and builds them from property-collector results. handleObject
 * reuses the cached CPResourcePool for the moid or creates one, then applies each property through
 * the RP_PROPS table or handleParentProperty. Only after that does it store the pool, so a new
 * pool enters the cache already populated. getResourcePool falls back to refreshObject on a miss;
 * the datacenter and cluster queries scan only cached pools.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.SafeConcurrentHashMap;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ResourcePoolStore extends ObjectStore {
   public ResourcePoolStore(CacheManager cm) {
      super(cm);
   }
   private final Map<String, CPResourcePool> moidCache = new SafeConcurrentHashMap<>();
   /**
    * Path-to-constant table filled by the static block. Static initializers run in textual order,
    * so the map exists before the block fills it.
    */
   private static final Map<String, RP_PROPS> BASIC_PROPS_MAP = new SafeConcurrentHashMap<>();

   static {
      for (RP_PROPS prop: RP_PROPS.values()) {
         BASIC_PROPS_MAP.put(prop.val, prop);
      }
   }

   /**
    * Only owner is a basic property. Its value goes through Util.MOID_TRANSFORM and is stored as
    * the owner attribute, which getResourcePoolsInCluster compares against a cluster moid.
    */
   private static enum RP_PROPS {
      RP_OWNER("owner", String.class, "owner", Util.MOID_TRANSFORM);

      private String val;
      private Class<?> clazz;
      private String propName;
      private Util.Transformable<Object, ?> trans;

      private RP_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.trans = tr;
      }
   }

   @Override
   protected String getType() {
      return MoType.RESOURCE_POOL.toString();
   }

   @Override
   protected Collection<String> getBasicPropsList() {
      return BASIC_PROPS_MAP.keySet();
   }

   @Override
   protected CPResourcePool handleObject(ObjectContent obj) {
      ManagedObjectReference mor = obj.getObj();
      // An existing entry is updated in place. A new pool is created here but is not cached until
      // its properties have been set.
      CPResourcePool rpCO = moidCache.get(mor.getValue());

      if (rpCO == null) {
         rpCO = new CPResourcePool(this, mor.getValue());
      }

      for (DynamicProperty dProp: obj.getPropSet()) {
         if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {
            RP_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
            setAttribute(rpCO.basic, prop.propName, prop.clazz,
               prop.trans.transform(dProp.getVal()));
         } else {
            handleParentProperty(rpCO, dProp);
         }
      }
      // put replaces any entry for that key; for a reused pool it stores the same instance again.
      moidCache.put(rpCO.getMoid(), rpCO);
      return rpCO;
   }

   @Override
   public CPResourcePool refreshObject(String moid, boolean extended)
      throws CPVcSubsystemException, CPVcException {
      // Builds a resource-pool managed object reference from the moid and narrows the inherited
      // overload's result to CPResourcePool.
      return (CPResourcePool) refreshObject(MoType.RESOURCE_POOL.getMoRef(moid), extended);
   }

   public List<CPResourcePool> getResourcePoolsInDatacenter(String dcMoid) {
      List<CPResourcePool> ret = new ArrayList<>();
      for (CPResourcePool rp : moidCache.values()) {
         // A null dcMoid matches pools whose datacenter moid is also null, because
         // StringUtils.equals treats two nulls as equal.
         if (StringUtils.equals(dcMoid, rp.getDataCenterMoid())) {
            ret.add(rp);
         }
      }
      return ret;
   }

   public Set<CPResourcePool> getResourcePoolsInCluster(String clusterMoid) {
      // Streams the cached pools, keeps those whose owner equals clusterMoid using the null-safe
      // StringUtils.equals, and collects them into a new set. Pools not yet loaded are missing
      // from the result.
      return moidCache.entrySet().stream().map(me -> me.getValue())
         .filter(rp -> StringUtils.equals(clusterMoid, rp.getOwner())).collect(Collectors.toSet());
   }

   public CPResourcePool getResourcePool(String rpMoid) throws CPVcSubsystemException, CPVcException {
      // A cache hit skips the server entirely.
      CPResourcePool rpCO = moidCache.get(rpMoid);
      if (rpCO == null) {
         rpCO = refreshObject(rpMoid, false);
      }
      return rpCO;
   }
}
