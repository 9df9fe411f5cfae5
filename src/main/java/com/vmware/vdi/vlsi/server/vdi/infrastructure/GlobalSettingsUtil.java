/*
 * Holds ServerUtil subclasses for the environment settings and global settings info types. Each
 * names its type twice, as the type argument and as the class literal, and the two must agree.
 */
package com.vmware.vdi.vlsi.server.vdi.infrastructure;

import com.vmware.vdi.vlsi.binding.vdi.infrastructure.GlobalSettings;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the GlobalSettings data objects onto the directory through their entity definitions.
 */
public class GlobalSettingsUtil {
   public static class EnvironmentSettingsUtil extends ServerUtil<GlobalSettings.EnvironmentSettings> {
      public EnvironmentSettingsUtil() {
         super(GlobalSettings.EnvironmentSettings.class);
      }
   }

   public static class GlobalSettingsInfoUtil extends ServerUtil<GlobalSettings.GlobalSettingsInfo> {
      public GlobalSettingsInfoUtil() {
         super(GlobalSettings.GlobalSettingsInfo.class);
      }
   }
}
