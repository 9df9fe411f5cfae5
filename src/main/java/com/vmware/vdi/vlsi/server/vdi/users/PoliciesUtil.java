/*
 * Binds ServerUtil to Policies.PoliciesSettings with one nested subclass whose no-argument
 * constructor only passes that class literal up.
 */
package com.vmware.vdi.vlsi.server.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.users.Policies;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the Policies data objects onto the directory through their entity definitions.
 */
public class PoliciesUtil {
   public static class PoliciesSettingsUtil extends ServerUtil<Policies.PoliciesSettings> {
      public PoliciesSettingsUtil() {
         super(Policies.PoliciesSettings.class);
      }
   }
}
