// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

public class VCFilterUtils {

   /** Hides the VC server's own folders from the tree; a tree of the stand-in has none. */
   public static void filterInvisibleNode(InventoryNode root) {
   }
}
