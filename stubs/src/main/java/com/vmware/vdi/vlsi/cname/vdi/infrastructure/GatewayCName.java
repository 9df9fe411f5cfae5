// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.Gateway;
import com.vmware.vdi.vlsi.cname.CName;

public class GatewayCName {
   public static class GatewaySpecCName extends CName<Gateway.GatewaySpec> {
      public final CName<String> gatewayName;

      public GatewaySpecCName() {
         this("");
      }

      public GatewaySpecCName(String prefix) {
         super(prefix);
         this.gatewayName = new CName<>(child("gatewayName"));
      }
   }
}
