package com.solbevo.daas.cloneprep.vcsubsystem;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPVirtualDiskException;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.vim25hic.VirtualController;
import com.solbevo.vim25hic.VirtualDeviceFileBackingInfo;
import com.solbevo.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.solbevo.vim25hic.VirtualDiskSeSparseBackingInfo;
import com.solbevo.vim25hic.VirtualDiskSparseVer1BackingInfo;
import com.solbevo.vim25hic.VirtualDiskSparseVer2BackingInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * Built either from a requested disk, where the caller sets whether it exists, or from a VC
 * device, where it always exists. The natural order is by disk key.
 */
public class VirtualDisk implements Comparable<VirtualDisk> {

   public enum RelocateDiskMoveOptions {
      /**
       * This option creates a new child disk backing on the destination
       * datastore. None of the virtual disk blocks in the source virtual disk
       * are copied to the destination virtual disk. This option is the default
       * for a clone operation, where a single point in time is sufficient, and
       * for Storage vMotion if a virtual machine does not have snapshots and
       * the disk type is not eagerZeroThick.
       */
      createNewChildDiskBacking,

      /**
       * Moves all of the disk backings of the virtual machine and allows
       * sharing of unchanged parents. If disk A has two child disks B and C
       * which all have parents and ancestors that reside on the source
       * datastore, then a successful move of A to the destination datastore
       * results in A, B, and C all having parents, and their grandparent
       * disks are not copied to the destination even if they are still on
       * the source datastore. C shares parents with B but not with A, and B
       * shares parents with C but not A. For historical reference, this
       * behavior is identical to Storage vMotion.
       */
      moveAllDiskBackingsAndAllowSharing,
      
      /**
       * Moves all of the disk backings of the virtual machine and disallows
       * sharing any unchanged parents. If disk A has two child disks B and
       * C which all have parents and ancestors that reside on the source
       * datastore, then a move of A to the destination datastore that
       * results in A, B, and C all having parents, and their grandparent
       * disks are copied to the destination even if they are still on the
       * source datastore.
       */
      moveAllDiskBackingsAndDisallowSharing,
      
      /**
       * Move only the top of the disk backing chain. For instance,
       * consider disk A that has two child disks B and C, which all have
       * parents and ancestors that reside on the source datastore. If the
       * top of the disk backing chain is C, then moving the top of the
       * chain A to the destination datastore results in C pointing to B,
       * and B pointing to A on the destination datastore, and A is the
       * only disk that is moved to the destination datastore.
       */
      moveChildMostDiskBacking
   }
   
   public enum DeltaDiskFormat {
      /**
       * Default setting. This means that the delta disk format is based on the
       * capabilities of the virtual disk and the VC or ESX/ESXi version which
       * manages the virtual disk.
       */
      nativeFormat,
      
      /**
       * Redo logs format. Used when VC does not support the seSparse format of the
       * delta disk.
       */
      redoLogFormat,
      
      /**
       * seSparse format of delta disks. Virtual disk that is created on a VMFS
       * datastore and reconfigures the virtual machine to have more than 64GB of 
       * virtual disk capacity. This setting is used only when
       * the VC or the ESX/ESXi host supports this disk format and is available on
       * VMFS6 version and later.
       */
      seSparseFormat
   }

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

   /**
    * 
    * @param diskKey : an unique identifier used to distinguish the disk from other disk or devices connected to the same bus
    * @param fullDiskPath : path to vmdk
    * @param diskSize : disk size in MB
    * @param isSparse : are thin provisioned disks allowed?
    * @param diskLabel : label of the disk
    * @param diskSummary : summary of the disk
    * @param alreadyExists : does the disk already exist?
    * @param profileId 
    */
   public VirtualDisk(Integer diskKey,
                      String fullDiskPath,
                      Long diskSize,
                      Boolean isSparse,
                      String diskLabel,
                      String diskSummary,
                      boolean alreadyExists,
                      String profileId) {

      // Path, label and summary must be non-empty, while the key, sparse flag, size and profile id
      // may be null.
      Assert.that(StringUtils.isNotEmpty(fullDiskPath), "Disk path cannot be empty.");
      Assert.that(StringUtils.isNotEmpty(diskLabel), "Disk label should not be empty.");
      Assert.that(StringUtils.isNotEmpty(diskSummary), "Disk summary should not be empty.");
      // A null size is accepted here, but getDiskSize later asserts that it is set.
      if (diskSize != null) {
         // minimum disk size for NTFS is 10 MB
         String message = String.format("NTFS can exists only on a minimum %s MB.",
                                        10);
         // The language assert runs only with assertions enabled. Otherwise a size under 10 MB
         // passes here and fails only in getDiskSize.
         assert diskSize >= 10L : message;
      }

      this.mDiskKey = diskKey;
      this.mFullDiskPath = fullDiskPath;
      this.mDiskSize = diskSize;
      this.mIsSparse = isSparse;
      this.mDiskLabel = diskLabel;
      this.mDiskSummary = diskSummary;
      this.mAlreadyExists = alreadyExists;
      this.mProfileId = profileId;
   }

