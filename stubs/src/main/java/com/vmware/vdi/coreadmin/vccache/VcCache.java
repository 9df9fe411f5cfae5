// Stand-in for the product's VC inventory cache (no registry serves it): keeps what the VC server reports; written from its callers.
package com.vmware.vdi.coreadmin.vccache;

import com.vmware.vdi.adamwrapper.adam.AdamVCManager;
import com.vmware.vdi.adamwrapper.exceptions.ADAMServerException;
import com.vmware.vdi.adamwrapper.exceptions.VCObjectNotFoundException;
import com.vmware.vdi.adamwrapper.ldap.VDIContext;
import com.vmware.vdi.adamwrapper.objects.VC;
import com.vmware.vdi.vcwrapper.InventoryNode;
import com.vmware.vdi.vcwrapper.VcInventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * The objects of one kind, by VC server (the id of its VC in the directory) and managed object id:
 * read from what the VC server's inventory reports at the time of the lookup.
 */
class VcCache<T> {
   private final String kind;
   private final String[] types;
   private final BiFunction<VcInventory, InventoryNode, T> convert;

   VcCache(String kind, BiFunction<VcInventory, InventoryNode, T> convert, String... types) {
      this.kind = kind;
      this.types = types;
      this.convert = convert;
   }

   T get(String vc, String moid) throws NotInCacheException {
      T object = objects(vc).get(moid);
      if (object == null) {
         throw new NotInCacheException(kind, vc + "/" + moid);
      }
      return object;
   }

   /** The ids of the objects of this kind on the VC server; NotInCacheException when the server is not cached. */
   List<String> getMoids(String vc) throws NotInCacheException {
      return new ArrayList<>(objects(vc).keySet());
   }

   private Map<String, T> objects(String vc) throws NotInCacheException {
      VC server;
      try (VDIContext ctx = VDIContext.getDefaultContext()) {
         server = vc == null ? null : AdamVCManager.getInstance().getById(ctx, vc);
      } catch (ADAMServerException e) {
         server = null;
      }
      if (server == null) {
         throw new NotInCacheException(kind, vc);
      }
      VcInventory inventory = VcInventory.of(server.getServerName());
      Map<String, T> objects = new LinkedHashMap<>();
      try {
         for (String type : types) {
            for (InventoryNode node : inventory.collect(null, type)) {
               objects.put(node.getId(), convert.apply(inventory, node));
            }
         }
      } catch (VCObjectNotFoundException e) {
         throw new NotInCacheException(kind, vc);
      }
      return objects;
   }
}
