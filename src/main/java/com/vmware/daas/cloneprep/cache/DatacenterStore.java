/*
 * Caches datacenters by moid, storing each datacenter's vmFolder as a String attribute and passing
 * every other property to the inherited handleParentProperty. handleObject keeps one CPDatacenter
 * per moid and updates it in place. getDatacenter fetches through refreshObject only on a miss.
 * getAllDatacenters lists only datacenters already in moidCache.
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

public class DatacenterStore extends ObjectStore {
   /**
    * This field is declared above the static block further down, so it is initialized before that
    * block fills it; moving the block above the field would make it run on a null map.
    */
   private static final Map<String, DC_PROPS> BASIC_PROPS_MAP = new SafeConcurrentHashMap<>();

   private enum DC_PROPS {
      /**
       * The vmFolder value is converted with Util.MOID_TRANSFORM and stored as a String under the
       * vmFolder attribute.
       */
      VM_FOLDER("vmFolder", String.class, "vmFolder", Util.MOID_TRANSFORM)
      ;

      private String val;
      private Class<?> clazz;
      private String propName;
      private Util.Transformable<Object, ?> trans;

      private DC_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.trans = tr;
      }
   }

   DatacenterStore(CacheManager cm) {
      super(cm);
   }

   private final Map<String, CPDatacenter> moidCache = new SafeConcurrentHashMap<>();

   @Override
   protected String getType() {
      return MoType.DATACENTER.toString();
   }

   static {
      for (DC_PROPS prop : DC_PROPS.values()) {
         BASIC_PROPS_MAP.put(prop.val, prop);
      }
   }

   @Override
   protected Collection<String> getBasicPropsList() {
      return BASIC_PROPS_MAP.keySet();
   }

   @Override
   protected CPDatacenter handleObject(ObjectContent obj) {
      ManagedObjectReference mor = obj.getObj();

      CPDatacenter dcCO = null;

      // 1. Setup the data
      moidCache.putIfAbsent(mor.getValue(), new CPDatacenter(this, mor.getValue()));
      // putIfAbsent leaves an existing CPDatacenter in place, so this read returns the instance
      // other callers already hold.
      dcCO = moidCache.get(mor.getValue());

      // If the map has no entry after the insertion, nothing is written and the caller receives
      // null.
      if (dcCO == null) {
         log.error("CPDatacenter object ID is null");
         return null;
      }

      // 2. Update the attributes
      for (DynamicProperty dcProp : obj.getPropSet()) {
         // 3. Walk the list and set the attributes
         if (BASIC_PROPS_MAP.containsKey(dcProp.getName())) {
            DC_PROPS prop = BASIC_PROPS_MAP.get(dcProp.getName());
            // Matched property paths are transformed and written into the basic data under the
            // entry's propName and class.
            setAttribute(dcCO.basic, prop.propName, prop.clazz, prop.trans.transform(dcProp.getVal()));
         } else {
            handleParentProperty(dcCO, dcProp);
         }
      }

      return dcCO;
   }

   public CPDatacenter getDatacenter(String dcMoid) throws CPVcSubsystemException, CPVcException {
      CPDatacenter dcCO = moidCache.get(dcMoid);
      if (dcCO == null) {
         dcCO = refreshObject(dcMoid, false);
      }
      return dcCO;
   }

   @Override
   public CPDatacenter refreshObject(String moid, boolean extended) throws CPVcSubsystemException, CPVcException {
      // The moid is turned into a datacenter reference for the inherited overload; the cast throws
      // if another type comes back.
      return (CPDatacenter) refreshObject(MoType.DATACENTER.getMoRef(moid), extended);
   }

   public List<CPDatacenter> getAllDatacenters() throws CPVcSubsystemException, CPVcException {
      // Returns a copy, so later changes to the cache do not alter the returned list.
      return new ArrayList<>(moidCache.values());
   }
}
