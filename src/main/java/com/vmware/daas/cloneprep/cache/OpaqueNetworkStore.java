/*
 * Keeps a per-moid cache of opaque network objects and fills it from property-collector results.
 * handleObject reuses or creates the CPOpaqueNetwork for an ObjectContent's moid. It then sends
 * each returned property either through the ON_PROPS table, which converts the value and writes it
 * into the object's basic attributes, or to handleParentProperty. getOpaqueNetwork falls back to
 * refreshObject on a cache miss. The lookups by network id and by datacenter, and the all-networks
 * query, only scan what is already cached and never refresh.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.SafeConcurrentHashMap;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.NetworkSummary;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.OpaqueNetworkSummary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class OpaqueNetworkStore extends ObjectStore {
   private static final CPLogger logger = new CPLogger(OpaqueNetworkStore.class);

   /**
    * Each constant ties a server property path (val) to the attribute name written on the cached
    * object (propName), the type passed to setAttribute (clazz) and the converter applied to the
    * raw value (trans). Adding a constant is enough for its path to appear in getBasicPropsList
    * and be handled by handleObject.
    */
   private static enum ON_PROPS {
      NETWORK_ID("summary", CPOpaqueNetwork.OpaqueNetworkProps.class, "opaqueNetworkProps",
         new Util.Transformable<Object, CPOpaqueNetwork.OpaqueNetworkProps>() {
            @Override
            public CPOpaqueNetwork.OpaqueNetworkProps transform(Object param) {
               // The value is cast to NetworkSummary first, so a value of any other type throws
               // ClassCastException here; only the opaque subtype carries an id and a type.
               NetworkSummary networkSummary = (NetworkSummary) param;
               if (networkSummary instanceof OpaqueNetworkSummary) {
                  OpaqueNetworkSummary opaqueNetworkSummary = (OpaqueNetworkSummary) param;
                  return new CPOpaqueNetwork.OpaqueNetworkProps(opaqueNetworkSummary.getOpaqueNetworkId(), opaqueNetworkSummary.getOpaqueNetworkType());
               }
               // A summary that is not an OpaqueNetworkSummary yields null, and that null is what
               // handleObject passes to setAttribute for opaqueNetworkProps.
               return null;
            }
         }),
      /**
       * The vm property becomes the vms attribute; Set.class is the declared type handed to
       * setAttribute.
       */
      VMS("vm", Set.class, "vms", Util.MOR_SET_TRANSFORM);

      private String val;
      private Class<?> clazz;
      private String propName;
      private Util.Transformable<Object, ?> trans;

      private ON_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.trans = tr;
      }
   }

   /**
    * Keyed by property path, for example "summary" maps to NETWORK_ID. It is filled once in the
    * static block below and read by getBasicPropsList and handleObject.
    */
   private static final Map<String, ON_PROPS> BASIC_PROPS_MAP = new SafeConcurrentHashMap<>();

   static {
      for (ON_PROPS prop: ON_PROPS.values()) {
         BASIC_PROPS_MAP.put(prop.val, prop);
      }
   }

   /**
    * Maps each moid to its cached object. Entries are added by handleObject and read by every
    * getter; no code in this class removes them.
    */
   private final Map<String, CPOpaqueNetwork> moidCache = new SafeConcurrentHashMap<>();

   public OpaqueNetworkStore(CacheManager cm) {
      super(cm);
   }

   @Override
   protected Collection<String> getBasicPropsList() {
      // Returns the key set of BASIC_PROPS_MAP itself, here the two paths summary and vm.
      return BASIC_PROPS_MAP.keySet();
   }

   public CPOpaqueNetwork getOpaqueNetwork(String onMoid) throws CPVcSubsystemException, CPVcException {
      // A hit returns the cached object as it is, without contacting the server; only a miss
      // triggers refreshObject.
      CPOpaqueNetwork onCO = moidCache.get(onMoid);
      if (onCO == null) {
         onCO = (CPOpaqueNetwork) refreshObject(onMoid, false);
      }
      return onCO;
   }

   public CPOpaqueNetwork getOpaqueNetworkByNetworkId(String networkId) {
      // Null or empty ids are rejected before the scan. Only cached networks are searched, so one
      // never loaded by handleObject gives null. With several matches, the first in map iteration
      // order is returned.
      Assert.notNullOrEmpty(networkId, "networkId cannot be null or empty string.");
      for (CPOpaqueNetwork on : moidCache.values()) {
         if (networkId.equals(on.getOpaqueNetworkId())) {
            return on;
         }
      }
      return null;
   }

   @Override
   protected String getType() {
      return MoType.OPAQUE_NETWORK.toString();
   }

   @Override
   protected CachedObject handleObject(ObjectContent obj) {
      ManagedObjectReference mor = obj.getObj();
      CPOpaqueNetwork onCO = null;

      // Without a moid there is no cache key, so the object is dropped and the caller receives
      // null.
      if (mor.getValue() == null) {
         log.error("ManagedObjectReference getvalue() returns null value");
         return null;
      }

      // Create and add to cache if not present yet
      moidCache.putIfAbsent(mor.getValue(), new CPOpaqueNetwork(this, mor.getValue()));

      // Reading back after putIfAbsent returns whichever instance is stored. The instance built in
      // the putIfAbsent call is discarded when one already existed, so repeated results for the
      // same moid update one shared object.
      onCO = moidCache.get(mor.getValue());

      if (onCO == null) {
         log.error("CPOpaqueNetwork object ID is null");
         return null;
      }

      // Known paths are converted and written into onCO.basic. For example, a summary holding an
      // OpaqueNetworkSummary becomes OpaqueNetworkProps(id, type) under opaqueNetworkProps. Any
      // other path goes to handleParentProperty.
      for (DynamicProperty dProp : obj.getPropSet()) {
         if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {
            ON_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
            setAttribute(onCO.basic, prop.propName, prop.clazz,
               prop.trans.transform(dProp.getVal()));
         } else {
            handleParentProperty(onCO, dProp);
         }
      }

      return onCO;
   }


   @Override
   public CachedObject refreshObject(String moid, boolean extended)
      throws CPVcSubsystemException, CPVcException {
      // Builds an opaque-network managed object reference from the moid and delegates to the
      // inherited overload. It then logs the name and used-port count of the result.
      CPOpaqueNetwork on = (CPOpaqueNetwork) refreshObject(MoType.OPAQUE_NETWORK.getMoRef(moid), extended);
      logger.info(
         "After Cache refresh for OpaqueNetwork " + on.getName() + ", total of " + "used ports = " +
            on.getNumUsedPorts());
      return on;
   }

   public Set<CPOpaqueNetwork> getAllOpaqueNetworks() {
      // Copies the cached values into a new HashSet, so changes the caller makes to the set do not
      // touch the cache.
      Set<CPOpaqueNetwork> ret = new HashSet<>();
      Collection<CPOpaqueNetwork> ons = moidCache.values();
      for (CPOpaqueNetwork on : ons) {
         ret.add(on);
      }
      return ret;
   }

   public List<CPOpaqueNetwork> getOpaqueNetworkByDatacenter(String dcMoid) throws CPVcSubsystemException, CPVcException {
      List<CPOpaqueNetwork> ret = new ArrayList<>();
      for (CPOpaqueNetwork on : moidCache.values()) {
         // StringUtils.equals is null-safe: a null dcMoid matches networks whose datacenter moid
         // is also null instead of throwing.
         if (StringUtils.equals(dcMoid, on.getDataCenterMoid())) {
            ret.add(on);
         }
      }
      return ret;
   }
}