   public VirtualDisk(com.solbevo.vim25hic.VirtualDisk vcDisk, VirtualController diskController) {

      assert vcDisk != null : "Invalid device passed.";
      assert diskController != null : "Invalid disk controller";
      assert vcDisk.getControllerKey() != null : "No controller key for disk.";
      assert vcDisk.getUnitNumber() != null : "Unit number not present for disk.";

      // Only file-backed disks are accepted; any other backing fails the assert below.
      VirtualDeviceFileBackingInfo backingInfo = (vcDisk.getBacking() instanceof VirtualDeviceFileBackingInfo) ? (VirtualDeviceFileBackingInfo) vcDisk
               .getBacking() : null;
      assert backingInfo != null : "Unexpected backing info type " + vcDisk.getBacking().getClass();
      VirtualDiskFlatVer2BackingInfo flatDisk = (backingInfo instanceof VirtualDiskFlatVer2BackingInfo)
               ? (VirtualDiskFlatVer2BackingInfo) backingInfo
               : null;
      // Sparse means a sparse v1, sparse v2 or seSparse backing, or a flat backing marked thin
      // provisioned. A thick flat disk is not sparse.
      boolean isSparse = (backingInfo instanceof VirtualDiskSparseVer2BackingInfo ||
                          backingInfo instanceof VirtualDiskSparseVer1BackingInfo ||
                          backingInfo instanceof VirtualDiskSeSparseBackingInfo ||
                          (flatDisk != null && flatDisk.isThinProvisioned()));

      this.mFullDiskPath = backingInfo.getFileName();
      this.mDiskKey = vcDisk.getKey();
      // The parent is read from a flat backing first, then from an seSparse backing. Parents of
      // other backing types are not read, and the path stays null.
      if (flatDisk != null && flatDisk.getParent() != null &&
          StringUtils.isNotEmpty(flatDisk.getParent().getFileName())) {
         mParentDiskPath = flatDisk.getParent().getFileName();
      } else {
         VirtualDiskSeSparseBackingInfo seSparseDisk = (backingInfo instanceof VirtualDiskSeSparseBackingInfo)
                  ? (VirtualDiskSeSparseBackingInfo) backingInfo
                  : null;
         if (seSparseDisk != null && seSparseDisk.getParent() != null &&
             StringUtils.isNotEmpty(seSparseDisk.getParent().getFileName())) {
            mParentDiskPath = seSparseDisk.getParent().getFileName();
         }
      }
      // Converts KB to MB with truncating division, e.g. 41943040 KB becomes 40960 MB and 1500 KB
      // becomes 1 MB.
      this.mDiskSize = vcDisk.getCapacityInKB() / 1024L;
      this.mIsSparse = isSparse;
      this.mDiskLabel = vcDisk.getDeviceInfo().getLabel();
      this.mDiskSummary = vcDisk.getDeviceInfo().getSummary();
      // The profile id is an empty string here, not null.
      this.mAlreadyExists = true;
      this.mControllerKey = vcDisk.getControllerKey();
      this.mUnitNumber = vcDisk.getUnitNumber();
      // The controller's concrete class is stored directly, without the support check in
      // setControllerType.
      this.mControllerType = diskController.getClass();
      this.mBusNumber = diskController.getBusNumber();
      this.mBackingInfo = backingInfo;
      this.mProfileId = "";
   }

