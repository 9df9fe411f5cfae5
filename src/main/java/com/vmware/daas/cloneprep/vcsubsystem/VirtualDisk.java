/*
 * Describes one virtual disk, filled in one of two ways. The first constructor takes
 * caller-supplied values for a disk that may not exist yet and leaves controller key, bus number,
 * unit number, controller type and backing info unset until setters fill them. The second copies
 * everything from an existing VC disk device and its controller and marks the disk as existing.
 * Getters check their values through Assert before returning them, and disks sort by disk key.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVirtualDiskException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vim25hic.VirtualController;
import com.vmware.vim25hic.VirtualDeviceFileBackingInfo;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25hic.VirtualDiskSeSparseBackingInfo;
import com.vmware.vim25hic.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25hic.VirtualDiskSparseVer2BackingInfo;

import org.apache.commons.lang3.StringUtils;

public class VirtualDisk implements Comparable<VirtualDisk> {

   public enum RelocateDiskMoveOptions {
      createNewChildDiskBacking,
      moveAllDiskBackingsAndAllowSharing,
      moveAllDiskBackingsAndDisallowSharing,
      moveChildMostDiskBacking
   };

   public enum DeltaDiskFormat {
      nativeFormat,
      redoLogFormat,
      seSparseFormat
   };

   /**
    * Boxed so null can mean not specified; the is-specified methods and getIsSparseSpecified test
    * for that null.
    */
   private Integer mDiskKey;
   private Integer mBusNumber;
   private Integer mControllerKey;
   private Integer mUnitNumber;
   private Boolean mIsSparse;

   private final String mFullDiskPath;
   private String mParentDiskPath;
   private Long mDiskSize;
   private final boolean mAlreadyExists;
   private final String mDiskLabel;
   private final String mDiskSummary;
   private Class<?> mControllerType;
   private VirtualDeviceFileBackingInfo mBackingInfo;
   private final String mProfileId;

   public VirtualDisk(final Integer diskKey,
      final String fullDiskPath,
      final Long diskSize,
      final Boolean isSparse,
      final String diskLabel,
      final String diskSummary,
      final boolean alreadyExists,
      final String profileId) {

      Assert.that(StringUtils.isNotEmpty(fullDiskPath), "Disk path cannot be empty.");
      Assert.that(StringUtils.isNotEmpty(diskLabel), "Disk label should not be empty.");
      Assert.that(StringUtils.isNotEmpty(diskSummary), "Disk summary should not be empty.");
      // The size check below is a Java assert, so it runs only with assertions enabled. Sizes are
      // in MB: 9 fails, and a null size skips the check.
      final int minNtfsSizeInMB = 10; // NTFS can exist only on a minimum size of 10 MB.

      if (diskSize != null) {
         final String message = String.format("NTFS can exists only on a minimum %s MB.", minNtfsSizeInMB);
         assert diskSize >= minNtfsSizeInMB : message;
      }

      mDiskKey = diskKey;
      mFullDiskPath = fullDiskPath;
      mDiskSize = diskSize;
      mIsSparse = isSparse;
      mDiskLabel = diskLabel;
      mDiskSummary = diskSummary;
      mAlreadyExists = alreadyExists;
      mProfileId = profileId;
   }


   /**
    * Constructor to be used when creating a disk from an existing VC disk device.
    *
    * @param vcDisk The disk device information.
    * @param diskController The controller the disk is attached to.
    */
   public VirtualDisk(final com.vmware.vim25hic.VirtualDisk vcDisk, final VirtualController diskController) {
      // These are Java asserts and run only with assertions enabled; without them a null vcDisk or
      // diskController fails later with a NullPointerException when dereferenced.
      assert vcDisk != null : "Invalid device passed.";
      assert diskController != null : "Invalid disk controller";
      assert vcDisk.getControllerKey() != null : "No controller key for disk.";
      assert vcDisk.getUnitNumber() != null : "Unit number not present for disk.";

      // Only file-backed devices are accepted; any other backing yields null, which the next
      // assert rejects, and with assertions off getFileName() then throws a NullPointerException.
      final VirtualDeviceFileBackingInfo backingInfo =
         (vcDisk.getBacking() instanceof VirtualDeviceFileBackingInfo) ? (VirtualDeviceFileBackingInfo) vcDisk
            .getBacking()
            : null;
      assert backingInfo != null : "Unexpected backing info type " + vcDisk.getBacking().getClass();

      final VirtualDiskFlatVer2BackingInfo flatDisk =
         (backingInfo instanceof VirtualDiskFlatVer2BackingInfo) ? (VirtualDiskFlatVer2BackingInfo) backingInfo : null;

      // Sparse means one of the three sparse backing formats, or flat version 2 with thin
      // provisioning; a thick flat disk is not sparse.
      final boolean isSparse =
         (backingInfo instanceof VirtualDiskSparseVer2BackingInfo)
            || (backingInfo instanceof VirtualDiskSparseVer1BackingInfo)
            || (backingInfo instanceof VirtualDiskSeSparseBackingInfo)
            || ((flatDisk != null) && flatDisk.isThinProvisioned());

      mFullDiskPath = backingInfo.getFileName();

      mDiskKey = vcDisk.getKey();

      // The parent path comes from the flat version 2 parent when present and non-empty, otherwise
      // from the SE sparse parent; if neither has a name, mParentDiskPath stays null.
      if ((flatDisk != null) && (flatDisk.getParent() != null) && StringUtils.isNotEmpty(flatDisk.getParent().getFileName())) {
         mParentDiskPath = flatDisk.getParent().getFileName();
      } else {
         final VirtualDiskSeSparseBackingInfo seSparseDisk =
            (backingInfo instanceof VirtualDiskSeSparseBackingInfo) ? (VirtualDiskSeSparseBackingInfo) backingInfo
               : null;

         if ((seSparseDisk != null) && (seSparseDisk.getParent() != null)
            && StringUtils.isNotEmpty(seSparseDisk.getParent().getFileName())) {
            mParentDiskPath = seSparseDisk.getParent().getFileName();
         }
      }

      // Integer division truncates: 2,097,152 KB gives 2048 MB, and 10,751 KB gives 10 MB, just
      // meeting the floor getDiskSize checks.
      mDiskSize = vcDisk.getCapacityInKB() / 1024L; // Convert KB to MB.
      mIsSparse = isSparse;
      mDiskLabel = vcDisk.getDeviceInfo().getLabel();
      mDiskSummary = vcDisk.getDeviceInfo().getSummary();
      mAlreadyExists = true;
      mControllerKey = vcDisk.getControllerKey();
      mUnitNumber = vcDisk.getUnitNumber();
      mControllerType = diskController.getClass();
      mBusNumber = diskController.getBusNumber();
      mBackingInfo = backingInfo;
      // Device-built disks always count as existing and get an empty profile id rather than null.
      mProfileId = "";
   }


   public String getFullDiskPath() {
      Assert.that(StringUtils.isNotEmpty(mFullDiskPath), "Full disk path is not set.");
      return mFullDiskPath;
   }


   public String getParentDiskPath() {
      return mParentDiskPath;
   }


   public int getDiskKey() {
      Assert.that(mDiskKey != null, "Disk key is null.");
      Assert.that(mDiskKey >= 0, "Invalid disk key value.");
      return mDiskKey;
   }


   /**
    * Unboxes the Integer, so it throws NullPointerException when no key is set; check
    * isControllerKeySpecified first for disks from the first constructor.
    */
   public int getControllerKey() {
      return mControllerKey;
   }


   public void setControllerKey(final int value) {
      mControllerKey = value;
   }

   /**
    * Same unboxing rule, but no is-specified check exists; only the device constructor or
    * setBusNumber sets this value.
    */
   public int getBusNumber() {
      return mBusNumber;
   }


   public void setBusNumber(final int value) {
      mBusNumber = value;
   }

   public VirtualDeviceFileBackingInfo getBackingInfo() {
      return mBackingInfo;
   }


   public int getUnitNumber() {
      Assert.that(mUnitNumber != null, "Unit number is null.");
      Assert.that(mUnitNumber >= 0, "Invalid unit number.");
      return mUnitNumber;
   }


   public void setUnitNumber(final int value) {
      Assert.that(value >= 0, "Invalid unit number specified.");
      mUnitNumber = value;
   }


   public long getDiskSize() {
      Assert.that(mDiskSize != null, "Disk size is null.");
      // This 10 MB floor matches the minimum the first constructor asserts.
      Assert.that(mDiskSize >= 10L, "Invalid disk size.");
      return mDiskSize;
   }


   public String getDiskLabel() {
      Assert.that(StringUtils.isNotEmpty(mDiskLabel), "Disk label should not be empty.");
      return mDiskLabel;
   }


   public String getDiskSummary() {
      Assert.that(StringUtils.isNotEmpty(mDiskSummary), "Disk summary should not be empty.");
      return mDiskSummary;
   }


   public boolean getIsSparse() {
      Assert.notNull(mIsSparse, "IsSparse value is not set.");
      return mIsSparse;
   }


   /**
    * Lets callers test for an unset sparse flag without tripping the Assert in getIsSparse.
    */
   public boolean getIsSparseSpecified() {
      return (mIsSparse != null);
   }


   public boolean getAlreadyExists() {
      return mAlreadyExists;
   }


   public boolean isControllerKeySpecified() {
      return (mControllerKey != null);
   }


   public boolean isUnitNumberSpecified() {
      return (mUnitNumber != null);
   }


   public Class<?> getControllerType() {
      return mControllerType;
   }


   /**
    * Null and types rejected by VcUtil.isSupportedControllerType raise the same exception reason,
    * and the field is left unchanged.
    */
   public void setControllerType(final Class<?> clazz) throws CPException {
      if (clazz == null) {
         throw new CPVirtualDiskException("Invalid controller type.",
            CPVirtualDiskException.Reason.InvalidDiskControllerType);
      }
      if (!VcUtil.isSupportedControllerType(clazz)) {
         throw new CPVirtualDiskException("Invalid controller type.",
            CPVirtualDiskException.Reason.InvalidDiskControllerType);
      }

      mControllerType = clazz;
   }


   /**
    * Returns null without backing info, which is always the case for disks from the first
    * constructor.
    */
   public String getDatastoreMoId() {
      String result = null;

      if (mBackingInfo != null) {
         result = mBackingInfo.getDatastore().getValue();
      }

      return result;
   }


   public String getProfileId() {
      return mProfileId;
   }

   /**
    * Orders disks by ascending key; both keys must be non-null and non-negative, or getDiskKey's
    * Assert checks fire during sorting.
    */
   @Override
   public int compareTo(final VirtualDisk o) {
      return Integer.compare(this.getDiskKey(), o.getDiskKey());
   }
}
