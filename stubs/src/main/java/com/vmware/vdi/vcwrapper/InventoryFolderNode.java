// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.vcwrapper;

import java.util.List;

public class InventoryFolderNode {

   public enum IncompatibleReason {
      IN_USE, REPLICA_FOLDER;
   }
   public Object getMor() { return null; }
   public List<Object> getIncompatibleReasons() { return null; }
}
