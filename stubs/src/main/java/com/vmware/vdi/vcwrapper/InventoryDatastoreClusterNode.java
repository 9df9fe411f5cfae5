// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vim25.ManagedObjectReference;

/** A datastore cluster. */
public class InventoryDatastoreClusterNode extends InventoryNode {

   private long capacity;
   private long freeSpace;

   public InventoryDatastoreClusterNode(ManagedObjectReference mor, String name, String path) {
      super(mor, name, path);
   }

   public long getCapacity() {
      return capacity;
   }

   public long getFreeSpace() {
      return freeSpace;
   }
}
