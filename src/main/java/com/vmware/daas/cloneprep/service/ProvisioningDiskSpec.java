/*
 * Describes one disk for a clone: attach info, delta format, profile id, type and usage.
 */
package com.vmware.daas.cloneprep.service;

public class ProvisioningDiskSpec {
   public DiskInfo.AttachableDiskInfo attachableDiskInfo;
   public DiskInfo.DeltaDiskFormatInfo deltaDiskFormat;
   public String diskProfileId;
   public DiskInfo.DiskType diskType;
   public DiskInfo.DiskUsage diskUsage;
}
