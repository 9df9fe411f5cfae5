// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vim25.ManagedObjectReference;

/** A host. */
public class InventoryHostNode extends InventoryNode {

   private String hostVersion;

   public InventoryHostNode(ManagedObjectReference mor, String name, String path) {
      super(mor, name, path);
   }

   public String getHostVersion() {
      return hostVersion;
   }

   void setHostVersion(String hostVersion) {
      this.hostVersion = hostVersion;
   }
}
