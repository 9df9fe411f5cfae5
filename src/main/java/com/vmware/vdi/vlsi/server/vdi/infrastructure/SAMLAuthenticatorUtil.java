/*
 * Holds ServerUtil subclasses for SAMLAuthenticator info and spec objects. Neither constructor
 * takes arguments, and each class literal must match its own type argument.
 */
package com.vmware.vdi.vlsi.server.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.SAMLAuthenticator;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the SAMLAuthenticator data objects onto the directory through their entity definitions.
 */
public class SAMLAuthenticatorUtil {
   public static class SAMLAuthenticatorInfoUtil extends ServerUtil<SAMLAuthenticator.SAMLAuthenticatorInfo> {
      public SAMLAuthenticatorInfoUtil() {
         super(SAMLAuthenticator.SAMLAuthenticatorInfo.class);
      }
   }

   public static class SAMLAuthenticatorSpecUtil extends ServerUtil<SAMLAuthenticator.SAMLAuthenticatorSpec> {
      public SAMLAuthenticatorSpecUtil() {
         super(SAMLAuthenticator.SAMLAuthenticatorSpec.class);
      }
   }
}
