// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

public class DistributedVirtualSwitchPortConnection implements java.io.Serializable {

   protected String switchUuid;
   protected String portgroupKey;

   public String getSwitchUuid() {
      return switchUuid;
   }

   public void setSwitchUuid(String value) {
      this.switchUuid = value;
   }

   public String getPortgroupKey() {
      return portgroupKey;
   }

   public void setPortgroupKey(String value) {
      this.portgroupKey = value;
   }
}
