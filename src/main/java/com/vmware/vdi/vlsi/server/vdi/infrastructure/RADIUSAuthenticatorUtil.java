/*
 * Holds ServerUtil subclasses for three RADIUSAuthenticator types: general data, info and spec.
 * None adds members, and each differs only in the type it binds, so use the one whose type
 * argument matches the object at hand.
 */
package com.vmware.vdi.vlsi.server.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.RADIUSAuthenticator;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the RADIUSAuthenticator data objects onto the directory through their entity definitions.
 */
public class RADIUSAuthenticatorUtil {
   public static class GeneralDataUtil extends ServerUtil<RADIUSAuthenticator.GeneralData> {
      public GeneralDataUtil() {
         super(RADIUSAuthenticator.GeneralData.class);
      }
   }

   public static class RADIUSAuthenticatorInfoUtil extends ServerUtil<RADIUSAuthenticator.RADIUSAuthenticatorInfo> {
      public RADIUSAuthenticatorInfoUtil() {
         super(RADIUSAuthenticator.RADIUSAuthenticatorInfo.class);
      }
   }

   public static class RADIUSAuthenticatorSpecUtil extends ServerUtil<RADIUSAuthenticator.RADIUSAuthenticatorSpec> {
      public RADIUSAuthenticatorSpecUtil() {
         super(RADIUSAuthenticator.RADIUSAuthenticatorSpec.class);
      }
   }
}
