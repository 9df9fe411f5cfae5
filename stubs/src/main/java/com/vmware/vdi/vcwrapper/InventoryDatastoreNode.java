// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.vcwrapper;

import java.util.List;

public class InventoryDatastoreNode {

   public enum IncompatibleReason {
      ESX51_TOO_MANY_HOSTS32, ESX65_TOO_MANY_HOSTS64, NOT_ACCESSIBLE_TO_HOSTS, NOT_NATIVE_SNAPSHOT_COMPATIBLE, NO_ESX51_TOO_MANY_HOSTS8, NO_VMFS5_TOO_MANY_HOSTS8, VMFS5_TOO_MANY_HOSTS32, VMFS6_TOO_MANY_HOSTS64;
   }
   public String getPath() { return null; }
   public Object getName() { return null; }
   public Object getCapacity() { return null; }
   public Object getFreeSpace() { return null; }
   public Object getVmfsSSDType() { return null; }
   public String getFileType() { return null; }
   public boolean isMultiHostAccess() { return false; }
   public String getVmfsMajorVersion() { return null; }
   public List<Object> getIncompatibleReasons() { return null; }
   public Object getMor() { return null; }
}
