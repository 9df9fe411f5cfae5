/*
 * Binds ServerUtil to two ADUserOrGroup binding types, one nested subclass each, and passes the
 * matching class literal up. The base type's util also needs a prefix from its caller; the summary
 * view's util does not.
 */
package com.vmware.vdi.vlsi.server.vdi.users;

import com.vmware.vdi.vlsi.binding.vdi.users.ADUserOrGroup;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the ADUserOrGroup data objects onto the directory through their entity definitions.
 */
public class ADUserOrGroupUtil {
   public static class ADUserOrGroupBaseUtil extends ServerUtil<ADUserOrGroup.ADUserOrGroupBase> {
      /**
       * @param prefix the cname of this object inside the entity that holds it
       */
      public ADUserOrGroupBaseUtil(String prefix) {
         // The prefix goes to the superclass unchanged, with no check here for null or empty.
         super(ADUserOrGroup.ADUserOrGroupBase.class, prefix);
      }
   }

   public static class ADUserOrGroupSummaryViewUtil extends ServerUtil<ADUserOrGroup.ADUserOrGroupSummaryView> {
      public ADUserOrGroupSummaryViewUtil() {
         super(ADUserOrGroup.ADUserOrGroupSummaryView.class);
      }
   }
}
