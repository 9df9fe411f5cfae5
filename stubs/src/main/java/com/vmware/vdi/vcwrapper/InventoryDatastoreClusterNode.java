// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.vcwrapper;

public class InventoryDatastoreClusterNode {

   public Object getPath() { return null; }
   public Object getName() { return null; }
   public Object getCapacity() { return null; }
   public Object getFreeSpace() { return null; }
   public String getChildNodes() { return null; }
   public Object getMor() { return null; }
}
