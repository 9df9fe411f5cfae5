// Stand-in for the pod federation service (no registry serves it): the other pods and the global directory are hosts; written from its callers.
package com.vmware.vdi.linkedmode.data;

import com.vmware.vdi.commonobjects.Icon;
import com.vmware.vdi.ldapcontextpool.IconUtil;

import java.util.List;

/** Finds the icons of global application entitlements. */
public class GlobalIconUtil extends IconUtil {
   private static final GlobalIconUtil INSTANCE = new GlobalIconUtil();
   private static final String CUSTOM_SOURCE = "CUSTOM";

   public static GlobalIconUtil getInstance() {
      return INSTANCE;
   }

   /** The icon an administrator uploaded, or null when all came from the application. */
   public Icon getCustomizedIcon(List<Icon> icons) {
      for (Icon icon : icons) {
         if (CUSTOM_SOURCE.equalsIgnoreCase(icon.getIconSource())) {
            return icon;
         }
      }
      return null;
   }
}
