// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.federation;

import com.vmware.vdi.vlsi.binding.vdi.federation.PodEndpoint;
import com.vmware.vdi.vlsi.cname.CName;

public class PodEndpointCName {
   public static class PodEndpointInfoCName extends CName<PodEndpoint.PodEndpointInfo> {
      public final CName<String> enabled;
      public final CName<String> name;
      public final CName<String> serverAddress;

      public PodEndpointInfoCName() {
         this("");
      }

      public PodEndpointInfoCName(String prefix) {
         super(prefix);
         this.enabled = new CName<>(child("enabled"));
         this.name = new CName<>(child("name"));
         this.serverAddress = new CName<>(child("serverAddress"));
      }
   }
}
