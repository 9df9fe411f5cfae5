/*
 * Holds ServerUtil subclasses for the Desktop data types. Most are built with no arguments, from
 * their class literal alone. The detail data and summary data utils also take a prefix and call
 * the two-argument superclass constructor, so their callers must supply that prefix. The display
 * protocol settings util also carries a default protocol list.
 */
package com.vmware.vdi.vlsi.server.vdi.resources;

import com.vmware.vdi.vlsi.binding.vdi.resources.Desktop;
import com.vmware.vdi.vlsi.server.ServerUtil;

/**
 * Maps the Desktop data objects onto the directory through their entity definitions.
 */
public class DesktopUtil {
   public static class DesktopAssignmentViewUtil extends ServerUtil<Desktop.DesktopAssignmentView> {
      public DesktopAssignmentViewUtil() {
         super(Desktop.DesktopAssignmentView.class);
      }
   }

   /**
    * Unlike most utils in this file, it has no no-argument constructor, so every instance is
    * created with the prefix given at that point.
    */
   public static class DesktopDetailDataUtil extends ServerUtil<Desktop.DesktopDetailData> {
      /**
       * @param prefix the cname of this object inside the entity that holds it
       */
      public DesktopDetailDataUtil(String prefix) {
         super(Desktop.DesktopDetailData.class, prefix);
      }
   }

   public static class DesktopInfoUtil extends ServerUtil<Desktop.DesktopInfo> {
      public DesktopInfoUtil() {
         super(Desktop.DesktopInfo.class);
      }
   }

   public static class DesktopProvisioningViewUtil extends ServerUtil<Desktop.DesktopProvisioningView> {
      public DesktopProvisioningViewUtil() {
         super(Desktop.DesktopProvisioningView.class);
      }
   }

   public static class DesktopSpecUtil extends ServerUtil<Desktop.DesktopSpec> {
      public DesktopSpecUtil() {
         super(Desktop.DesktopSpec.class);
      }
   }

   /**
    * Like the detail data util, it can only be built with a prefix; the prefix goes to the
    * superclass along with the class literal.
    */
   public static class DesktopSummaryDataUtil extends ServerUtil<Desktop.DesktopSummaryData> {
      /**
       * @param prefix the cname of this object inside the entity that holds it
       */
      public DesktopSummaryDataUtil(String prefix) {
         super(Desktop.DesktopSummaryData.class, prefix);
      }
   }

   public static class DesktopSummaryViewUtil extends ServerUtil<Desktop.DesktopSummaryView> {
      public DesktopSummaryViewUtil() {
         super(Desktop.DesktopSummaryView.class);
      }
   }

   /**
    * Its default lists the same protocols in the same order as the global entitlement default. The
    * two are separate arrays, so changing one does not change the other.
    */
   public static class DisplayProtocolSettingsUtil extends ServerUtil<Desktop.DisplayProtocolSettings> {
      /**
       * Protocols a new desktop supports when its spec names none.
       */
      public static final String[] DEFAULT_SUPPORTED_DISPLAY_PROTOCOLS = {"RDP", "PCOIP", "BLAST"};

      public DisplayProtocolSettingsUtil() {
         super(Desktop.DisplayProtocolSettings.class);
      }
   }

   public static class ImageManagementPushImageSpecUtil extends ServerUtil<Desktop.ImageManagementPushImageSpec> {
      public ImageManagementPushImageSpecUtil() {
         super(Desktop.ImageManagementPushImageSpec.class);
      }
   }

   /**
    * This is a different util from the image management push image spec util above; each binds its
    * own Desktop type, so one cannot stand in for the other.
    */
   public static class PushImageSpecUtil extends ServerUtil<Desktop.PushImageSpec> {
      public PushImageSpecUtil() {
         super(Desktop.PushImageSpec.class);
      }
   }
}
