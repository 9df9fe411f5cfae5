// Stand-in for the product's VC server wrapper (no registry serves it): the VC server is a host; written from its callers.
package com.vmware.vdi.vcwrapper;

import com.vmware.vdi.adamwrapper.exceptions.VCObjectNotFoundException;
import com.vmware.vdi.adamwrapper.objects.DesktopPool;
import com.vmware.vdi.vcwrapper.exception.VCUnexpectedFault;
import com.vmware.vim25.ManagedObjectReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reads the inventory of the VC server of a session. */
public class InventoryManager {
   private final Connection4 connection;

   public InventoryManager(Connection4 connection) {
      this.connection = connection;
   }

   /** The inventory tree of the session's server from its root folder, with the hosts in it. */
   public InventoryNode getTreeForHosts(ManagedObjectReference folder, DesktopPool.Type poolType)
         throws VCUnexpectedFault {
      return VcInventory.of(connection.getServerName()).root;
   }

   /**
    * The requested properties of each object the server holds, by object: its name; the stand-in
    * server runs no guests, so guest properties are left out.
    */
   public Map<ManagedObjectReference, Map<String, Object>> getObjectProperties(List<ManagedObjectReference> objects,
         String type, ManagedObjectReference container, List<String> propertyPaths) throws VCUnexpectedFault {
      Map<ManagedObjectReference, Map<String, Object>> result = new HashMap<>();
      for (ManagedObjectReference object : objects) {
         try {
            InventoryNode node = VcInventory.of(connection.getServerName()).findById(object.getValue());
            Map<String, Object> properties = new HashMap<>();
            if (propertyPaths.contains("name")) {
               properties.put("name", node.getName());
            }
            result.put(object, properties);
         } catch (VCObjectNotFoundException e) {
            // not on the server: no properties
         }
      }
      return result;
   }
}
