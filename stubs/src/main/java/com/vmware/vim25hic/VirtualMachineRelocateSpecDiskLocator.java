// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * The public class extends DynamicData, while this one extends only Object.
 */
public class VirtualMachineRelocateSpecDiskLocator {

   protected int diskId;
   protected ManagedObjectReference datastore;
   protected String diskMoveType;
   protected VirtualDeviceBackingInfo diskBackingInfo;
   protected List<VirtualMachineProfileSpec> profile;

   public int getDiskId() {
      return diskId;
   }

   public void setDiskId(int value) {
      this.diskId = value;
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

   public VirtualDeviceBackingInfo getDiskBackingInfo() {
      return diskBackingInfo;
   }

   public void setDiskBackingInfo(VirtualDeviceBackingInfo value) {
      this.diskBackingInfo = value;
   }

   public List<VirtualMachineProfileSpec> getProfile() {
      if (profile == null) {
         profile = new ArrayList<>();
      }
      return profile;
   }
}
