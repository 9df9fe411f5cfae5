// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vim25.ManagedObjectReference;

import java.util.List;

/** An object of the VC server's inventory tree. */
public class InventoryNode implements Cloneable {
   private final ManagedObjectReference mor;
   private final String name;
   private final String path;
   private List<InventoryNode> childNodes = new java.util.concurrent.CopyOnWriteArrayList<>();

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
      return childNodes.toArray(new InventoryNode[0]);
   }

   /** Adds the child to this node of the stand-in server's tree and answers it. */
   <T extends InventoryNode> T addChild(T child) {
      childNodes.add(child);
      return child;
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

   void removeChild(InventoryNode child) {
      childNodes.remove(child);
   }

   /** A copy of this subtree with only the descendants that the filter keeps (and their kept descendants). */
   InventoryNode view(java.util.function.Predicate<InventoryNode> keep) {
      try {
         InventoryNode copy = (InventoryNode) clone();
         copy.childNodes = new java.util.concurrent.CopyOnWriteArrayList<>();
         for (InventoryNode child : childNodes) {
            if (keep.test(child)) {
               copy.childNodes.add(child.view(keep));
            }
         }
         return copy;
      } catch (CloneNotSupportedException e) {
         throw new IllegalStateException(e);
      }
   }
}
