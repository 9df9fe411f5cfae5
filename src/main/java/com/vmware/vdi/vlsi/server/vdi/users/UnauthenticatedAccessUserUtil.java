/*
 * Binds ServerUtil to UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo through one nested
 * subclass whose no-argument constructor passes that class literal to the superclass and does
 * nothing more.
 */
package com.vmware.vdi.vlsi.server.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.users.UnauthenticatedAccessUser;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the UnauthenticatedAccessUser data objects onto the directory through their entity definitions.
 */
public class UnauthenticatedAccessUserUtil {
   public static class UnauthenticatedAccessUserInfoUtil extends ServerUtil<UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo> {
      public UnauthenticatedAccessUserInfoUtil() {
         super(UnauthenticatedAccessUser.UnauthenticatedAccessUserInfo.class);
      }
   }
}
