/*
 * Binds ServerUtil to Role.RoleBase and Role.RoleInfo, one nested subclass each; both constructors
 * take no arguments and just hand the matching class literal to the superclass.
 */
package com.vmware.vdi.vlsi.server.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.users.Role;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the Role data objects onto the directory through their entity definitions.
 */
public class RoleUtil {
   public static class RoleBaseUtil extends ServerUtil<Role.RoleBase> {
      public RoleBaseUtil() {
         super(Role.RoleBase.class);
      }
   }

   public static class RoleInfoUtil extends ServerUtil<Role.RoleInfo> {
      public RoleInfoUtil() {
         super(Role.RoleInfo.class);
      }
   }
}
