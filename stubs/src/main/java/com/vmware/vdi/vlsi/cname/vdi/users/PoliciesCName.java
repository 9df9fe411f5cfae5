// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.users.Policies;
import com.vmware.vdi.vlsi.cname.CName;

public class PoliciesCName {
   public static class PoliciesSettingsCName extends CName<Policies.PoliciesSettings> {
      public final CName<String> allowMultimediaRedirection;
      public final CName<String> allowRemoteMode;
      public final CName<String> allowUSBAccess;

      public PoliciesSettingsCName() {
         this("");
      }

      public PoliciesSettingsCName(String prefix) {
         super(prefix);
         this.allowMultimediaRedirection = new CName<>(child("allowMultimediaRedirection"));
         this.allowRemoteMode = new CName<>(child("allowRemoteMode"));
         this.allowUSBAccess = new CName<>(child("allowUSBAccess"));
      }
   }
}
