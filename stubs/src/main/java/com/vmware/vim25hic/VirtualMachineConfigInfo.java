// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class VirtualMachineConfigInfo {

   protected String uuid;
   protected VirtualHardware hardware;
   protected String version;
   protected boolean template;

   public String getUuid() {
      return uuid;
   }

   public void setUuid(String value) {
      this.uuid = value;
   }

   public VirtualHardware getHardware() {
      return hardware;
   }

   public void setHardware(VirtualHardware value) {
      this.hardware = value;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String value) {
      this.version = value;
   }

   public boolean isTemplate() {
      return template;
   }

   public void setTemplate(boolean value) {
      this.template = value;
   }
}
