// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vim25.ManagedObjectReference;

/** A resource pool. */
public class InventoryResourcePoolNode extends InventoryNode {


   public InventoryResourcePoolNode(ManagedObjectReference mor, String name, String path) {
      super(mor, name, path);
   }
}
