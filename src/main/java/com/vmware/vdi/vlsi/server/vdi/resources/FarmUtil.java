/*
 * Holds ServerUtil subclasses for the Farm types: info, provisioning view, spec, summary view and
 * maintenance spec. None adds members. Each constructor passes the class literal that matches its
 * type argument, and each util works only for that one type.
 */
package com.vmware.vdi.vlsi.server.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.resources.Farm;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the Farm data objects onto the directory through their entity definitions.
 */
public class FarmUtil {
   public static class FarmInfoUtil extends ServerUtil<Farm.FarmInfo> {
      public FarmInfoUtil() {
         super(Farm.FarmInfo.class);
      }
   }

   public static class FarmProvisioningViewUtil extends ServerUtil<Farm.FarmProvisioningView> {
      public FarmProvisioningViewUtil() {
         super(Farm.FarmProvisioningView.class);
      }
   }

   public static class FarmSpecUtil extends ServerUtil<Farm.FarmSpec> {
      public FarmSpecUtil() {
         super(Farm.FarmSpec.class);
      }
   }

   public static class FarmSummaryViewUtil extends ServerUtil<Farm.FarmSummaryView> {
      public FarmSummaryViewUtil() {
         super(Farm.FarmSummaryView.class);
      }
   }

   /**
    * Binds the maintenance spec, which sits in Farm next to the farm spec but is a separate type
    * with its own util.
    */
   public static class MaintenanceSpecUtil extends ServerUtil<Farm.MaintenanceSpec> {
      public MaintenanceSpecUtil() {
         super(Farm.MaintenanceSpec.class);
      }
   }
}
