/*
 * Caches snapshot objects by moid and fills their device lists from property-collector results.
 * getBasicPropertySpec turns the SS_PROPS paths into a PropertySpec for the snapshot type and
 * remembers them in ssPathSet, which getBasicPathSet then returns. As a result, getBasicPathSet
 * yields null until getBasicPropertySpec has run once. handleObject reuses or creates the
 * CPSnapshot for a moid and applies each property, and getSnapshot goes to the server only on a
 * cache miss.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.SafeConcurrentHashMap;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vim25hic.ArrayOfVirtualDevice;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.VirtualDevice;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SnapshotStore extends ObjectStore {
   public SnapshotStore(CacheManager cm) {
      super(cm);
   }

   private final Map<String, CPSnapshot> moidCache = new SafeConcurrentHashMap<>();
   private static final Map<String, SS_PROPS> BASIC_PROPS_MAP = new SafeConcurrentHashMap<>();
   /**
    * Set as a side effect of getBasicPropertySpec and overwritten on each spec build; later
    * getBasicPathSet calls return it.
    */
   private String[] ssPathSet;

   static {
      for (SS_PROPS prop: SS_PROPS.values()) {
         BASIC_PROPS_MAP.put(prop.val, prop);
      }
   }

   /**
    * The single basic property is the device list under config.hardware.device, stored as the
    * devices attribute.
    */
   private static enum SS_PROPS {
      DEVICES("config.hardware.device", VirtualDevice[].class, "devices",
         new Util.Transformable<Object, VirtualDevice[]>() {
            @Override
            public VirtualDevice[] transform(Object param) {
               // The raw value arrives as the ArrayOfVirtualDevice wrapper, and its list is copied
               // into a plain array. For example, three devices give a VirtualDevice[3], and an
               // empty list gives a zero-length array.
               ArrayOfVirtualDevice deviceArray = (ArrayOfVirtualDevice) param;
               return deviceArray.getVirtualDevice().toArray(new VirtualDevice[0]);
            }
         });

      private String val;
      private Class<?> clazz;
      private String propName;
      private Util.Transformable<Object, ?> trans;

      private SS_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.trans = tr;
      }
   }

   @Override
   protected String getType() {
      return MoType.SNAPSHOT.toString();
   }

   @Override
   protected Collection<String> getBasicPropsList() {
      return BASIC_PROPS_MAP.keySet();
   }

   @Override
   protected PropertySpec getBasicPropertySpec() {
      List<String> propsList = new LinkedList<>();
      propsList.addAll(getBasicPropsList());
      ssPathSet = propsList.toArray(new String[propsList.size()]);

      PropertySpec ps = new PropertySpec();
      // With all set to false, the property collector returns only the listed paths, not every
      // property of the snapshot.
      ps.setAll(Boolean.FALSE);
      ps.setType(getType());
      ps.getPathSet().addAll(Arrays.asList(ssPathSet));

      return ps;
   }

   @Override
   protected String[] getBasicPathSet() {
      return ssPathSet;
   }

   @Override
   protected CPSnapshot handleObject(ObjectContent obj) {
      ManagedObjectReference mor = obj.getObj();
      CPSnapshot ssCO = null;

      // Create and add to cache if not present yet
      moidCache.putIfAbsent(mor.getValue(), new CPSnapshot(this, mor.getValue()));

      // Returns the instance that ended up stored by putIfAbsent, so a later result for the same
      // moid updates the object created first.
      ssCO = moidCache.get(mor.getValue());
      if (ssCO == null) {
         log.error("CPSnapshot object ID is null");
         return null;
      }

      // A config.hardware.device property is converted into the devices array on ssCO.basic; other
      // paths go to handleParentProperty.
      for (DynamicProperty dProp: obj.getPropSet()) {
         if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {
            SS_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
            setAttribute(ssCO.basic, prop.propName, prop.clazz, prop.trans.transform(dProp.getVal()));
         } else {
            handleParentProperty(ssCO, dProp);
         }
      }

      return ssCO;
   }

   @Override
   public CPSnapshot refreshObject(String moid, boolean extended) throws CPVcSubsystemException, CPVcException {
      return (CPSnapshot) refreshObject(MoType.SNAPSHOT.getMoRef(moid), extended);
   }

   public CPSnapshot getSnapshot(String ssMoid) throws CPVcSubsystemException, CPVcException {
      // Only a miss reaches the server through refreshObject; a hit is returned unchanged.
      CPSnapshot ssCO = moidCache.get(ssMoid);
      if (ssCO == null) {
         ssCO = refreshObject(ssMoid, false);
      }
      return ssCO;
   }
}
