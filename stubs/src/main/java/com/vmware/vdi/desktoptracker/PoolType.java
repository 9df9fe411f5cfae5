// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.desktoptracker;

public enum PoolType {
   AUTO_INSTANT_WTS_LC_TYPE, AUTO_WTS_LC_TYPE, FREE_UNMANAGED_WTS_TYPE;

   public boolean areMultipleSessionsSupported() { return false; }
   public Object getCode() { return null; }
}
