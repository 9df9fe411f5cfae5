/*
 * Base for cached vSphere managed objects, holding the moid, the name and the parent reference.
 * Ancestry is resolved by asking the owning ObjectStore for each parent by type and moid. getPath
 * and getDataCenterMoid both climb this parent chain one object at a time. transform copies these
 * shared fields into a VcObject, which subclasses then fill further.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.External;
import com.vmware.daas.cloneprep.service.vcobject.VcObject;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;

public abstract class CachedObject implements External<VcObject>{
   private static final CPLogger logger = new CPLogger(CachedObject.class);

   protected ObjectStore store;
   CachedObject.CoreProperties core;

   CachedObject(ObjectStore store, String moid) {
      this.store = store;
      core = new CachedObject.CoreProperties(moid);
   }

   private static String SEP = "/";
   public String getName() {
      return core.name;
   }
   public String getMoid() {
      return core.moid;
   }

   public String getParent() {
      if (core.parentAttr != null)
         return core.parentAttr.parent;
      else
         return null;
   }

   public String getParentType() {
      if (core.parentAttr != null)
         return core.parentAttr.parentType;
      else
         return null;
   }

   /**
    * Builds the path recursively from the top. An object with no parent yields "", so a folder
    * under it gives "/folder" and a VM in that folder gives "/folder/vm". The top object's own
    * name is never included, and lookup failures propagate to the caller.
    */
   public String getPath() throws CPVcSubsystemException, CPVcException {
      if (getParent() == null)
         return "";
      else {
         CachedObject parent = store.getObject(getParentType(), getParent());
         return parent.getPath() + SEP + core.name;
      }
   }

   /**
    * A datacenter returns its own moid. Any other object climbs until it meets a parent typed as a
    * datacenter and returns that parent's moid. It returns null when the chain ends or when a
    * parent cannot be fetched from the store.
    */
   public String getDataCenterMoid() {
      if (this instanceof CPDatacenter) {
         return this.getMoid();
      } else {
         CachedObject currentObj = this;
         while (currentObj.getParent() != null) {
            if (MoType.DATACENTER.toString().equals(currentObj.getParentType())) {
               return currentObj.getParent();
            }
            try {
               currentObj = store.getObject(currentObj.getParentType(), currentObj.getParent());
            } catch (CPVcSubsystemException | CPVcException e) {
               logger.warn("Could not find datacenter for " + this.getMoid() + ". Error getting the object "
                     + currentObj.getParent() + " from the cache.");
               return null;
            }
         }
         return null;
      }

   }

   public CachedObject getObject(String type, String moid) 
         throws CPVcSubsystemException, CPVcException {
      return store.getObject(type, moid);
   }

   public static class CoreProperties {

      private String name;
      private String moid;
      private CachedObject.ParentAttr parentAttr;

      public CoreProperties(String moid) {
         this.moid = moid;
      }

      public void setName(String name) {
         this.name = name;
      }

      public void setParentAttr(CachedObject.ParentAttr parentAttr) {
         this.parentAttr = parentAttr;      
      }

   }

   public static class ParentAttr {
      private String parent;
      private String parentType;

      public ParentAttr(String parent, String type) {
         this.parent = parent;
         this.parentType = type;
      }
   }

   /**
    * Fills only the fields common to all cached objects. Subclass transform methods call this
    * first and then add their own fields.
    */
   @Override
   public void transform(VcObject vcObj) {
      vcObj.parentType = this.getParentType();
      vcObj.parentMoid = this.getParent();
      vcObj.moid = this.getMoid();
      vcObj.name = this.getName();
   }
}
