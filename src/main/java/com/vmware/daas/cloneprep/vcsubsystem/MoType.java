/*
 * Defines a fixed set of vSphere managed object types, each pairing the type string carried by a
 * ManagedObjectReference with the property path that holds that object's display name. The name
 * property is "name" unless a second constructor argument gives another. getMoRef builds a
 * reference from a constant and an id. MoTypeIdPair.fromMoRef goes the other way, mapping a
 * reference back onto a constant by its type string. Equality and hashing use only the type
 * string, and the private constructors mean the static constants are the only instances.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vim25hic.ManagedObjectReference;

import org.apache.commons.lang3.StringUtils;

/**
 * MoType containing Managed Object types.
 */
public class MoType
{
   private static final CPLogger logger = new CPLogger(MoType.class);

   /**
    * Immutable pairing of a recognized MoType with an object id; it can only be created through
    * fromMoRef because its constructor is private.
    */
   public static class MoTypeIdPair {

      private final MoType moType;
      private final String moId;

      /**
       * Null references, types or values fail the assertions before any matching. The type string
       * is then compared to each constant's toString by exact, case-sensitive match. An
       * unrecognized type is logged at info level and returns null rather than throwing, so
       * callers must check for null. Example: type "StoragePod" with value "p-1" yields
       * DATASTORE_CLUSTER paired with id "p-1".
       */
      public static MoTypeIdPair fromMoRef(ManagedObjectReference mor) {
         Assert.notNull(mor, "ManagedObjectReference cannot be null");
         Assert.notNull(mor.getType(), "ManagedObjectReference must have a type");
         Assert.notNull(mor.getValue(), "ManagedObjectReference must have a value");
         String moId = mor.getValue();
         String moReferenceType = mor.getType();
         MoType moType = null;
         // The order of these checks does not change the result, because each is an exact string
         // comparison and the constants' type strings all differ.
         if (StringUtils.equals(moReferenceType, MoType.COMPUTE_RESOURCE.toString())) {
            moType = MoType.COMPUTE_RESOURCE;
         } else if (StringUtils.equals(moReferenceType, MoType.DATACENTER.toString())) {
            moType = MoType.DATACENTER;
         } else if (StringUtils.equals(moReferenceType, MoType.DATASTORE.toString())) {
            moType = MoType.DATASTORE;
         } else if (StringUtils.equals(moReferenceType, MoType.DATASTORE_CLUSTER.toString())) {
            moType = MoType.DATASTORE_CLUSTER;
         } else if (StringUtils.equals(moReferenceType, MoType.FOLDER.toString())) {
            moType = MoType.FOLDER;
         } else if (StringUtils.equals(moReferenceType, MoType.DATASTORE_BROWSER.toString())) {
            moType = MoType.DATASTORE_BROWSER;
         } else if (StringUtils.equals(moReferenceType, MoType.MANAGED_ENTITY.toString())) {
            moType = MoType.MANAGED_ENTITY;
         } else if (StringUtils.equals(moReferenceType, MoType.RESOURCE_POOL.toString())) {
            moType = MoType.RESOURCE_POOL;
         } else if (StringUtils.equals(moReferenceType, MoType.SNAPSHOT.toString())) {
            moType = MoType.SNAPSHOT;
         } else if (StringUtils.equals(moReferenceType, MoType.SESSION_MGR.toString())) {
            moType = MoType.SESSION_MGR;
         } else if (StringUtils.equals(moReferenceType, MoType.TASK.toString())) {
            moType = MoType.TASK;
         } else if (StringUtils.equals(moReferenceType, MoType.VIRTUAL_MACHINE.toString())) {
            moType = MoType.VIRTUAL_MACHINE;
         } else if (StringUtils.equals(moReferenceType, MoType.HOST.toString())) {
            moType = MoType.HOST;
         } else if (StringUtils.equals(moReferenceType, MoType.ENVIRONMENT_BROWSER.toString())) {
            moType = MoType.ENVIRONMENT_BROWSER;
         } else if (StringUtils.equals(moReferenceType, MoType.CLUSTER_COMPUTE_RESOURCE.toString())) {
            moType = MoType.CLUSTER_COMPUTE_RESOURCE;
         } else if (StringUtils.equals(moReferenceType, MoType.LIST_VIEW.toString())) {
            moType = MoType.LIST_VIEW;
         } else if (StringUtils.equals(moReferenceType, MoType.DVS_PORT_GROUP.toString())) {
            moType = MoType.DVS_PORT_GROUP;
         } else if (StringUtils.equals(moReferenceType, MoType.DVS.toString())) {
            moType = MoType.DVS;
         } else if (StringUtils.equals(moReferenceType, MoType.OPAQUE_NETWORK.toString())) {
            moType = MoType.OPAQUE_NETWORK;
         } else if (StringUtils.equals(moReferenceType, MoType.ALARM.toString())) {
            moType = MoType.ALARM;
         } else if (StringUtils.equals(moReferenceType, MoType.NETWORK.toString())) {
            moType = MoType.NETWORK;
         } else {
            logger.info("Ignoring unsupported Mor Type: " + moReferenceType);
            return null;
         }

         return new MoType.MoTypeIdPair(moType, moId);
      }

