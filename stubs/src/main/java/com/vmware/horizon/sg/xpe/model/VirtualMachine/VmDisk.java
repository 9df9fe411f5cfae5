// Stand-in for the cloud-driver model type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.xpe.model.VirtualMachine;

import com.vmware.horizon.sg.xpe.model.Reference;

public class VmDisk {
   private String uuid;
   private DeviceProperties device_properties;
   private StorageConfig storage_config;

   public String getUuid() {
      return uuid;
   }

   public DeviceProperties getDevice_properties() {
      return device_properties;
   }

   public StorageConfig getStorage_config() {
      return storage_config;
   }

   /** The kind of device, e.g. DISK or CDROM. */
   public static class DeviceProperties {
      private String device_type;

      public String getDevice_type() {
         return device_type;
      }
   }

   /** The storage container that holds the disk. */
   public static class StorageConfig {
      private Reference storage_container_reference;

      public Reference getStorage_container_reference() {
         return storage_container_reference;
      }
   }
}
