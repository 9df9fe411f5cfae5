/*
 * One VM as reported by discovery, with its host, disks, network adapters, OS family and power
 * state. NutanixDiscovery.getVirtualMachines returns a list of these.
 */
package com.vmware.daas.cloneprep.model.cpe;

import java.util.List;

public class VmInfo {
   public List<Disk> disks;
   public String hostId;
   public String moid;
   public String name;
   public List<Network> networks;
   public OSType osType;
   public PowerState powerState;
   public static class Disk {
      public String moid;
      public String storageContainerId;
   }
   public static class Network {
      public String moid;
      public String mac;
   }
   public static enum OSType {
      LINUX,
      MACOS,
      UNKNOWN,
      WINDOWS
   }
   public static enum PowerState {
      OFF,
      ON,
      PAUSED,
      SUSPENDED,
      UNKNOWN
   }
}
