/*
 * Caches a resource pool with its owning compute resource moid and its datacenter moid. transform
 * turns these into a VcResourcePool, resolving the cluster name through the compute resource
 * store.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.service.vcobject.VcBasicInfo;
import com.vmware.daas.cloneprep.service.vcobject.VcResourcePool;

/**
 * A resource pool MO specific structure
 * 
 */
public class CPResourcePool extends CachedObject {

   private static final CPLogger logger = new CPLogger(CPResourcePool.class);  
   
   CPResourcePool.BasicProperties basic = new CPResourcePool.BasicProperties();
   private String dcMoid;
   
   CPResourcePool(ObjectStore store, String moid) {
      super(store, moid);
   }

   /**
    * The moid of the compute resource owning this resource pool.
    */
   public String getOwner() {
      return basic.owner;
   }

   public static class BasicProperties {
      private String owner;

      public void setOwner(String owningCR) {
         this.owner = owningCR;
      }

   }

   @Override
   public String getDataCenterMoid() {
      // the parent datacenter is looked up once and then cached
      if (dcMoid != null) {
         return dcMoid;
      }
      // A null result is not kept as a cached value, so a pool with no datacenter found repeats
      // the parent walk on every call.
      dcMoid = super.getDataCenterMoid();
      return dcMoid;
   }
   @Override
   public VcResourcePool transform() {   
      VcResourcePool ret = new VcResourcePool();
      super.transform(ret);
      VcBasicInfo clusterInfo = new VcBasicInfo();
      String clusterMoId = this.getOwner();
      clusterInfo.moid = clusterMoId;
      
      // A failed lookup is only logged. The returned pool still carries the cluster moid, but the
      // cluster name is left unset.
      try {
         CPComputeResource cluster = store.cm.getCRStore().getComputeResource(clusterMoId);
         clusterInfo.name = cluster.getName();
      } catch (CPVcSubsystemException | CPVcException e) {
         logger.error("Failed to get cluster {},", clusterMoId, e);
      }
      ret.cluster = clusterInfo;
      
      return ret;
   }
}
