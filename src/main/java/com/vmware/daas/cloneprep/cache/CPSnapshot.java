package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.service.vcobject.VcObject;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.vim25hic.VirtualDevice;
import com.vmware.vim25hic.VirtualDeviceFileBackingInfo;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25hic.VirtualEthernetCard;

import java.util.TreeSet;

public class CPSnapshot extends CachedObject {

   CPSnapshot.BasicProperties basic = new CPSnapshot.BasicProperties();

   CPSnapshot(ObjectStore store, String moid) {
      super(store, moid);
   }
   
   public int getNics() {
      VirtualDevice[] devices = this.basic.devices;
      int count = 0;
      // Throws NullPointerException if setDevices was never called on basic.
      for (VirtualDevice device : devices) {
         if (device instanceof VirtualEthernetCard) {
            count++;
         }
      }
      return count;
   }

   /**
    * Get the delta disk format of the base disk of this snapshot. When the snapshot disk
    * has no delta disk format itself, the backing chain of the vm's system disk is walked
    * to find it.
    *
    * @param masterVm the vm this snapshot belongs to
    * @return The delta disk format of snapshot base disk
    * @throws CPException
    */
   public String getSystemBaseDiskDeltaDiskFormat(CPVirtualMachine masterVm) throws CPException {
      // get the base disk of the snapshot.      
      VirtualDisk snapOsDisk = getSystemDisk();
      Assert.notNull(snapOsDisk, "Failed to retrieve base disk for snapshot: " + this.getMoid());      
      // get the base disk of the vm
      VirtualDisk vmVirtualDisk = masterVm.getSystemDisk();
      Assert.notNull(vmVirtualDisk, "Failed to retrieve base disk for vm: " + masterVm.getMoid()); 
      // Case #1: The snapshot disk has a delta disk format of its own, return it.
      VirtualDeviceFileBackingInfo parentBackingInfo = (VirtualDeviceFileBackingInfo) snapOsDisk.getBackingInfo();
      VirtualDiskFlatVer2BackingInfo parentDiskBacking =  (VirtualDiskFlatVer2BackingInfo)parentBackingInfo;
      if (parentDiskBacking.getDeltaDiskFormat() != null) {   
         return parentDiskBacking.getDeltaDiskFormat();
      }
      // Case #2: Otherwise walk the vm disk's backing chain up to the snapshot disk and take
      // the format of the backing just before it.
      String parentFileName = parentDiskBacking.getFileName();
      VirtualDeviceFileBackingInfo vmBackingInfo = (VirtualDeviceFileBackingInfo) vmVirtualDisk.getBackingInfo();
      VirtualDiskFlatVer2BackingInfo currentBacking = (VirtualDiskFlatVer2BackingInfo) vmBackingInfo;
      VirtualDiskFlatVer2BackingInfo prevBacking = currentBacking;
      // File names are compared ignoring case. Example: for the VM chain C -> B -> A with snapshot
      // disk A, the loop stops at A with prevBacking B, so B's format is returned. If the first
      // backing already matches, the snapshot disk's own backing is used. If no backing matches,
      // the format of the last backing in the chain is returned.
      while((currentBacking != null) && !parentFileName.equalsIgnoreCase(currentBacking.getFileName())) {
         prevBacking = currentBacking;
         currentBacking = currentBacking.getParent();
      }
      
      // This is reached only when the VM disk has no backing at all.
      if (prevBacking == null) {
         throw new CPException("Unable to find prevBacking");
      }
      return prevBacking.getDeltaDiskFormat();      
   }   

   private VirtualDisk getSystemDisk() throws CPVirtualDiskException, CPVcSubsystemException,
         CPVcException {
      TreeSet<VirtualDisk> disks = VirtualMachineHelper.getVirtualDisks(this.basic.devices);
      if (disks == null || disks.size() == 0) {
         throw new CPVirtualDiskException("Unable to find virtual disks for snapshot: " 
               + this.getMoid(), CPVirtualDiskException.Reason.DiskNotFound);         
      }
      // The first disk in the TreeSet's ordering is taken as the system disk.
      return disks.first();
   }   
   
   public static class BasicProperties {
      private VirtualDevice[] devices;

      public VirtualDevice[] getDevices() {
         return this.devices;
      }

      public void setDevices(VirtualDevice[] devices) {
         this.devices = devices;
      }


   }

   @Override
   public VcObject transform() {
      // Snapshots have no VcObject form, so callers get null.
      return null;
   }
}
