// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * The public class extends DynamicData, while this one extends only Object.
 */
public class VirtualMachineInstantCloneSpec {

   protected String name;
   protected VirtualMachineRelocateSpec location;
   protected List<OptionValue> config;
   protected String biosUuid;

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }

   public VirtualMachineRelocateSpec getLocation() {
      return location;
   }

   public void setLocation(VirtualMachineRelocateSpec value) {
      this.location = value;
   }

   public List<OptionValue> getConfig() {
      if (config == null) {
         config = new ArrayList<>();
      }
      return config;
   }

   public String getBiosUuid() {
      return biosUuid;
   }

   public void setBiosUuid(String value) {
      this.biosUuid = value;
   }
}
