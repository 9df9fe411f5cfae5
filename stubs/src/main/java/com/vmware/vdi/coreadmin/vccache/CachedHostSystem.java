// Stand-in for the product's VC inventory cache (no registry serves it): keeps what the VC server reports; written from its callers.
package com.vmware.vdi.coreadmin.vccache;

import com.vmware.vdi.adamwrapper.exceptions.VCObjectNotFoundException;
import com.vmware.vdi.vcwrapper.InventoryNode;
import com.vmware.vdi.vcwrapper.VcInventory;
import java.util.ArrayList;

import java.util.List;

/** A host of a VC server. */
public class CachedHostSystem {
   private static final VcCache<CachedHostSystem> CACHE = new VcCache<>("CachedHostSystem", CachedHostSystem::new, "HostSystem");

   public enum ConnectionState {
      CONNECTED, DISCONNECTED, NOT_RESPONDING;
   }

   private String name;
   private String fullVcPath;
   private String parentComputeResourceMoid;
   private ConnectionState runtimeConnectionState;
   private List<String> configSharedPassthruGpuTypes;

   CachedHostSystem(VcInventory inventory, InventoryNode node) {
      name = node.getName();
      fullVcPath = node.getPath();
      try {
         parentComputeResourceMoid = inventory.find(fullVcPath.substring(0, fullVcPath.lastIndexOf('/'))).getId();
      } catch (VCObjectNotFoundException e) {
         parentComputeResourceMoid = null;
      }
      // Each host reads as connected here, while vSphere reports connected, disconnected or not
      // responding.
      runtimeConnectionState = ConnectionState.CONNECTED;
      // Always empty here, while vSphere lists a host's shared passthrough GPU types.
      configSharedPassthruGpuTypes = new ArrayList<>();
   }

   public static CachedHostSystem get(String vc, String moid) throws NotInCacheException {
      return CACHE.get(vc, moid);
   }

   public static List<String> getMoids(String vc) throws NotInCacheException {
      return CACHE.getMoids(vc);
   }

   public String getName() {
      return name;
   }

   public String getFullVcPath() {
      return fullVcPath;
   }

   public String getParentComputeResourceMoid() {
      return parentComputeResourceMoid;
   }

   public ConnectionState getRuntimeConnectionState() {
      return runtimeConnectionState;
   }

   public List<String> getConfigSharedPassthruGpuTypes() {
      return configSharedPassthruGpuTypes;
   }
}
