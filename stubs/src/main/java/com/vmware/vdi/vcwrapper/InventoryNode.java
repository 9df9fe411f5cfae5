// Stand-in for an outside library type (no registry serves it): written from its callers.
package com.vmware.vdi.vcwrapper;

import java.util.List;

public class InventoryNode {

   public String getPath() { return null; }
   public Object getName() { return null; }
   public static void collectInventory(List<InventoryNode> arg0, InventoryNode arg1, String arg2) { }
   public InventoryNode[] getChildNodes() { return null; }
   public Object getMor() { return null; }
}
