/*
 * Caches distributed port groups and lets callers find them by moid or by port-group key.
 * getBasicPropsList asks only for properties whose compatibility level the VC version reports as
 * supported. handleObject fills a CPDvsPortGroup from the property set, then asks the cache
 * manager for its free-port count. Only after that does it register the object in moidCache and
 * map its port-group key to its moid. getDvsPortGroup uses that key map to translate keys before
 * the moid lookup.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.SafeConcurrentHashMap;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.vimclient.Version;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DvsPortGroupStore extends ObjectStore {
   private static final CPLogger logger = new CPLogger(DvsPortGroupStore.class);

   private final static Map<String, PG_PROPS> BASIC_PROPS_MAP = new SafeConcurrentHashMap<>();

   private enum PG_PROPS {
      DVS_MOID("config.distributedVirtualSwitch", String.class, "dvsMoid",
            Util.MOID_TRANSFORM),
      NUM_PORTS("config.numPorts", Integer.class, "numPorts", Util.NO_TRANSFORM),
      AUTO_EXPAND("config.autoExpand", Boolean.class, "isAutoExpand", Util.NO_TRANSFORM),
      PORT_GROUP_KEY("key", String.class, "portGroupKey", Util.NO_TRANSFORM),
      BINDING_TYPE("config.type", CPDvsPortGroup.BindingType.class, "bindingType",
            new Util.Transformable<Object, CPDvsPortGroup.BindingType>() {
               @Override
               public CPDvsPortGroup.BindingType transform(Object type) {
                  // The config.type string is converted through
                  // CPDvsPortGroup.BindingType.getBindingType; a non-String value makes the cast
                  // throw.
                  return CPDvsPortGroup.BindingType.getBindingType((String) type);
               }
            }),
      /**
       * BACKING_TYPE carries the VC70 compatibility level; entries built with four arguments get
       * COMPAT.NONE.
       */
      BACKING_TYPE("config.backingType", String.class, "backingType", Util.NO_TRANSFORM, Version.COMPAT.VC70);

      private String val;
      private Class<?> clazz;
      private String propName;
      private Util.Transformable<Object, ?> trans;
      Version.COMPAT compat;

      PG_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr) {
         this(val, clazz, propName, tr, Version.COMPAT.NONE);
      }

      PG_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr,
            Version.COMPAT compat) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.trans = tr;
         this.compat = compat;
      }
   }

   private final Map<String, CPDvsPortGroup> moidCache = new SafeConcurrentHashMap<>();
   /**
    * Maps a port-group key to its moid; it is filled only by handleObject, so a key can be
    * resolved only after its group has been handled once.
    */
   private final Map<String, String> portGroupKeyMoidMap = new SafeConcurrentHashMap<>();

   static {
      for (PG_PROPS prop : PG_PROPS.values())
         BASIC_PROPS_MAP.put(prop.val, prop);
   }

   /**
    * Creates the store.
    *
    * @param cm
    *           The parent cache manager of this ObjectStore instance.
    */
   public DvsPortGroupStore(CacheManager cm) {
      super(cm);
   }

   @Override
   protected Collection<String> getBasicPropsList() {
      // The list is rebuilt on every call from cm.getVcVersion(), so a property path is requested
      // only when isCompatible accepts its compat value.
      return BASIC_PROPS_MAP.entrySet().stream()
            .filter(e -> cm.getVcVersion().isCompatible(e.getValue().compat))
            .map(e -> e.getKey()).collect(Collectors.toList());
   }

   public CPDvsPortGroup getDvsPortGroup(String pgMoid) throws CPVcSubsystemException,
         CPVcException {
      CPDvsPortGroup pgCO = null;

      // The argument may be a port-group key or a moid: a known key is replaced by its moid, and
      // anything else is used unchanged.
      String moId = portGroupKeyMoidMap.get(pgMoid);
      if (moId != null) {
         pgMoid = moId;
      }
      pgCO = moidCache.get(pgMoid);
      if (pgCO == null) {
         // On a miss, refreshObject loads the group; an unknown key is then treated as a moid.
         pgCO = (CPDvsPortGroup) refreshObject(pgMoid, false);
      }

      return pgCO;
   }

   @Override
   protected String getType() {
      return MoType.DVS_PORT_GROUP.toString();
   }

   @Override
   protected CachedObject handleObject(ObjectContent obj) {
      ManagedObjectReference mor = obj.getObj();
      CPDvsPortGroup pgCO = null;

      // Cache isn't pre-initialized, so have get/create/put on the first pass.
      pgCO = moidCache.get(mor.getValue());
      if (pgCO == null) {
         pgCO = new CPDvsPortGroup(this, mor.getValue());
      }
      for (DynamicProperty dProp : obj.getPropSet()) {
         // Walk the list and set the attributes
         if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {
            PG_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
            setAttribute(pgCO.basic, prop.propName, prop.clazz, prop.trans.transform(dProp.getVal()));
         } else {
            handleParentProperty(pgCO, dProp);
         }
      }

      // Get the number of free ports available on the DVS port group.
      try {
         // The dvs moid and port-group key must already be set from the property set, which is why
         // this call follows the loop.
         pgCO.setNumFreePorts(cm.getDvsFreePorts(pgCO.getDvsMoid(), pgCO.getPortGroupKey()));
      } catch (CPVcException e) {
         // Only CPVcException is caught: the failure is logged and numFreePorts keeps its previous
         // value, so the object is still cached.
         logger.error("Failed to retrieve number of free ports for port group: {}", new Object[]{pgCO.getName()});
         logger.debug("Failed to retrieve number of free ports for port group, ", e);
      }
      // The put happens after all attributes are set, and the key mapping uses the freshly read
      // portGroupKey.
      moidCache.put(pgCO.getMoid(), pgCO);
      portGroupKeyMoidMap.put(pgCO.getPortGroupKey(), pgCO.getMoid());

      return pgCO;
   }

   @Override
   public CachedObject refreshObject(String moid, boolean extended) throws CPVcSubsystemException, CPVcException {
      CPDvsPortGroup pg = (CPDvsPortGroup) refreshObject(MoType.DVS_PORT_GROUP.getMoRef(moid), extended);
      // Logs the name and the free-port count that handleObject just set.
      log.info("After Cache refresh for DvsPortGroup {}, number of free ports = {}",
            new Object[]{pg.getName(), Integer.valueOf(pg.getNumFreePorts())});
      return pg;
   }

   public List<CPDvsPortGroup> getDvsPortGroupByDatacenter(String dcMoid) throws CPVcSubsystemException, CPVcException {
      List<CPDvsPortGroup> ret = new ArrayList<>();
      for (CPDvsPortGroup pg : moidCache.values()) {
         // StringUtils.equals is null-safe: a null dcMoid matches groups whose datacenter moid is
         // also null.
         if (StringUtils.equals(dcMoid, pg.getDataCenterMoid())) {
            ret.add(pg);
         }
      }
      return ret;
   }

   public List<CPDvsPortGroup> getAllDvsPortGroups() throws CPVcSubsystemException, CPVcException {
      // Returns a copy of the cached values; no lookup is made for groups not yet handled.
      return new ArrayList<>(moidCache.values());
   }
}
