// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * The public class extends DynamicData and also has service and cryptoSpec fields. This one has
 * neither and keeps only the nine fields shown.
 */
public class VirtualMachineRelocateSpec {

   protected ManagedObjectReference folder;
   protected ManagedObjectReference datastore;
   protected String diskMoveType;
   protected ManagedObjectReference pool;
   protected VirtualMachineRelocateTransformation transform;
   protected ManagedObjectReference host;
   protected List<VirtualMachineRelocateSpecDiskLocator> disk;
   protected List<VirtualMachineProfileSpec> profile;
   protected List<VirtualDeviceConfigSpec> deviceChange;

   public ManagedObjectReference getFolder() {
      return folder;
   }

   public void setFolder(ManagedObjectReference value) {
      this.folder = value;
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference value) {
      this.datastore = value;
   }

   public String getDiskMoveType() {
      return diskMoveType;
   }

   public void setDiskMoveType(String value) {
      this.diskMoveType = value;
   }

   public ManagedObjectReference getPool() {
      return pool;
   }

   public void setPool(ManagedObjectReference value) {
      this.pool = value;
   }

   public VirtualMachineRelocateTransformation getTransform() {
      return transform;
   }

   public void setTransform(VirtualMachineRelocateTransformation value) {
      this.transform = value;
   }

   public ManagedObjectReference getHost() {
      return host;
   }

   public void setHost(ManagedObjectReference value) {
      this.host = value;
   }

   public List<VirtualMachineRelocateSpecDiskLocator> getDisk() {
      if (disk == null) {
         disk = new ArrayList<>();
      }
      return disk;
   }

   public List<VirtualMachineProfileSpec> getProfile() {
      if (profile == null) {
         profile = new ArrayList<>();
      }
      return profile;
   }

   public List<VirtualDeviceConfigSpec> getDeviceChange() {
      if (deviceChange == null) {
         deviceChange = new ArrayList<>();
      }
      return deviceChange;
   }
}
