// Stand-in for the directory wrapper (no registry serves it): written from its callers.
package com.vmware.vdi.adamwrapper.objects;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A persistent disk of provisioned machines: its use, drive letter and size in MB.
 */
public class SVIPersistentDiskSpec {
   private String diskUsage;
   private String mountPoint;
   private Integer diskSize;

   public SVIPersistentDiskSpec() {
   }

   public SVIPersistentDiskSpec(String stored) {
      Map<String, String> m = SpecString.parse(stored);
      diskUsage = m.get("diskUsage");
      mountPoint = m.get("mountPoint");
      diskSize = m.get("diskSize") == null ? null : Integer.valueOf(m.get("diskSize"));
   }

   public String getDiskUsage() {
      return diskUsage;
   }

   public void setDiskUsage(String diskUsage) {
      this.diskUsage = diskUsage;
   }

   public String getMountPoint() {
      return mountPoint;
   }

   public void setMountPoint(String mountPoint) {
      this.mountPoint = mountPoint;
   }

   public void setDiskSize(Integer diskSize) {
      this.diskSize = diskSize;
   }

   public Integer getDiskSize() {
      return diskSize;
   }

   public String getADAMStringRepresentation() {
      Map<String, Object> m = new LinkedHashMap<String, Object>();
      m.put("diskUsage", diskUsage);
      m.put("mountPoint", mountPoint);
      m.put("diskSize", diskSize);
      return SpecString.format(m);
   }
}
