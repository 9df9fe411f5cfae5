/*
 * Binds ServerUtil to GlobalAccessGroup.GlobalAccessGroupBase through one no-argument nested
 * subclass that passes the matching class literal up and adds no other behavior.
 */
package com.vmware.vdi.vlsi.server.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.users.GlobalAccessGroup;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the GlobalAccessGroup data objects onto the directory through their entity definitions.
 */
public class GlobalAccessGroupUtil {
   public static class GlobalAccessGroupBaseUtil extends ServerUtil<GlobalAccessGroup.GlobalAccessGroupBase> {
      public GlobalAccessGroupBaseUtil() {
         super(GlobalAccessGroup.GlobalAccessGroupBase.class);
      }
   }
}
