/*
 * Binds ServerUtil to AccessGroup.AccessGroupBase through one nested subclass that hands its class
 * literal to the superclass and adds nothing else.
 */
package com.vmware.vdi.vlsi.server.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.users.AccessGroup;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the AccessGroup data objects onto the directory through their entity definitions.
 */
public class AccessGroupUtil {
   public static class AccessGroupBaseUtil extends ServerUtil<AccessGroup.AccessGroupBase> {
      public AccessGroupBaseUtil() {
         super(AccessGroup.AccessGroupBase.class);
      }
   }
}
