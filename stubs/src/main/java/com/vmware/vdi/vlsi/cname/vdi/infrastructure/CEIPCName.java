// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.CEIP;
import com.vmware.vdi.vlsi.cname.CName;

public class CEIPCName {
   public static class CEIPInfoCName extends CName<CEIP.CEIPInfo> {
      public final CName<String> companySize;
      public final CName<Boolean> enabled;
      public final CName<String> geolocation;
      public final CName<String> vertical;

      public CEIPInfoCName() {
         this("");
      }

      public CEIPInfoCName(String prefix) {
         super(prefix);
         this.companySize = new CName<>(child("companySize"));
         this.enabled = new CName<>(child("enabled"));
         this.geolocation = new CName<>(child("geolocation"));
         this.vertical = new CName<>(child("vertical"));
      }
   }

   public static class CEIPLoginTypeSpecCName extends CName<CEIP.CEIPLoginTypeSpec> {
      public final CName<String> type;

      public CEIPLoginTypeSpecCName() {
         this("");
      }

      public CEIPLoginTypeSpecCName(String prefix) {
         super(prefix);
         this.type = new CName<>(child("type"));
      }
   }
}
