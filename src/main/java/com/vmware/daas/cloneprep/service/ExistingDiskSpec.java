/*
 * Pairs an existing disk's name and path with its DiskType.
 */
package com.vmware.daas.cloneprep.service;

public class ExistingDiskSpec {
   public DiskInfo.DiskType diskType;
   public DiskInfo.ExistingDiskInfo existingDiskInfo;
}
