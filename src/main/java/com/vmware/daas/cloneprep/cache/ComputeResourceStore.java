/*
 * Caches compute resources and clusters from vSphere property results, one CPComputeResource per
 * moid. handleObject maps each returned property through the CR_PROPS table onto the object's
 * basic properties; properties not in the table go to the inherited parent handling. Clusters are
 * marked by their reference type. getComputeResource reads the cache and falls back to a refresh,
 * while the cluster queries filter cached entries and group them by the datacenter each one finds
 * by climbing its parents.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.SafeConcurrentHashMap;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vim25hic.ArrayOfCustomFieldValue;
import com.vmware.vim25hic.ClusterConfigInfoEx;
import com.vmware.vim25hic.ComputeResourceSummary;
import com.vmware.vim25hic.CustomFieldStringValue;
import com.vmware.vim25hic.CustomFieldValue;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ComputeResourceStore extends ObjectStore{

   ComputeResourceStore(CacheManager cm) {
      super(cm);
      // customFieldKey is static, so each new store replaces the key that the VALUE transformer
      // reads for all instances.
      customFieldKey = cm.getCustomFieldKey(MoType.COMPUTE_RESOURCE);
   }

   /**
    * Keyed by moid. Entries are created by handleObject and then reused, so later updates for the
    * same moid modify the same object.
    */
   private final Map<String, CPComputeResource> moidCache 
   = new SafeConcurrentHashMap<String, CPComputeResource>();
   
   // Map of (property name) => (transforming class, local variable name)
   private static final Map<String, CR_PROPS> BASIC_PROPS_MAP = new SafeConcurrentHashMap<>();

   public static final String CUSTOM_FIELD_NAME_FOR_SKIP_MAINTENANCE = "InstantClone.SkipMaintenance";
   private static Integer customFieldKey;
   
   static {
      // Indexes the table by vSphere property name. getBasicPropsList returns these names as the
      // properties to request.
      for (CR_PROPS prop : CR_PROPS.values()) {
         BASIC_PROPS_MAP.put(prop.val, prop);
      }
   }

   private enum CR_PROPS {

      HOST("host", Set.class, "hosts", Util.MOR_SET_TRANSFORM),
      SUMMARY("summary", ComputeResourceSummary.class, "summary", Util.NO_TRANSFORM),      
      CONFIGURATIONEX("configurationEx", ClusterConfigInfoEx.class, "configurationEx", Util.NO_TRANSFORM),      
      DATASTORE("datastore", Set.class, "datastores", Util.MOR_SET_TRANSFORM),
      NETWORK("network", Set.class, "networks", Util.MOR_SET_TRANSFORM),
      /**
       * Only the first custom field whose key equals customFieldKey is checked. It yields true
       * only when its value parses to 1, so "1" gives true while "0", "2" or "yes" give false. A
       * missing key, missing values or no matching field also give false.
       */
      VALUE("value", Boolean.class, "skipMaintenance", new Util.Transformable<Object, Boolean>() {

         @Override
         public Boolean transform(Object param) {
            ArrayOfCustomFieldValue fieldValueArray = (ArrayOfCustomFieldValue) param;
            if (customFieldKey == null 
                || fieldValueArray == null
                || fieldValueArray.getCustomFieldValue() == null)
            {
               return false;
            }
            
            for (CustomFieldValue fieldValue : fieldValueArray.getCustomFieldValue()) {
               CustomFieldStringValue fieldStringValue = (CustomFieldStringValue) fieldValue;
               if (fieldStringValue.getKey() == customFieldKey) {
                  try {
                     return 1 == Integer.valueOf(fieldStringValue.getValue());
                  } catch (NumberFormatException nfe) {
                     // Ignore and return false
                  }
                  break;
               }
            }
            
            return false;
         }         
      });
               
      private String val; // Property name in the vSphere response
      private Class<?> clazz;
      private String propName; // Variable name set in the class
      private Util.Transformable<Object, ?> trans; // transformer applied to the property value

      CR_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.trans = tr;
      }
   }

   @Override
   protected String getType() {
      return MoType.COMPUTE_RESOURCE.toString();
   }

   @Override
   protected Collection<String> getBasicPropsList() {
      return BASIC_PROPS_MAP.keySet();
   }

   @Override
   protected CPComputeResource handleObject(ObjectContent obj) {
      // Create or update the cached compute resource from the object content.
      ManagedObjectReference mor = obj.getObj();
      CPComputeResource crCO = null;
      // putIfAbsent keeps any existing entry, so the new object built here is discarded when the
      // moid is already cached. The following get then returns the cached object.
      moidCache.putIfAbsent(mor.getValue(), 
            new CPComputeResource(this, mor.getValue()));
      crCO = moidCache.get(mor.getValue());
      // Log Error if crCO is null.
      if(crCO == null) {
         log.error("CPComputeResource object ID is null");
         return null;
      }
      // Properties listed in the table are transformed and written by field name through
      // setAttribute. Every other property is passed to handleParentProperty.
      for (DynamicProperty dProp : obj.getPropSet()) {
         if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {
            CR_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
            setAttribute(crCO.basic, prop.propName, prop.clazz, 
                  prop.trans.transform(dProp.getVal()));
         } else {
            handleParentProperty(crCO, dProp);
         }
      }
      // The cluster flag is only ever set here and never cleared.
      if (MoType.CLUSTER_COMPUTE_RESOURCE.toString().equals(mor.getType())) {
         crCO.setCluster(true);
      }
      return crCO;
   }

   @Override
   public CPComputeResource refreshObject(String moid, boolean extended) throws CPVcSubsystemException, CPVcException {
      // The moid is wrapped as a COMPUTE_RESOURCE reference before the inherited refresh fetches
      // and handles it.
      return (CPComputeResource) refreshObject(MoType.COMPUTE_RESOURCE.getMoRef(moid), extended);
   }

   public CPComputeResource getComputeResource(String crMoid)
         throws CPVcSubsystemException, CPVcException {
      // Looks in the cache first. Only a miss triggers a refresh, with extended set to false.
      CPComputeResource crCO = moidCache.get(crMoid);
      if (crCO == null) {
         crCO = refreshObject(crMoid, false);
      }
      return crCO;
   }
   
   public Set<CPComputeResource> getAllClusterComputeResources(){
      // Builds a new set from the cache as it stands at call time, keeping only entries marked as
      // clusters.
      Set<CPComputeResource>  clusterResourceOnly =  moidCache.entrySet().stream()
            .map(me -> me.getValue())
            .filter((cpResource -> cpResource.IsCluster()))
            .collect(Collectors.toSet());
      return clusterResourceOnly;
   }   
   
   /**
    * Gives all the cluster Compute Resources within a datacenter
    * @param dcMoid datacenter mo
    * @return cluster compute resources in the datacenter
    */
   public List<CPComputeResource> getClustersInDatacenter(String dcMoid) {
      List<CPComputeResource> clusters = new ArrayList<>();
      for(CPComputeResource cr : getAllClusterComputeResources()) {
         // Each cluster climbs its parent chain here. Clusters whose datacenter cannot be found
         // give null and are skipped.
         String crDcMoid = cr.getDataCenterMoid();
         if(crDcMoid != null && crDcMoid.equals(dcMoid)) {
            clusters.add(cr);
         }
      }
      return clusters;
   }
   
   public Map<String, List<CPComputeResource>> mapClustersToDatacenters(List<String> dcMoids)  {

      Map<String,List<CPComputeResource>> map = new HashMap<>();
      Set<CPComputeResource> clusterSet = getAllClusterComputeResources();
      // Every requested datacenter gets a list up front, so one with no clusters maps to an empty
      // list, and duplicate moids share one entry.
      for(String dcMoid : dcMoids) {
         map.put(dcMoid, new ArrayList<>());
      }
      for(CPComputeResource cr : clusterSet) {
         // Clusters in datacenters that were not requested, or with no datacenter found, get no
         // list and are left out.
         List<CPComputeResource> clusters = map.get(cr.getDataCenterMoid());
         if(clusters != null) {
            clusters.add(cr);
         }
      }
      return map;
   }

   /**
    * Unlike getComputeResource, a miss returns null without contacting vSphere.
    */
   public CPComputeResource getCRNoRefresh(String crMoid) {
      return moidCache.get(crMoid);
   }
}
