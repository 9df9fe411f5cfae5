// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Options of a linked-clone composer operation: whether OS and data disks are archived, and where.
 */
public class SVIOperationFlags {
   private boolean archiveOSdisk;
   private boolean archiveDataDisks;
   private String archiveDatastorePath;

   public void setArchiveOSdisk(boolean archiveOSdisk) {
      this.archiveOSdisk = archiveOSdisk;
   }

   public void setArchiveDataDisks(boolean archiveDataDisks) {
      this.archiveDataDisks = archiveDataDisks;
   }

   public void setArchiveDatastorePath(String archiveDatastorePath) {
      this.archiveDatastorePath = archiveDatastorePath;
   }

   public String getADAMStringRepresentation() {
      Map<String, Object> m = new LinkedHashMap<String, Object>();
      m.put("archiveOSdisk", archiveOSdisk);
      m.put("archiveDataDisks", archiveDataDisks);
      m.put("archiveDatastorePath", archiveDatastorePath);
      return SpecString.format(m);
   }
}
