// Stand-in for the licence service (no registry serves it): it always refuses; no key is made or accepted.
package com.vmware.vdi.common.winauth.license;

import com.vmware.vdi.common.winauth.WinAuthException;

public class KeyUnwrapException extends WinAuthException {

   public KeyUnwrapException(String message) {
      super(message);
   }
}
