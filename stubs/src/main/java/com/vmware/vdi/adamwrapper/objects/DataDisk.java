// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

/**
 * A persistent data disk entry.
 */
public class DataDisk {
   public enum DataDiskType {
      ATTACHED, UNATTACHED
   }

   private final DataDiskType diskType;
   private final String datastorePath;

   public DataDisk(DataDiskType diskType, String datastorePath) {
      this.diskType = diskType;
      this.datastorePath = datastorePath;
   }

   public DataDiskType getDiskType() {
      return diskType;
   }

   public String getDatastorePath() {
      return datastorePath;
   }
}
