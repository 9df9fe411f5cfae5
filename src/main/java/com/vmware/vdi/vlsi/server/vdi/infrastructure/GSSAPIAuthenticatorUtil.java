/*
 * Holds ServerUtil subclasses for the GSSAPIAuthenticator info and spec types. They have no fields
 * or methods of their own, only the type each one passes to the superclass.
 */
package com.vmware.vdi.vlsi.server.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.GSSAPIAuthenticator;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the GSSAPIAuthenticator data objects onto the directory through their entity definitions.
 */
public class GSSAPIAuthenticatorUtil {
   public static class GSSAPIAuthenticatorInfoUtil extends ServerUtil<GSSAPIAuthenticator.GSSAPIAuthenticatorInfo> {
      public GSSAPIAuthenticatorInfoUtil() {
         super(GSSAPIAuthenticator.GSSAPIAuthenticatorInfo.class);
      }
   }

   public static class GSSAPIAuthenticatorSpecUtil extends ServerUtil<GSSAPIAuthenticator.GSSAPIAuthenticatorSpec> {
      public GSSAPIAuthenticatorSpecUtil() {
         super(GSSAPIAuthenticator.GSSAPIAuthenticatorSpec.class);
      }
   }
}
