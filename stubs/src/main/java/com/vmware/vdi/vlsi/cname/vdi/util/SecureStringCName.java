// Stand-in for the VLSI bindings' property-name class (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.cname.vdi.util;

import com.vmware.vdi.vlsi.binding.vdi.util.SecureString;
import com.vmware.vdi.vlsi.cname.CName;

public class SecureStringCName extends CName<SecureString> {
   public SecureStringCName() {
      this("");
   }

   public SecureStringCName(String prefix) {
      super(prefix);
   }
}
