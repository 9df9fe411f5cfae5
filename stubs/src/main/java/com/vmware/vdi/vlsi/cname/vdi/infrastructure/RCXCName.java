// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.entity.RCXClientId;
import com.vmware.vdi.vlsi.binding.vdi.infrastructure.RCX;
import com.vmware.vdi.vlsi.cname.CName;

public class RCXCName {
   public static class RCXClientSpecCName extends CName<RCX.RCXClientSpec> {
      public final CName<String> address;
      public final CName<RCXClientId> name;
      public final CName<String> thumbprints;

      public RCXClientSpecCName() {
         this("");
      }

      public RCXClientSpecCName(String prefix) {
         super(prefix);
         this.address = new CName<>(child("address"));
         this.name = new CName<>(child("name"));
         this.thumbprints = new CName<>(child("thumbprints"));
      }
   }

   public static class RCXServerInfoCName extends CName<RCX.RCXServerInfo> {
      public final CName<String> host;
      public final CName<String> port;
      public final CName<String> status;
      public final CName<String> thumbprints;
      public final CName<String> version;

      public RCXServerInfoCName() {
         this("");
      }

      public RCXServerInfoCName(String prefix) {
         super(prefix);
         this.host = new CName<>(child("host"));
         this.port = new CName<>(child("port"));
         this.status = new CName<>(child("status"));
         this.thumbprints = new CName<>(child("thumbprints"));
         this.version = new CName<>(child("version"));
      }
   }
}
