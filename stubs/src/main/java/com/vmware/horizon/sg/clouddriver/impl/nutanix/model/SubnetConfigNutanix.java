// Stand-in for the cloud-driver model type (no registry serves it): written from its callers.
package com.vmware.horizon.sg.clouddriver.impl.nutanix.model;

public class SubnetConfigNutanix {
   private String uuid;
   private String name;
   private String kind;
   private boolean isConnected;
   private String macAddress;

   public String getUuid() {
      return uuid;
   }

   public void setUuid(String uuid) {
      this.uuid = uuid;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getKind() {
      return kind;
   }

   public void setIsConnected(boolean isConnected) {
      this.isConnected = isConnected;
   }

   public String getMacAddress() {
      return macAddress;
   }

   public void setMacAddress(String macAddress) {
      this.macAddress = macAddress;
   }
}
