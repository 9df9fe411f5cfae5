/*
 * Caches distributed virtual switches by moid and records only each switch's uuid as a basic
 * attribute. handleObject keeps one CPDvs per moid and updates it in place. Properties other than
 * uuid go to the inherited handleParentProperty. getDvs contacts the server through refreshObject
 * only when the moid is not cached yet.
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

import java.util.Collection;
import java.util.Map;

/**
 * Maintains information about the DVS objects of a VC server.
 */
public class DvsStore extends ObjectStore {
   /**
    * Declared before the static block, so it is initialized before that block registers the uuid
    * path.
    */
   private static final Map<String, DVS_PROPS> BASIC_PROPS_MAP = new SafeConcurrentHashMap<>();

   private enum DVS_PROPS {
      /**
       * The uuid property is stored unchanged as a String under the uuid attribute.
       */
      SWITCH_UUID("uuid", String.class, "uuid", Util.NO_TRANSFORM);

      private String val;
      private Class<?> clazz;
      private String propName;
      private Util.Transformable<Object, ?> trans;

      private DVS_PROPS(String val, Class<?> clazz, String propName,
            Util.Transformable<Object, ?> tr) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.trans = tr;
      }
   }

   private final Map<String, CPDvs> moidCache = new SafeConcurrentHashMap<>();

   static {
      for (DVS_PROPS prop : DVS_PROPS.values()) {
         BASIC_PROPS_MAP.put(prop.val, prop);
      }
   }

   public DvsStore(CacheManager cm) {
      super(cm);
   }

   @Override
   protected Collection<String> getBasicPropsList() {
      return BASIC_PROPS_MAP.keySet();
   }

   @Override
   protected String getType() {
      return MoType.DVS.toString();
   }

   public CPDvs getDvs(String dvsMoid) throws CPVcSubsystemException, CPVcException {
      CPDvs dvsCO = moidCache.get(dvsMoid);
      if (dvsCO == null) {
         // refreshObject with extended set to false fills the cache on a miss.
         dvsCO = (CPDvs) refreshObject(dvsMoid, false);
      }
      return dvsCO;
   }

   @Override
   protected CachedObject handleObject(ObjectContent obj) {
      ManagedObjectReference mor = obj.getObj();
      CPDvs dvsCO = null;

      // 1. Setup the data
      moidCache.putIfAbsent(mor.getValue(), new CPDvs(this, mor.getValue()));
      // putIfAbsent keeps an existing CPDvs, so a refresh updates the instance callers already
      // hold.
      dvsCO = moidCache.get(mor.getValue());

      // If the map holds no entry after the insertion, the property set is ignored and null is
      // returned.
      if (dvsCO == null) {
         log.error("CPDvs object ID is null");
         return null;
      }

      // 2. Update the attributes
      for (DynamicProperty dProp : obj.getPropSet()) {
         // 3. Walk the list and set the attributes
         if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {
            DVS_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
            // Only "uuid" matches here; its value is passed unchanged and stored as a String.
            setAttribute(dvsCO.basic, prop.propName, prop.clazz, prop.trans.transform(dProp.getVal()));
         } else {
            handleParentProperty(dvsCO, dProp);
         }
      }

      return dvsCO;
   }

   @Override
   public CachedObject refreshObject(String moid, boolean extended) throws CPVcSubsystemException, CPVcException {
      // The moid is wrapped as a DVS reference for the inherited overload; the cast throws if the
      // result is not a CPDvs.
      return (CPDvs) refreshObject(MoType.DVS.getMoRef(moid), extended);
   }
}
