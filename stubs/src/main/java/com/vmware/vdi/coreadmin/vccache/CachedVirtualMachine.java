// Stand-in for the product's VC inventory cache (no registry serves it): keeps what the VC server reports; written from its callers.
package com.vmware.vdi.coreadmin.vccache;

import com.vmware.vdi.adamwrapper.exceptions.VCObjectNotFoundException;
import com.vmware.vdi.vcwrapper.InventoryNode;
import com.vmware.vdi.vcwrapper.InventoryVMNode;
import com.vmware.vdi.vcwrapper.VcInventory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import java.util.List;

/** A virtual machine of a VC server. */
public class CachedVirtualMachine {
   private static final VcCache<CachedVirtualMachine> CACHE = new VcCache<>("CachedVirtualMachine", CachedVirtualMachine::new, "VirtualMachine");

   public enum PowerState {
      POWERED_ON, POWERED_OFF, SUSPENDED;
   }

   private String moid;
   private String fullVcPath;
   private String guestId;
   private String configGuestId;
   private String configInstanceUuid;
   private int configHardwareMemoryMB;
   private String summaryRuntimeHost;
   private PowerState runtimePowerState;
   private List<String> datastoreMoids;
   private List<String> virtualDiskIds;

   CachedVirtualMachine(VcInventory inventory, InventoryNode node) {
      moid = node.getId();
      fullVcPath = node.getPath();
      guestId = ((InventoryVMNode) node).getGuestId();
      configGuestId = guestId;
      // Derived from the moid as a name-based UUID here, while vSphere keeps an instance UUID of
      // its own in each VM's config.
      configInstanceUuid = UUID.nameUUIDFromBytes(moid.getBytes(StandardCharsets.UTF_8)).toString();
      // Each VM reads as powered off here, whatever power state vSphere reports.
      runtimePowerState = PowerState.POWERED_OFF;
      // the inventory places no VM on a host: it runs on the first host of its datacenter
      try {
         List<InventoryNode> hosts = inventory.collect(fullVcPath.substring(0, fullVcPath.indexOf('/', 1)) + "/host",
               "HostSystem");
         summaryRuntimeHost = hosts.isEmpty() ? null : hosts.get(0).getId();
      } catch (VCObjectNotFoundException e) {
         summaryRuntimeHost = null;
      }
      datastoreMoids = new ArrayList<>();
      virtualDiskIds = new ArrayList<>();
   }

   public static CachedVirtualMachine get(String vc, String moid) throws NotInCacheException {
      return CACHE.get(vc, moid);
   }

   public String getMoid() {
      return moid;
   }

   public String getFullVcPath() {
      return fullVcPath;
   }

   public String getGuestId() {
      return guestId;
   }

   public String getConfigGuestId() {
      return configGuestId;
   }

   public String getConfigInstanceUuid() {
      return configInstanceUuid;
   }

   public int getConfigHardwareMemoryMB() {
      return configHardwareMemoryMB;
   }

   public String getSummaryRuntimeHost() {
      return summaryRuntimeHost;
   }

   public PowerState getRuntimePowerState() {
      return runtimePowerState;
   }

   public List<String> getDatastoreMoids() {
      return datastoreMoids;
   }

   public List<String> getVirtualDiskIds() {
      return virtualDiskIds;
   }
}
