// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.VirtualCenter;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.cname.vdi.utils.CertificateCName;

public class VirtualCenterCName {
   public static class VirtualCenterInfoCName extends CName<VirtualCenter.VirtualCenterInfo> {
      public final CName<Boolean> enabled;
      public final CertificateCName.ServerSpecCName serverSpec;

      public VirtualCenterInfoCName() {
         this("");
      }

      public VirtualCenterInfoCName(String prefix) {
         super(prefix);
         this.enabled = new CName<>(child("enabled"));
         this.serverSpec = new CertificateCName.ServerSpecCName(child("serverSpec"));
      }
   }
}
