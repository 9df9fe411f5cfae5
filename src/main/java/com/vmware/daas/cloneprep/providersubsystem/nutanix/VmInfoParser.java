/*
 * Converts a provider VM description into a VmInfo. parseTaskInfoNutanix unwraps a task result and
 * passes it to parseVirtualMachineNutanix, which reads the metadata and status. The status
 * resources may arrive either as a loose map or as a typed VmResources, and the private helpers
 * handle each shape. Overloaded parseNetworks is picked by the static type of its argument. Absent
 * or unexpected input generally gives null lists and UNKNOWN enums instead of exceptions.
 */
package com.vmware.daas.cloneprep.providersubsystem.nutanix;

import com.vmware.daas.cloneprep.common.util.StringUtil;
import com.vmware.daas.cloneprep.model.cpe.VmInfo;
import com.vmware.horizon.sg.xpe.model.Metadata;
import com.vmware.horizon.sg.xpe.model.Status;
import com.vmware.horizon.sg.xpe.model.VirtualMachine.Nic;
import com.vmware.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.vmware.horizon.sg.xpe.model.VirtualMachine.VmDisk;
import com.vmware.horizon.sg.xpe.model.VirtualMachine.VmResources;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VmInfoParser {
   /**
    * Returns null when taskInfo is null or when its data is anything other than a VirtualMachine.
    */
   public static VmInfo parseTaskInfoNutanix(TaskInfo taskInfo) {
      
      if (taskInfo == null) {
         return null;
      }
      
      Object dataObj = taskInfo.getData();

      if (dataObj instanceof VirtualMachine vmData) {
         return parseVirtualMachineNutanix(vmData);
      }

      return null;
   }
   
   /**
    * Returns null only for null input; otherwise a VmInfo is always returned, possibly with every
    * field unset.
    */
   public static VmInfo parseVirtualMachineNutanix(VirtualMachine vmData) {

      if (vmData == null) {
         return null;
      }
      VmInfo vmInfo = new VmInfo();
      // parse vmData
      Metadata metadata = vmData.getMetadata();
      if (metadata != null) {
         vmInfo.moid = metadata.getUuid();
      }

      Status<?> status = vmData.getStatus();

      if (status != null) {
         // Set the VM name
         vmInfo.name = status.getName();

         // The two instanceof branches fill different fields. Only the map shape yields osType,
         // and only the typed shape yields disks and hostId.
         Object resourcesObj = status.getResources();
         if (resourcesObj instanceof Map<?,?> resourcesMap) {
            final Object power_state = resourcesMap.get("power_state");
            vmInfo.powerState = parsePowerState(power_state);
            final Object nic_list = resourcesMap.get("nic_list");
            vmInfo.networks = parseNetworks(nic_list);
            final Object guestTools = resourcesMap.get("guest_tools");
            vmInfo.osType = parseOSType(guestTools);
         }
         
         if (resourcesObj instanceof VmResources vmResources) {
            vmInfo.powerState = parsePowerState(vmResources.getPower_state());
            vmInfo.networks = parseNetworks(vmResources.getNic_list());
            vmInfo.disks = parseDisks(vmResources.getDisk_list());
            if (vmResources.getHost_reference() != null) {
               vmInfo.hostId = vmResources.getHost_reference().getUuid();
            }
         }
      }

      return vmInfo;
   }
   
   /**
    * Matching ignores case, so "on" and "On" both map to ON. Null, non-string input and unlisted
    * words such as "STOPPED" all give UNKNOWN.
    */
   private static VmInfo.PowerState parsePowerState(Object powerStateObj) {
      
      if (powerStateObj instanceof String powerStateStr) {
         
         VmInfo.PowerState state;
         
         switch (powerStateStr.toUpperCase()) {
         case "ON":
            state = VmInfo.PowerState.ON;
            break;
         case "OFF":
            state = VmInfo.PowerState.OFF;
            break;
         case "PAUSED":
            state = VmInfo.PowerState.PAUSED;
            break;
         case "SUSPENDED":
            state = VmInfo.PowerState.SUSPENDED;
            break;
         default:
            state = VmInfo.PowerState.UNKNOWN;
            break;
         }
         
         return state;
      } else {
         return VmInfo.PowerState.UNKNOWN;
      }
   }
   
   /**
    * Accepts only an ArrayList and returns null for anything else, including null. An empty list
    * gives an empty result, unlike the typed overload. Entries that are not HashMaps are skipped.
    * moid stays unset when subnet_reference is not a map.
    */
   private static List<VmInfo.Network> parseNetworks(Object nic_list) {
      
      if (nic_list instanceof ArrayList<?> nic_list_arr) {
         final List<VmInfo.Network> networks = new ArrayList<>(nic_list_arr.size());
         for (Object nic: nic_list_arr) {
            if (nic instanceof HashMap<?,?> nic_map) {
               VmInfo.Network network = new VmInfo.Network();
               Object subnetObj = nic_map.get("subnet_reference");
               if (subnetObj instanceof Map<?,?> subnet_reference) {
                  network.moid = subnet_reference.get("uuid").toString();
               }
               network.mac = nic_map.get("mac_address").toString();
               networks.add(network);
            }
         }
         return networks;
      }
      return null;
   }
   
   /**
    * Null or empty input gives null, not an empty list.
    */
   private static List<VmInfo.Network> parseNetworks(List<Nic> nic_list) {
      
      if (nic_list == null || nic_list.isEmpty()) {
         return null;
      }
      final List<VmInfo.Network> networks = new ArrayList<>(nic_list.size());
      for (Nic nic: nic_list) {
         VmInfo.Network network = new VmInfo.Network();
         network.moid = nic.getSubnet_reference().getUuid();
         network.mac = nic.getMac_address();
         networks.add(network);
      }
      return networks;
   }
   
   /**
    * The checks run in the order windows, linux, mac, and the first substring found wins. For
    * example, "Windows Server 2019" gives WINDOWS. A missing, blank or unmatched version string
    * leaves UNKNOWN.
    */
   private static VmInfo.OSType parseOSType(Object guestToolsObj) {
      
      VmInfo.OSType osType = VmInfo.OSType.UNKNOWN;
      
      if (guestToolsObj instanceof Map<?,?> guestToolsMap) {
         Object nutanixGuestToolsObj = guestToolsMap.get("nutanix_guest_tools");
         if (nutanixGuestToolsObj instanceof Map<?,?> nutanixGuestToolsMap) {
            Object guestOSverObj = nutanixGuestToolsMap.get("guest_os_version");
            if (guestOSverObj != null) {
               String osVerStr = guestOSverObj.toString();
               if (StringUtil.isNotBlank(osVerStr)) {
                  String osVerStrInLowerCase = osVerStr.toLowerCase();
                  if (osVerStrInLowerCase.contains("windows")) {
                     osType = VmInfo.OSType.WINDOWS;
                  } else if (osVerStrInLowerCase.contains("linux")) {
                     osType = VmInfo.OSType.LINUX;
                  } else if (osVerStrInLowerCase.contains("mac")) {
                     osType = VmInfo.OSType.MACOS;
                  }
               }
            }
         }
      }

      return osType;
   }
   
   /**
    * Null or empty input gives null. If every entry is filtered out, the result is an empty list
    * instead.
    */
   private static List<VmInfo.Disk> parseDisks(List<VmDisk> disk_list) {
      
      if (disk_list == null || disk_list.isEmpty()) {
         return null;
      }
      final List<VmInfo.Disk> disks = new ArrayList<>(disk_list.size());
      for (VmDisk vmDisk: disk_list) {
         // Only entries whose device type equals "DISK", ignoring case, become disks, so other
         // device types such as CD-ROMs are dropped.
         if (!vmDisk.getDevice_properties().getDevice_type().equalsIgnoreCase("DISK")) {
            continue;
         }
         VmInfo.Disk disk = new VmInfo.Disk();
         disk.moid = vmDisk.getUuid();
         // storageContainerId is set only when a storage config exists; otherwise it stays unset.
         if (vmDisk.getStorage_config() != null) {
            disk.storageContainerId = vmDisk.getStorage_config().getStorage_container_reference().getUuid();
         }
         disks.add(disk);
      }
      return disks;
   }
}
