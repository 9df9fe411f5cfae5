// Stand-in for the VC server's vim API type (no registry serves it): written from its callers.
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class DistributedVirtualSwitchPortCriteria {

   protected Boolean connected;
   protected Boolean active;
   protected Boolean uplinkPort;
   protected ManagedObjectReference scope;
   protected List<String> portgroupKey;
   protected Boolean inside;

   public Boolean isConnected() {
      return connected;
   }

   public void setConnected(Boolean value) {
      this.connected = value;
   }

   public Boolean isActive() {
      return active;
   }

   public void setActive(Boolean value) {
      this.active = value;
   }

   public Boolean isUplinkPort() {
      return uplinkPort;
   }

   public void setUplinkPort(Boolean value) {
      this.uplinkPort = value;
   }

   public ManagedObjectReference getScope() {
      return scope;
   }

   public void setScope(ManagedObjectReference value) {
      this.scope = value;
   }

   public List<String> getPortgroupKey() {
      if (portgroupKey == null) {
         portgroupKey = new ArrayList<>();
      }
      return portgroupKey;
   }

   public Boolean isInside() {
      return inside;
   }

   public void setInside(Boolean value) {
      this.inside = value;
   }
}
