/*
 * Holds a detach action, a provisioning disk and the existing disks used on resync.
 */
package com.vmware.daas.cloneprep.service;

public class PersistentDiskActionSpec {
   public DetachDiskSpec detachDiskSpec;
   public ProvisioningDiskSpec provisioningDiskSpec;
   public ExistingDiskSpec[] resyncDiskSpec;
}
