// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

/**
 * The public class also has fields such as split, writeThrough, eagerlyScrub, uuid and changeId.
 * This one lacks them, so their getters and setters do not exist.
 */
public class VirtualDiskFlatVer2BackingInfo extends VirtualDeviceFileBackingInfo {

   protected String diskMode;
   protected Boolean thinProvisioned;
   protected String deltaDiskFormat;
   protected Integer deltaGrainSize;
   protected Boolean digestEnabled;
   protected VirtualDiskFlatVer2BackingInfo parent;

   public String getDiskMode() {
      return diskMode;
   }

   public void setDiskMode(String value) {
      this.diskMode = value;
   }

   public Boolean isThinProvisioned() {
      return thinProvisioned;
   }

   public void setThinProvisioned(Boolean value) {
      this.thinProvisioned = value;
   }

   public String getDeltaDiskFormat() {
      return deltaDiskFormat;
   }

   public void setDeltaDiskFormat(String value) {
      this.deltaDiskFormat = value;
   }

   public Integer getDeltaGrainSize() {
      return deltaGrainSize;
   }

   public void setDeltaGrainSize(Integer value) {
      this.deltaGrainSize = value;
   }

   public Boolean isDigestEnabled() {
      return digestEnabled;
   }

   public void setDigestEnabled(Boolean value) {
      this.digestEnabled = value;
   }

   public VirtualDiskFlatVer2BackingInfo getParent() {
      return parent;
   }

   public void setParent(VirtualDiskFlatVer2BackingInfo value) {
      this.parent = value;
   }
}
