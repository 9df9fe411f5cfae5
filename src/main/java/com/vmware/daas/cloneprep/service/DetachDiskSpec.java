/*
 * Wraps the disk to detach: its existing name and path plus a datastore moid.
 */
package com.vmware.daas.cloneprep.service;

public class DetachDiskSpec {
   public DiskInfo.DetachableDiskInfo detachableDiskInfo;
}
