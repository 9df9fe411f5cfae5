// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * The public class extends DynamicData and has many more fields, among them guestId, annotation,
 * files and changeVersion. Only the eight fields shown are kept here.
 */
public class VirtualMachineConfigSpec {

   protected String name;
   protected String uuid;
   protected String instanceUuid;
   protected Integer numCPUs;
   protected Integer numCoresPerSocket;
   protected Long memoryMB;
   protected List<VirtualDeviceConfigSpec> deviceChange;
   protected List<OptionValue> extraConfig;

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }

   public String getUuid() {
      return uuid;
   }

   public void setUuid(String value) {
      this.uuid = value;
   }

   public String getInstanceUuid() {
      return instanceUuid;
   }

   public void setInstanceUuid(String value) {
      this.instanceUuid = value;
   }

   public Integer getNumCPUs() {
      return numCPUs;
   }

   public void setNumCPUs(Integer value) {
      this.numCPUs = value;
   }

   public Integer getNumCoresPerSocket() {
      return numCoresPerSocket;
   }

   public void setNumCoresPerSocket(Integer value) {
      this.numCoresPerSocket = value;
   }

   public Long getMemoryMB() {
      return memoryMB;
   }

   public void setMemoryMB(Long value) {
      this.memoryMB = value;
   }

   public List<VirtualDeviceConfigSpec> getDeviceChange() {
      if (deviceChange == null) {
         deviceChange = new ArrayList<>();
      }
      return deviceChange;
   }

   public List<OptionValue> getExtraConfig() {
      if (extraConfig == null) {
         extraConfig = new ArrayList<>();
      }
      return extraConfig;
   }
}