      private MoTypeIdPair(MoType moType, String moId) {
         this.moType = moType;
         this.moId = moId;
      }

      public MoType getMoType() {
         return moType;
      }

      public String getMoId() {
         return moId;
      }
   }

   /**
    * Where a second argument is given, it replaces the default name property: DATASTORE and
    * OPAQUE_NETWORK read "summary.name" and TASK reads "info.name".
    */
   public static final MoType COMPUTE_RESOURCE = 
         new MoType("ComputeResource");
   public static final MoType DATACENTER =
         new MoType("Datacenter");
   public static final MoType DATASTORE =
         new MoType("Datastore", "summary.name");
   public static final MoType DATASTORE_CLUSTER =
         new MoType("StoragePod");
   public static final MoType FOLDER =
         new MoType("Folder");
   public static final MoType DATASTORE_BROWSER =
         new MoType("HostDatastoreBrowser");
   public static final MoType MANAGED_ENTITY =
         new MoType("ManagedEntity");
   public static final MoType RESOURCE_POOL = 
         new MoType("ResourcePool");
   public static final MoType SNAPSHOT = 
         new MoType("VirtualMachineSnapshot");
   public static final MoType SESSION_MGR = 
         new MoType("SessionManager");
   public static final MoType TASK = 
         new MoType("Task", "info.name");
   public static final MoType VIRTUAL_MACHINE = 
         new MoType("VirtualMachine");
   public static final MoType HOST =
         new MoType("HostSystem");
   public static final MoType ENVIRONMENT_BROWSER = 
         new MoType("EnvironmentBrowser");
   public static final MoType CLUSTER_COMPUTE_RESOURCE =
         new MoType("ClusterComputeResource");
   public static final MoType LIST_VIEW =
         new MoType("ListView");
   public static final MoType NETWORK =
         new MoType("Network");
   public static final MoType DVS_PORT_GROUP =
         new MoType("DistributedVirtualPortgroup");
   public static final MoType DVS =
        new MoType("VmwareDistributedVirtualSwitch");
   public static final MoType OPAQUE_NETWORK =
         new MoType("OpaqueNetwork", "summary.name");
   public static final MoType ALARM =
         new MoType("Alarm");

   /**
    * mType feeds getMoRef, toString, equals and hashCode; mNameProperty is only returned by
    * getNameProperty.
    */
   private final String mType;
   private final String mNameProperty;

   private MoType(String type) {
      this.mType = type;
      this.mNameProperty = "name"; // use "name" as default name property.
   }

   private MoType(String type, String nameProperty) {
      this.mType = type;
      this.mNameProperty = nameProperty;
   }

   public String getNameProperty() {
      return mNameProperty;
   }

   /**
    * Each call builds a new reference. The Java assert is checked only when assertions are
    * enabled; otherwise an empty or null value passes through unchanged. Example:
    * VIRTUAL_MACHINE.getMoRef("vm-42") gives type "VirtualMachine" and value "vm-42", as LroVcTask
    * does when it builds a digest warning context.
    */
   public ManagedObjectReference getMoRef(String value) {
      assert StringUtils.isNotEmpty(value): "The MoId should not be null.";
      final ManagedObjectReference mor = new ManagedObjectReference();
      mor.setType(mType);
      mor.setValue(value);
      return mor;
   }

   /**
    * Returns the raw type string. fromMoRef and the type assertions in the task constructors
    * compare this value with getType() of a reference, so changing it would break those checks.
    */
   @Override
   public String toString() {
      return mType;
   }

   /**
    * Two MoType values are equal when their type strings match, whatever their name properties
    * are.
    */
   @Override
   public boolean equals(Object obj) {
      boolean ret = false;
      assert this.mType != null : "Type string cannot be null.";
      if (obj instanceof MoType) {
         ret = this.mType.equals(((MoType) obj).mType);
      }
      return ret;
   }

   @Override
   public int hashCode() {
      assert this.mType != null : "Type string cannot be null.";
      return this.mType.hashCode();
   }
}
