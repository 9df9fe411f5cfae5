/*
 * Binds ServerUtil to the global and the local summary view of EntitledUserOrGroup, one nested
 * subclass each. Every constructor takes no arguments and only passes the matching class literal
 * to the superclass, so the type argument and the class literal must name the same type.
 */
package com.vmware.vdi.vlsi.server.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.users.EntitledUserOrGroup;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the EntitledUserOrGroup data objects onto the directory through their entity definitions.
 */
public class EntitledUserOrGroupUtil {
   public static class EntitledUserOrGroupGlobalSummaryViewUtil extends ServerUtil<EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView> {
      public EntitledUserOrGroupGlobalSummaryViewUtil() {
         super(EntitledUserOrGroup.EntitledUserOrGroupGlobalSummaryView.class);
      }
   }

   public static class EntitledUserOrGroupLocalSummaryViewUtil extends ServerUtil<EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView> {
      public EntitledUserOrGroupLocalSummaryViewUtil() {
         super(EntitledUserOrGroup.EntitledUserOrGroupLocalSummaryView.class);
      }
   }
}
