// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vim25.ManagedObjectReference;

import java.util.List;

/** An object of the VC server's inventory tree. */
public class InventoryNode {
   private final ManagedObjectReference mor;
   private final String name;
   private final String path;
   private final InventoryNode[] childNodes = new InventoryNode[0];

   public InventoryNode(ManagedObjectReference mor, String name, String path) {
      this.mor = mor;
      this.name = name;
      this.path = path;
   }

   public ManagedObjectReference getMor() {
      return mor;
   }

   public String getId() {
      return mor == null ? null : mor.getValue();
   }

   public String getName() {
      return name;
   }

   public String getPath() {
      return path;
   }

   public InventoryNode[] getChildNodes() {
      return childNodes;
   }

   /** Adds the nodes of the tree whose managed object is of the given type. */
   public static void collectInventory(List<InventoryNode> nodes, InventoryNode root, String type) {
      if (root == null) {
         return;
      }
      if (root.mor != null && type.equals(root.mor.getType())) {
         nodes.add(root);
      }
      for (InventoryNode child : root.childNodes) {
         collectInventory(nodes, child, type);
      }
   }
}
