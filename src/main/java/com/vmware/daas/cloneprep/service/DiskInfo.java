package com.vmware.daas.cloneprep.service;

/**
 * Groups disk descriptions used by provisioning and disk action specs. An attachable disk refers
 * to an existing disk and/or describes a new one with a size, and a detachable disk pairs an
 * existing disk with a datastore. Enums fix the delta format, the disk type and the disk usage.
 */
public class DiskInfo {
   public static class AttachableDiskInfo {
      public String mountPoint;
      public DiskInfo.ExistingDiskInfo existingDiskInfo;
      public DiskInfo.NewAttacheableDiskInfo newDiskInfo;
   }
   public static class DeltaDiskFormatInfo {
      public int grainSize;
      public DeltaDiskFormat deltaDiskFormat;
      public static enum DeltaDiskFormat {
         SeSparse,
         Native,
         RedoLog
      }
   }
   public static class DetachableDiskInfo {
      public DiskInfo.ExistingDiskInfo existingDiskInfo;
      public String datastoreMoid;
   }
   /**
    * isAttachable is false only for OS_PERSISTENT; USER_DISK and UNATTACHED are both attachable.
    */
   public static enum DiskType {
      OS_PERSISTENT(false),
      USER_DISK(true),
      UNATTACHED(true);

      public final boolean isAttachable;

      DiskType(final boolean isAttachable) {
         this.isAttachable = isAttachable;
      }
   }
   public static enum DiskUsage {
      Primary("primary"),
      Secondary("secondary");

      /**
       * Holds the lower-case string that getValue returns, distinct from name(): Primary yields
       * "primary" and Secondary yields "secondary".
       */
      private final String value;

      DiskUsage(final String value) {
         this.value = value;
      }

      public String getValue() {
         return value;
      }
   }
   public static class ExistingDiskInfo {
      public String diskName;
      public String diskPath;
   }
   public static class NewAttacheableDiskInfo {
      public String diskName;
      public long diskSize;
   }
}
