// Stand-in for the product's desktop tracker (no registry serves it): a cache of what the pod's agents report; written from its callers.
package com.vmware.vdi.desktoptracker;

/** The kinds of desktop pools and farms, by how their machines are provided. */
public enum PoolType {
   AUTO_INSTANT_WTS_LC_TYPE(true, true, true, false), AUTO_WTS_LC_TYPE(true, true, true, false),
   FREE_UNMANAGED_WTS_TYPE(true, false, false, false);

   private final boolean multipleSessionsSupported;
   private final boolean vcManaged;
   private final boolean ngvcProvisioned;
   private final boolean persistent;

   PoolType(boolean multipleSessionsSupported, boolean vcManaged, boolean ngvcProvisioned, boolean persistent) {
      this.multipleSessionsSupported = multipleSessionsSupported;
      this.vcManaged = vcManaged;
      this.ngvcProvisioned = ngvcProvisioned;
      this.persistent = persistent;
   }

   public boolean areMultipleSessionsSupported() {
      return multipleSessionsSupported;
   }

   public boolean isVcManaged() {
      return vcManaged;
   }

   public boolean isNgvcProvisioned() {
      return ngvcProvisioned;
   }

   public boolean isSviProvisioned() {
      return ngvcProvisioned;
   }

   public boolean isPersistent() {
      return persistent;
   }

   public int getCode() {
      return ordinal();
   }
}
