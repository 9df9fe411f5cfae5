// Stand-in for the VLSI bindings' managed-object interface (no registry serves it): written from its callers.
package com.vmware.vdi.vlsi.binding.vdi.utils;

import com.vmware.vim.binding.impl.vmodl.DynamicDataImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.vmomi.core.Future;

public interface ResourceSettings extends ManagedObject {
   void get(Future<ResourceSettingsInfo> f);

   public static class LogoffSettings extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public Boolean displayWarningBeforeForcedLogoff;
      public String forcedLogoffMessage;
      public Integer forcedLogoffTimeoutMinutes;

      public void setDisplayWarningBeforeForcedLogoff(Boolean displayWarningBeforeForcedLogoff) {
         this.displayWarningBeforeForcedLogoff = displayWarningBeforeForcedLogoff;
      }

      public void setForcedLogoffMessage(String forcedLogoffMessage) {
         this.forcedLogoffMessage = forcedLogoffMessage;
      }

      public void setForcedLogoffTimeoutMinutes(Integer forcedLogoffTimeoutMinutes) {
         this.forcedLogoffTimeoutMinutes = forcedLogoffTimeoutMinutes;
      }
   }

   public static class ResourceSettingsInfo extends DynamicDataImpl {
      private static final long serialVersionUID = 1L;

      public LogoffSettings logoffSettings;

      public void setLogoffSettings(LogoffSettings logoffSettings) {
         this.logoffSettings = logoffSettings;
      }
   }
}
