// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.utils;

import com.vmware.vdi.vlsi.binding.vdi.utils.Certificate;
import com.vmware.vdi.vlsi.cname.CName;
import com.vmware.vdi.vlsi.cname.vdi.util.SecureStringCName;

public class CertificateCName {
   public static class ServerSpecCName extends CName<Certificate.ServerSpec> {
      public final SecureStringCName password;
      public final CName<String> userName;

      public ServerSpecCName() {
         this("");
      }

      public ServerSpecCName(String prefix) {
         super(prefix);
         this.password = new SecureStringCName(child("password"));
         this.userName = new CName<>(child("userName"));
      }
   }
}
