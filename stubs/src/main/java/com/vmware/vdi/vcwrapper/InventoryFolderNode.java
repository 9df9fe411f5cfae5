// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vim25.ManagedObjectReference;

import java.util.EnumSet;
import java.util.Set;

/** A VM folder. */
public class InventoryFolderNode extends InventoryNode {

   public enum IncompatibleReason {
      IN_USE, REPLICA_FOLDER;
   }

   private final Set<IncompatibleReason> incompatibleReasons = EnumSet.noneOf(IncompatibleReason.class);

   public InventoryFolderNode(ManagedObjectReference mor, String name, String path) {
      super(mor, name, path);
   }

   public Set<IncompatibleReason> getIncompatibleReasons() {
      return incompatibleReasons;
   }
}
