/*
 * Holds ServerUtil subclasses for the Application info, spec and summary view types. None adds
 * members, and each constructor passes the superclass the class literal that matches its type
 * argument.
 */
package com.vmware.vdi.vlsi.server.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.resources.Application;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the Application data objects onto the directory through their entity definitions.
 */
public class ApplicationUtil {
   public static class ApplicationInfoUtil extends ServerUtil<Application.ApplicationInfo> {
      public ApplicationInfoUtil() {
         super(Application.ApplicationInfo.class);
      }
   }

   public static class ApplicationSpecUtil extends ServerUtil<Application.ApplicationSpec> {
      public ApplicationSpecUtil() {
         super(Application.ApplicationSpec.class);
      }
   }

   public static class ApplicationSummaryViewUtil extends ServerUtil<Application.ApplicationSummaryView> {
      public ApplicationSummaryViewUtil() {
         super(Application.ApplicationSummaryView.class);
      }
   }
}