   public String getFullDiskPath() {
      Assert.that(StringUtils.isNotEmpty(mFullDiskPath), "Full disk path is not set.");
      return this.mFullDiskPath;
   }

   public String getParentDiskPath() {
      return this.mParentDiskPath;
   }

   /**
    * The key must be set and non-negative; compareTo depends on this.
    */
   public int getDiskKey() {
      Assert.that(this.mDiskKey != null, "Disk key is null.");
      Assert.that(this.mDiskKey >= 0, "Invalid disk key value.");
      return this.mDiskKey;
   }

   /**
    * Check isControllerKeySpecified first; unboxing an unset key throws NullPointerException.
    */
   public int getControllerKey() {
      return this.mControllerKey;
   }

   public void setControllerKey(int value) {
      this.mControllerKey = value;
   }

   /**
    * Set only by the VC-device constructor or setBusNumber, and unboxing an unset value throws
    * NullPointerException.
    */
   public int getBusNumber() {
      return this.mBusNumber;
   }

   public void setBusNumber(int value) {
      this.mBusNumber = value;
   }

   public VirtualDeviceFileBackingInfo getBackingInfo() {
      return this.mBackingInfo;
   }

   public int getUnitNumber() {
      Assert.that(this.mUnitNumber != null, "Unit number is null.");
      Assert.that(this.mUnitNumber >= 0, "Invalid unit number.");
      return this.mUnitNumber;
   }

   public void setUnitNumber(int value) {
      Assert.that(value >= 0, "Invalid unit number specified.");
      this.mUnitNumber = value;
   }

   /**
    * This enforces the same 10 MB floor as the constructor, whether or not language assertions are
    * enabled.
    */
   public long getDiskSize() {
      Assert.that(this.mDiskSize != null, "Disk size is null.");
      Assert.that(this.mDiskSize >= 10L, "Invalid disk size.");
      return this.mDiskSize;
   }

   public String getDiskLabel() {
      Assert.that(StringUtils.isNotEmpty(this.mDiskLabel), "Disk label should not be empty.");
      return this.mDiskLabel;
   }

   public String getDiskSummary() {
      Assert.that(StringUtils.isNotEmpty(this.mDiskSummary), "Disk summary should not be empty.");
      return this.mDiskSummary;
   }

   /**
    * Check getIsSparseSpecified first; null means sparseness was never requested either way.
    */
   public boolean getIsSparse() {
      Assert.notNull(this.mIsSparse, "IsSparse value is not set.");
      return this.mIsSparse;
   }

   public boolean getIsSparseSpecified() {
      return this.mIsSparse != null;
   }

   public boolean getAlreadyExists() {
      return this.mAlreadyExists;
   }

   public boolean isControllerKeySpecified() {
      return this.mControllerKey != null;
   }

   public boolean isUnitNumberSpecified() {
      return this.mUnitNumber != null;
   }

   public Class<?> getControllerType() {
      return this.mControllerType;
   }

   /**
    * A null or unsupported type throws CPVirtualDiskException with InvalidDiskControllerType and
    * leaves the current type unchanged.
    */
   public void setControllerType(Class<?> value) throws CPException {
      if (value == null) {
         throw new CPVirtualDiskException(
                  "Invalid controller type.",
                  CPVirtualDiskException.Reason.InvalidDiskControllerType);
      }
      if (VcUtil.isSupportedControllerType(value) == false) {
         throw new CPVirtualDiskException(
                  "Invalid controller type.",
                  CPVirtualDiskException.Reason.InvalidDiskControllerType);
      }
      this.mControllerType = value;
   }

   /**
    * Returns null for disks from the first constructor, because only the VC-device constructor
    * sets the backing.
    */
   public String getDatastoreMoId() {
      String result = null;
      if (this.mBackingInfo != null) {
         result = this.mBackingInfo.getDatastore().getValue();
      }
      return result;
   }
   
   public String getProfileId() {
      return this.mProfileId;
   }

   /**
    * Orders by disk key alone, so two disks with the same key compare equal; both keys must be
    * set.
    */
   @Override
   public int compareTo(VirtualDisk o) {
      return Integer.compare(getDiskKey(), o.getDiskKey());
   }
}
